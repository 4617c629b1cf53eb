/*
 * Decodes a span of binary-coded-decimal bytes into a signed or unsigned decimal string, then
 * rescales it with m_scale. The m_arch setting selects a 16-entry nibble-to-digit table, and
 * m_packed chooses two digits per byte or one digit from each low nibble.
 */
package com.pelvinix.adapter.flat.field;

/** Class to convert various binary coded decimal forms of numbers.  */
public class FBCD extends Field
{
	/** Convert the given characters into a string under the configured architecture. */
	public String convert(char [] data, int start, int end)
	{
		if (end - start < 1)
			return "";
		int len = end - start;
		
		int [] decode = NBCD;
		boolean signed = false;
		
		// An unrecognised m_arch keeps the unsigned NBCD defaults.
		if (m_arch.equals("NBCD Signed"))
		{
			decode = NBCD;
			signed = true;
		}
		else if (m_arch.equals("Excess-3"))
		{
			decode = Excess_3;
			
		}
		else if (m_arch.equals("BCD 2421"))
		{
			decode = BCD2421;
		}
		else if (m_arch.equals("BCD 84-2-1"))
		{
			decode = BCD84_2_1;
		}
		else if (m_arch.equals("IBM 1401 Signed"))
		{
			decode = BCD1401;
			signed = true;
		}
		else if (m_arch.equals("IBM 1401 Unsigned"))
		{
			decode = BCD1401;
			signed = false;
		}
		
		StringBuffer sb = new StringBuffer(len);
		boolean negative = false;
		
		if (signed)
		{
			// The last byte carries the sign in its low nibble, so it leaves the digit loop; when
			// packed, its high nibble is the final digit.
			len--;
			
			if (m_packed)
			{
				int c = decode[(data[start + len] & 0xF0) >> 4];
				if (c != -1)
					sb.append((char) (c + '0'));
			}
			
			char c = (char) (data[start + len] & 0x0F);
			// E.g. packed NBCD Signed bytes 0x12,0x3D give "123" and negative, so "-123".
			negative = (c == 13);
		}
		
		// Walking right to left with front inserts keeps digit order; the low nibble goes in first
		// so the high one ends before it.
		for (int i = len - 1; i >= 0; i--)
		{
			if (m_packed)
			{
				int c = decode[data[start + i] & 0x0F];
				if (c != -1)
					sb.insert(0, (char) (c + '0'));
				
				c = decode[(data[start + i] & 0xF0) >> 4];
				if (c != -1)
					sb.insert(0, (char) (c + '0'));
			}
			else // unpacked
			{
				int c = decode[data[start + i] & 0x0F];
				if (c != -1)
					sb.insert(0, (char) (c + '0'));
			}
		}
		
		if (negative)
			sb.insert(0, '-');
		
	    return rescaleNumber(sb.toString(), m_scale);
	}
	
	
	/**
	 * Indexed by nibble value; -1 marks a nibble that yields no digit and is skipped.
	 */
	private static final int [] NBCD = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1  };
	private static final int [] Excess_3 = { -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1  };
	private static final int [] BCD2421 = { 0, 1, 2, 3, 4, -1, -1, -1, -1, -1, -1, 5, 6, 7, 8, 9  };
	private static final int [] BCD84_2_1 = { 0, -1, -1, -1, 4, 3, 2, 1, 8, 7, 6, 5, -1, -1, -1, 9  };
	private static final int [] BCD1401 = { -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, -1, -1, -1, -1, -1  };
}
