package com.pelvinix.adapter.flat.field;

/** Class to convert Comp-3 packed data into a string.  */
public class FComp3 extends Field
{
	/** Convert the given characters into a string. */
	public String convert(char [] data, int start, int end)
	{
	    if (end - start < 1)
	    	return "";
	    StringBuffer sb = new StringBuffer(end - start);
	    
	    // The last byte's high nibble is the final digit and its low nibble is the sign. Only 0xD
	    // means negative.
	    char last = (char) (((data[end-1] & 0xF0) >> 4) + '0');
	    boolean negative = ((data[end-1]) & 15) == 0xD;
	    
	    // Stops at the first byte with a nibble above 9, but the final digit is still appended
	    // after it.
	    for (int pos = start; pos < end - 1; pos++)
	    {
	    	char ch1 = (char) (((data[pos] & 0xF0) >> 4) + '0');
	    	char ch2 = (char) ((data[pos] & 0x0F) + '0');
	    	
	    	// If an invalid BCD digit, end the string here and return
	    	if (ch1 < '0' || ch1 > '9' || ch2 < '0' || ch2 > '9')
	    		break;
	    	
	    	// Drops the first byte's leading zero nibble, so bytes 0x01 0x2C give "12".
	    	if (pos != start || ch1 != '0')
	    		sb.append(ch1);
	    	sb.append(ch2);
	    }
	    sb.append(last);
	    
	    if (negative)
	    	sb.insert(0, '-');
	    return rescaleNumber(sb.toString(), m_scale);
	}
}
