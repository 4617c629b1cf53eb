package com.pelvinix.adapter.flat.field;

/** Class to convert logical values into Boolean strings.  */
public class FBoolean extends Field
{
	/** Convert the given characters into a Boolean string. */
	public String convert(char [] data, int start, int end)
	{
		// Remove any bounding delimiters (like semicolon) and blanks
		end = trimDelim(data, start, end);
		// Nothing left after trimming gives the unknown value.
		end = trimPadding(data, start, end);
	    if (end-start < 1)
	    	return m_boolUnknown;
	    
	    /** True  == All Ones */
	    // Look for a numeric value
	    // Look for semi-colon as a symbolic constant
	    boolean numSign = false;
	    boolean numDigits = false;
	    boolean numOther = false;
	    // A '0' is ignored and a 1-9 digit marks a nonzero number. A single '-' at the first or
	    // last position counts as a sign, and anything else marks the value as non-numeric.
	    for (int i = start; i < end; i++)
	    {
	    	// A semicolon anywhere gives the unknown value.
	    	if (data[i] == ';')
	    		return m_boolUnknown;
	    	if (data[i] == '0')
	    		continue;
	    	else if (data[i] >= '1' && data[i] <= '9')
	    		numDigits = true;
	    	else if ((i != start && i != end-1) || data[i] != '-' || numSign)
	    		numOther = true;
	    	else
	    		numSign = true;
	    }
	    
	    // Check for all nulls or all ones
	    if ((data[start] == 0 || data[start] == 1 || data[start] == 0xFF) && allOneValue(data, start, end))
		    return (data[start] != 0) ? m_boolTrue : m_boolFalse;

	    // Compare the string to those in the map
	    String k = String.copyValueOf(data, start, end-start).toLowerCase();
	    // Map keys are lowercase. A value starting with 'y' means true and any other means false.
	    String v = (String) m_boolMap.get(k);
	    if (v != null)
	    	return (v.charAt(0) == 'y') ? m_boolTrue : m_boolFalse;
	    
	    // Otherwise, a string that isn't in the map could mean 
	    // an uninitialized or invalid value
	    if (numOther)
	    	return m_boolUnknown;
	    
	    // If there are any non-zero digits, then this must be true
	    return numDigits ? m_boolTrue : m_boolFalse;
	}

	
	/** Check to see if all of the characters in the set are the same, 
	 *  and return whether or not they match. */
	public static boolean allOneValue(char [] data, int start, int end)
	{
		// Shorter ranges are uniform only when they hold exactly one character. An empty range
		// gives false.
		if (end-start < 2)
			return start == end-1;
		for (int i = start+1; i < end; i++)
			if (data[i] != data[start])
				return false;
		return true;
	}
}
