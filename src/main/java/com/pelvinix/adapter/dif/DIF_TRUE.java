package com.pelvinix.adapter.dif;

import java.io.Serializable;

/**
* Internal implementation class.
* In DIF only numeric data, but in the XML it's useful to have
* these to indicate values should be true/false.
*/

public class DIF_TRUE implements Serializable
{
}
