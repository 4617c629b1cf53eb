package com.pelvinix.adapter.flat.field;

import net.iharder.Base64;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Class to convert binary characters into an encoded string.  The desired 
 * encoding is indicated by the characters set in <code>m_binary</code>:<br> 
 * 'h' - Convert to hexadecimal;<br>
 * 'o' - Convert to octal;<br>
 * 'b' - Convert to Java BASE64; or<br>
 * default - Return characters above ASCII 31 as-is.
 */
public class FBinary extends Field
{
	/** Convert a list of 8-bit characters into a string. */
	public String convert(char [] data, int start, int end)
	{
		// Uses the field's configured m_binary. The static overload takes the encoding as an
		// argument instead.
		return internal(data, start, end, m_binary);
	}
	
	/** Convert a list of 8-bit characters into a string. */
	public static String convert(String data, char binary)
	{
		return internal(data.toCharArray(), 0, data.length(), binary);
	}
	
	
	/** Convert a list of 8-bit characters into a string for inclusion in an XML 
	 *  attribute. */
	public String convertAttribute(char [] data, int start, int end)
	{
		// Gives the same text as convert.
		return internal(data, start, end, m_binary);
	}
	
	
	/**
	 * Convert a list of 8-bit characters into as an element.  Unprintables 
	 * get listed out individually in a processing instruction.
	 * @param xw XMLWriter into which to put XML data.
	 * @param data 8-bit characters to convert.
	 * @param start First character in the set to convert.
	 * @param end One character past the last to convert.
	 * @throws IOException
	 * @throws SAXException
	 */
	public void convertElement(XMLWriter xw, char [] data, int start, int end) throws IOException, SAXException
	{
		StringBuffer sb = new StringBuffer(end-start);
		switch (m_binary)
		{
			case 'h':
			{
				for (int i = start; i < end; i++)
				{
					// Keeps only the low 8 bits of each char.
					char c = (char) ((data[i] + 256) & 255);
					// Two uppercase hex digits per byte, so 10 becomes "0A".
					sb.append("0123456789ABCDEF".charAt((c & 0xF0) >> 4));
					sb.append("0123456789ABCDEF".charAt(c & 0x0F));
				}
				break;
			}
			case 'o':
			{
				for (int i = start; i < end; i++)
				{
					char c = (char) ((data[i] + 256) & 255);
					// Three octal digits per byte, taken from the top 2 bits, the middle 3 and the
					// low 3, so 255 becomes "377".
					sb.append((char) ('0' + ((c & 0xC0) >> 6)));
					sb.append((char) ('0' + ((c & 0x38) >> 3)));
					sb.append((char) ('0' + (c & 0x07)));
				}
				break;
			}
			case 'b': // Base64
			{
				byte [] b = new byte[end - start];
				for (int i = start; i < end; i++)
					b[i - start] = (byte) (data[i] & 255);
				// Written straight to the writer, so sb stays empty and the final flush writes
				// nothing.
				xw.characters(Base64.encodeBytes(b));
				break;
			}
			default:
			{
				for (int i = start; i < end; i++)
				{
					char c = (char) ((data[i] + 256) & 255);
					// Tab, LF, CR and codes of 32 and above are text. Any other control character
					// first flushes the pending text, then becomes a "binary" processing
					// instruction holding its decimal value, so byte order is kept.
					if (c >= 32 || c == 9 || c == 10 || c == 13)
						sb.append(c);
					else
					{
						if (sb.length() > 0)
						{
							xw.characters(sb.toString());
							sb.delete(0, sb.length());
						}
						xw.processingInstruction("binary", Integer.toString(c));
					}
				}
				break;
			}
		}
	
		// Writes any text left after the last control character.
		if (sb.length() > 0)
			xw.characters(sb.toString());
	}
	
	
	/** Internal conversion routine used by the public ones to perform string 
	 *  conversion based on the delimiting encoding character passed in. */
	private static String internal(char [] data, int start, int end, char binary)
	{
		// Only the initial buffer capacity. The loops below decide the output length.
		int size = end - start;
		switch (binary)
		{
			case 'h':
				size <<= 1;
				break;
			case 'o':
				size *= 3;
				break;
			case 'b':
				size = -4;
				break;
			default:
				size <<= 2;
				break;
		}
		StringBuffer sb = new StringBuffer(size+4);

		switch (binary)
		{
			case 'h':
			{
				for (int i = start; i < end; i++)
				{
					int c = (data[i] + 256) & 255;
					sb.append("0123456789ABCDEF".charAt((c & 0xF0) >> 4));
					sb.append("0123456789ABCDEF".charAt(c & 0x0F));
				}
				break;
			}
			case 'o':
			{
				for (int i = start; i < end; i++)
				{
					int c = (data[i] + 256) & 255;
					sb.append((char) ('0' + ((c & 0xC0) >> 6)));
					sb.append((char) ('0' + ((c & 0x38) >> 3)));
					sb.append((char) ('0' + (c & 0x07)));
				}
				break;
			}
			case 'b': // Base64
			{
				byte [] b = new byte[end - start];
				for (int i = start; i < end; i++)
					b[i - start] = (byte) (data[i] & 255);
				return Base64.encodeBytes(b);
			}
			default:
			{
				for (int i = start; i < end; i++)
				{
					int c = (data[i] + 256) & 255;
					// Unlike convertElement, control characters other than tab, LF and CR are
					// dropped without trace.
					if (c >= 32 || c == 9 || c == 10 || c == 13)
						sb.append((char) c);
				}
				break;
			}
		}
	
	
		return sb.toString();
	}
}
