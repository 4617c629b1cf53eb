package com.pelvinix.adapter.flat;

import java.util.ArrayList;

/**
 * Routines for converting between characters and their descriptive names for 
 * various ASCII and ANSI character sets.
 */
public class Chars
{
	/**
	 * Check to see if a character is in a list.
	 * @param list Array of character values to search.
	 * @param c Character to look for in the given list.
	 * @return True if the given character is in the given list.
	 */
	public static boolean isCharIn(char[] list, char c)
	{
		// Scan order does not affect the result; an empty list always gives false.
		for (int i = list.length-1; i >= 0; i--)
			if (list[i] == c)
				return true;
		return false;
	}

	
	/**
	 * Convert a given list of character values to a display string using 
	 * descriptive names for specific values of interest.
	 * @param cbuf Character list to convert into a string.
	 * @return Character list as a string.
	 */
	public static String list2string(char[] cbuf)
	{
		// An empty array gives an empty string. Names are joined by bare commas, which string2list
		// accepts as separators, so the output parses back.
		String s = new String();
		for (int i = 0; i < cbuf.length; i++)
		{
			if (i > 0)
				s += ",";
			s += char2string(cbuf[i]);
		}
		return s;
	}
	
	
	/**
	 * Parse a given string of character descriptions and return the list of 
	 * corresponding character values.
	 * @param codes String describing a character list.
	 * @return Corresponding character list from the given string.
	 */
	public static char[] string2list(String codes)
	{
		// Space, tab, '+' and ',' separate tokens. Each token goes through string2char, and any
		// token it rejects (-1) is dropped without error.
		ArrayList list = new ArrayList();
		while (codes.length() > 0)
		{
			char c = codes.charAt(0);
			if (c == ' ' || c == '\t' || c == '+' || c == ',')
			{
				codes = codes.substring(1);
				continue;
			}
			else
			{
				String one = new String();
				one += c;
				int p;
				
				// A numeric token takes digits, and also letters while the text so far still forms
				// a 0x prefix. For example, "0x1F,3" gives {31, 3}, but "12x" stops at the 'x'.
				if (c >= '0' && c <= '9')
				{
					for (p = 1; p < codes.length(); p++)
					{
						c = codes.charAt(p);
						if ((c >= '0' && c <= '9') || (one + c).matches("0[xX][0-9a-fA-F]*"))
							one += c;
						else
							break;
					}
				}
				else if (c == '\'' && codes.length() > 2)
				{
					// A quoted token takes 3 characters, as in 'a', or 4 with a backslash, as in
					// '\n'. The closing quote is rebuilt rather than read from the input.
					p = (codes.charAt(1) == '\\' && codes.length() > 3) ? 4 : 3;
					one = (p == 4 ? "'\\" : "'") + codes.charAt(p-2) + '\'';
				}
				else
				{
					// Any other token, such as a name or a caret form, runs up to the next
					// separator.
					for (p = 1; p < codes.length(); p++)
					{
						c = codes.charAt(p);
						if (c == ' ' || c == '\t' || c == '+' || c == ',')
							break;
						else	
							one += c;
					}
				}
				
				int r = Chars.string2char(one);
				if (r != -1)
					list.add(new Integer(r));
				
				// p is always at least 1, so every pass consumes input and the loop ends.
				codes = codes.substring(p);
			}
		}
		
		char [] packed = new char [list.size()];
		for (int i = list.size()-1; i >= 0; i--)
			packed[i] = (char) ((Integer) list.get(i)).intValue();
		return packed;
	}
	
	
	// ASCII and ANSI (ISO 8859) special characters
    private static String [] controlNames = null;
    private static String [] c1Names = null;
	/**
	 * Fills both tables on first use. Every public lookup calls this before reading them.
	 */
	private static void init()
	{
		if (controlNames != null)
		    return;
		
		controlNames = new String[32];
		controlNames[0] = "NUL";
		controlNames[8] = "BS";
		controlNames[16] = "DLE";
		controlNames[24] = "CAN";
		controlNames[1] = "SOH";
		controlNames[9] = "TAB";
		controlNames[17] = "XON";
		controlNames[25] = "EM";
		controlNames[2] = "STX";
		controlNames[10] = "LF";
		controlNames[18] = "DC2";
		controlNames[26] = "SUB";
		controlNames[3] = "ETX";
		controlNames[11] = "VT";
		controlNames[19] = "XOFF";
		controlNames[27] = "ESC";
		controlNames[4] = "EOT";
		controlNames[12] = "FF";
		controlNames[20] = "DC4";
		controlNames[28] = "FS";
		controlNames[5] = "ENQ";
		controlNames[13] = "CR";
		controlNames[21] = "NAK";
		controlNames[29] = "GS";
		controlNames[6] = "ACK";
		controlNames[14] = "SO";
		controlNames[22] = "SYN";
		controlNames[30] = "RS";
		controlNames[7] = "BEL";
		controlNames[15] = "SI";
		controlNames[23] = "ETB";
		controlNames[31] = "US";
		
		// c1Names is indexed by code minus 128. Entries 0, 1 and 25 stay null, so those codes fall
		// through to the decimal form.
		c1Names = new String[32];
		c1Names[8] = "HTS";
		c1Names[16] = "DCS";
		c1Names[24] = "SOS";
		c1Names[9] = "HTJ";
		c1Names[17] = "PU1";
		c1Names[2] = "BPH";
		c1Names[10] = "VTS";
		c1Names[18] = "PU2";
		c1Names[26] = "SCI";
		c1Names[3] = "NBH";
		c1Names[11] = "PLD";
		c1Names[19] = "STS";
		c1Names[27] = "CSI";
		c1Names[4] = "IND";
		c1Names[12] = "PLU";
		c1Names[20] = "CCH";
		c1Names[28] = "ST"; 
		c1Names[5] = "NEL";
		c1Names[13] = "RI";
		c1Names[21] = "MW";
		c1Names[29] = "OSC";
		c1Names[6] = "SSA";
		c1Names[14] = "SS2";
		c1Names[22] = "SPA";
		c1Names[30] = "PM";
		c1Names[7] = "ESA";
		c1Names[15] = "SS3";
		c1Names[23] = "EPA";
		c1Names[31] = "APC";
	}
	
	
	/**
	 * Convert a decimal character value to a descriptive name for use in 
	 * displaying ASCII and ANSI characters.
	 * @param code Character value to convert to a descriptive name.
	 * @return Descriptive name of the given character value.
	 */
	public static String char2string(char code)
	{
		init();
		// controlNames has every entry from 0 to 31 filled, so codes in this range always get a
		// name.
		if (code >= 0 && code <= 31)
			return controlNames[code];
		else if (code >= 128 && code <= 159 && c1Names[code-128] != null && c1Names[code-128].length() > 0)
		    return c1Names[code-128];
		else
		{
			// Backslash and quote are written in escaped form so that string2char's 4-character
			// rule reads them back.
			switch (code)
			{
				case '\\':
				    return "'\\\\'";
				case '\'':
				    return "'\\''";
			    case 127:
			        return "DEL";
			    case 173:
			        return "SHY";
			}
			
			// Printable characters in single quotes
		    if (code >= 32 && code < 127)
		        return "'" + code + "'";
		    
		    // Non-printables are described as decimal character values
		    return "" + (int) code;
		}
	}
	
	
	/**
	 * Convert a character description from <code>char2string</code> back into 
	 * the corresponding decimal character value.
	 * @param code Character description to convert back into a decimal value. 
	 * @return Character value corresponding to the given description.
	 */
	public static int string2char(String code)
	{
		init();
		if (code.length() == 0)
			return -1;
		
		// Names match in any case. The quoted and escaped forms below use the original text.
		String uc = code.toUpperCase();
		
		// Alternate names for some character values
		if (uc.equals("BELL"))
			return 7;
		if (uc.equals("HT"))
			return 9;
		
		if (uc.equals("DC1"))
			return 17;
		if (uc.equals("DC3"))
			return 19;
		if (uc.equals("DEL"))
			return 127;
		if (uc.equals("NBSP"))
			return 160;
		if (uc.equals("SHY"))
			return 173;
		
		// Preferred character names
		for (int i = 0; i < 32; i++)
			if (uc.equals(controlNames[i]))
				return i;
			else if (uc.equals(c1Names[i]))
			    return i + 128;
			
		// Single-quoted character
		if (code.length() == 3 && code.charAt(0) == '\'' && code.charAt(2) == '\'')
		    return code.charAt(1);
		
		// Typical C/C++ character constants (backslash and lowercase)
		if (code.length() == 4 && code.charAt(0) == '\'' && code.charAt(1) == '\\' && code.charAt(3) == '\'')
		    switch (code.charAt(2))
		    {
		        case 'a':
		            return 7;
		        case 'b':
		            return 8;
		        case 't':
		            return 9;
		        case 'n':
		            return 10;
		        case 'v':
		            return 11;
		        case 'f':
		            return 12;
		        case 'r':
		            return 13;
		        case '0':
		            return 0;
		        default:
		            // Unlisted escapes return the escaped character itself, so '\\' gives a
		            // backslash and '\'' gives a quote.
		            return code.charAt(2);
		    }
		
		// Caret notation for control characters
		if (code.length() == 2 && code.charAt(0) == '^')
		    return code.charAt(1) == '?' ? 127 : code.charAt(1) % 32;
		
		// Hexadecimal character codes
		if (code.length() > 2 && code.charAt(0) == '0' && (code.charAt(1) == 'x' || code.charAt(1) == 'X'))
		{
			// Stops at the first non-hex character and returns the digits read so far. For
			// example, "0x1F" gives 31. A bare "0x" is too short for this branch and is read as
			// decimal 0.
			int r = 0;
			for (int i = 2; i < code.length(); i++)
			{
				int d = code.charAt(i);
				if (d >= '0' && d <= '9')
					d -= '0';
				else if (d >= 'a' && d <= 'f')
					d -= ('a' - 10);
				else if (d >= 'A' && d <= 'F')
					d -= ('A' - 10);
				else
					return r;
				r = r * 16 + d;
			}
			return r;
		}
		
		// Decimal character codes
		if (code.charAt(0) >= '0' && code.charAt(0) <= '9')
		{
			// Reads leading digits only, so "12ab" gives 12.
			int r = 0;
			for (int i = 0; i < code.length(); i++)
			{
				int d = code.charAt(i);
				if (d >= '0' && d <= '9')
					d -= '0';
				else
					break;
				r = r * 10 + d;
			}
			return r;
		}
		
		// No character name recognized
		return -1;
	}
}
