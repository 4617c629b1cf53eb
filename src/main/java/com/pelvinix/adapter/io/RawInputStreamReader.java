/*
 * Decodes bytes one-to-one into chars 0 to 255, with no charset, so byte 0xE9 reads as char
 * U+00E9.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The mirror of RawOutputStreamWriter: byte n is read as char n.
 */
public class RawInputStreamReader extends Reader
{
	public RawInputStreamReader(InputStream is)
	{
		super(is);
		in = is;
	}

	public String getEncoding()
	{
		return "raw";
	}

	public void close()
		throws IOException
	{
		in.close();
	}

	public int read( char[] c, int off, int len)
		throws IOException
	{
		if (len == 0)
			return 0;
		byte[] b = new byte[len];
		// One read fills at most len bytes. At the end of the stream, -1 skips the loop and is
		// returned as is.
		int n = in.read(b);
		for (int i = 0; i < n; )
			c[off++] = (char)(b[i++] & 0xFF);
		return n;
	}

	private InputStream in;
}
