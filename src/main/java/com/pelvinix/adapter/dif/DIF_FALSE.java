package com.pelvinix.adapter.dif;

import java.io.Serializable;

/**
* Internal implementation class.
*/

public class DIF_FALSE implements Serializable
{
}
