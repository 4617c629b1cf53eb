package com.pelvinix.adapter.dif;

import java.io.Serializable;

/**
* Internal implementation class, marking the end of the spooled rows.
*/

public class DIF_END implements Serializable
{
}
