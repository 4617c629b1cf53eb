/*
 * Splits a byte stream into segments, each ending just before a line that begins with the marker
 * bytes. When a CR or LF is followed by the marker, read() returns the line end, keeps the marker
 * in m_next and then reports end of stream. restart() queues that marker as the next bytes and
 * resumes. Read-ahead bytes that fail to match wait in m_read and are returned before the
 * underlying stream is read again.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.InputStream;

public class MatchInputStream extends InputStream
{
	public MatchInputStream(InputStream mbox, String marker)
	{
		m_box = mbox;
		// Each marker char keeps only its low 8 bits, because matching compares raw bytes.
		m_match = new byte[marker.length()];
		for (int i = 0; i < marker.length(); i++)
			m_match[i] = (byte) marker.charAt(i);
	}

	public boolean restart()
	{
		if (m_eof)
			return false;
		// The marker consumed at the pause is read back first, so the new segment starts with it.
		m_read = m_next;
		m_pause = false;
		return true;
	}

	public int available() throws IOException
	{
		return m_read.size();
	}

	public void close() throws IOException
	{
	}

	public boolean markSupported()
	{
		return false;
	}

	private FIFOBuffer m_read = new FIFOBuffer();
	private FIFOBuffer m_next = new FIFOBuffer();

	public int read() throws IOException
	{
		// Any unreturned bytes left from a previous mark?
		if (m_read.size() > 0)
			return m_read.pull() & 0xFF;

		// EOF or we decided to pause?
		if (m_pause || m_eof)
			return -1;

		// A line-end char saved by an earlier failed match is handled again here, so it can start
		// its own marker check.
		int c = m_eol != -1 ? m_eol : m_box.read();
		m_eol = -1;
		if (c == -1)
		{
			m_eof = true;
			m_pause = true;
			return -1;
		}

		if (c == '\r' || c == '\n')
		{
			byte eol = (byte) c;
			int unget = -1;
			if (c == '\r')
			{
				// check for new lines w/o match
				unget = m_box.read();
				switch (unget)
				{
					case -1:
						m_eof = true;
						return '\r';
					case '\n':
						m_read.put((byte)unget);
						unget = -1;
						break;
					// A CR directly followed by F sends that F into the loop below as the first
					// byte tested against the marker.
					case 'F':
						// really just check below
						break;
					default:
						// return the CR and save the char
						if (unget == '\r')
							m_eol = unget;	// a CR starts a line
						else
							m_read.put((byte)unget);
						return '\r';
				}
			}
			FIFOBuffer bb = new FIFOBuffer();
			for (int m = 0; m < m_match.length; )
			{
				c = unget == -1 ? m_box.read() : unget;
				unget = -1;
				if (c != m_match[m])
				{
					// On a mismatch the partly matched bytes are given back, so a line that starts
					// with only part of the marker passes through unchanged.
					m_read.push(bb);
					if (c == '\r' || c == '\n')
						m_eol = c;	// it starts a line after the bytes read back
					else if (c != -1)
						m_read.put((byte)c);
					return eol;
				}
				bb.put((byte)c);
				m++;
			}
			m_next = bb;
			m_pause = true;
			return eol;
		}

		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int size = 0;
		for (; len-- > 0;)
		{
			int c = read();
			if (c == -1)
				break;
			b[off + size++] = (byte)c;
		}
		if (size == 0)
			return -1;
		return size;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public long skip(long n) throws IOException
	{
		int skipped = 0;
		for (; n-- > 0;)
		{
			if (read() == -1)
			{
				if (skipped == 0)
					skipped = -1;
				break;
			}
			skipped++;
		}
		return skipped;
	}

	private InputStream m_box;
	private boolean m_eof = false;
	private boolean m_pause = false;
	private int m_eol = -1;
	private byte[] m_match;
}
