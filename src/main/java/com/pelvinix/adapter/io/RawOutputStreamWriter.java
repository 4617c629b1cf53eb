/*
 * Writer that turns each char into one byte by keeping its low 8 bits, with no charset encoding;
 * the stream also serves as the lock.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class RawOutputStreamWriter extends Writer
{
	public RawOutputStreamWriter(OutputStream os)
	{
		super(os);
		out = os;
	}

	public String getEncoding()
	{
		return "raw";
	}

	public void close()
		throws IOException
	{
		out.close();
	}

	public void flush()
		throws IOException
	{
		out.flush();
	}

	public void write( char[] c, int off, int len)
		throws IOException
	{
		if (len == 0)
			return;
		byte[] b = new byte[len];
		for (int i = 0; i < len; )
			b[i++] = (byte)(c[off++] & 0xFF);
		out.write(b);
	}

	private OutputStream out;
}
