package com.pelvinix.adapter.flat.field;

/** Class to convert 8-bit signed or unsigned ASCII to a string.  */
public class FByte extends Field
{
	/** Convert the given characters into a string. */
	public String convert(char [] data, int start, int end)
	{
	    if (end - start < 1)
	    	return "";
	    
	    // Only the first character is used, as its low byte. When signed, 200 becomes -56.
	    int b = data[start] & 255;
	    if (m_signed && b > 127)
	    	b -= 256;
	    String v = new String();
	    v += b;
	    return rescaleNumber(v, m_scale);
	}
}
