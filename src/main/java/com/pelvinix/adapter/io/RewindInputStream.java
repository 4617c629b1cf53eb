package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a general purpose input stream decorator that adds on one-step
 * mark/reset functionality to any InputStream. This means that the stream can
 * be walked forward some amount, then rewound back to the mark.
 *
 */
public class RewindInputStream
	extends InputStream
{
	/**
	 * Leaves m_stream null, so every read fails with an IOException.
	 */
	private RewindInputStream() { }

	/**
	 * Create a RewindInputStream wrapping the given InputStream.
	 * @param is the InputStream to wrap and add mark/reset functionality to
	 */
	public RewindInputStream(InputStream is)
	{
		m_stream = is;
	}

	/**
	 * Tell this RewindInputStream to never do resets to mark. This tells the
	 * InputStream that it will never have to store bytes for possible resetting.
	 */
	public void disableMark()
	{
		m_disable = true;
	}

	/**
	 * Return the number of bytes available for reading from this
	 * RewindInputStream.
	 *
	 * @return the number of bytes available.
	 * @exception IOException if an I/O error occurs.
	 */
	public int available() throws IOException
	{
		// With marking disabled m_cursor keeps moving while m_next stops, so the difference can go
		// negative; it is clamped to zero.
		return m_stream.available() + Math.max(0, m_next - m_cursor);
	}

	/**
	 * Does nothing; the underlying InputStream is left open.
	 *
	 * @exception IOException if an I/O error occurs.
	 */
	public void close() throws IOException
	{
	}

	/**
	 * Tests if this RewindInputStream supports the mark and reset methods.
	 * Whether or not mark and reset are supported is according to the
	 * disableMark method.
	 * @see #disableMark()
	 */
	public boolean markSupported()
	{
		return !m_disable;
	}

	/**
	 * Set a mark position in this RewindInputStream. Subsequent calls to reset
	 * will rewind to to the index in the data when this mark call was issued
	 * (the "mark"). This RewindInputStream does not use the readlimit
	 * parameter (all walked data is stored).
	 *
	 * @param readlimit the maximum limit of bytes that can be read before
	 * the mark position becomes invalid.
	 */
	public synchronized void mark(int readlimit) {
		// Mark the current position rather than zero, otherwise a reset would
		// always return to the start even if mark was called after some reads
		if (!m_disable)
			m_reset = m_cursor;
	}

	/**
	 * Reset this RewindInputStream to read from the current mark position (or
	 * the beginning of the file if no mark has been set).
	 */
	public synchronized void reset() throws IOException
	{
		// With marking disabled, reset leaves the position where it is.
		if (!m_disable)
			m_cursor = m_reset;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		else if ( (off < 0) || (len < 0) || (off + len > b.length) )
		{
			throw new IndexOutOfBoundsException();
		}

		// After a reset the cursor sits below m_eof and stored bytes are replayed; -1 comes only
		// at the recorded end position.
		if (m_cursor == m_eof)
			return -1;
		// avoid paying the "per-character" read penalty if mark is not enabled
		if (m_disable && m_cursor >= m_next)
			return m_stream.read(b,off,len);

		int i = 0;
		for (; i < len; i++)
		{
			int c = read();
			if (c == -1) break;
			b[off + i] = (byte)c;
		}
		// A zero-length request returns 0, not -1.
		return (i == 0 && len > 0) ? -1 : i;
	}

	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public long skip(long n) throws IOException
	{
		long skipped = 0;
		for ( ; (n-- > 0) && (read() != -1) ;)
			skipped++;
		return skipped;
	}

	/**
	 * The read method for RewindInputStream. Note that all data is stored
	 * internally is case a reset is called later.
	 */
	public int read() throws IOException
	{
		if (m_stream == null)
			throw new java.io.IOException("InputStream closed");
		// Replay bytes stored before a reset before touching the wrapped stream.
		if (m_cursor < m_next && m_cursor < m_rewind.length)
			return m_rewind[m_cursor++] & 0xFF;
		// The end was already seen at this position, so the wrapped stream is not read again.
		if (m_cursor == m_eof)
			return -1;

		int c = m_stream.read();
		// The end position is recorded so that replays after a reset stop at the same place.
		if (c == -1)
		{
			// EOF
			m_eof = m_cursor;
			return c;
		}

		if (!m_disable)
		{
			// Capacity doubles when full: 0, 1, 2, 4, 8 and so on. Nothing is ever discarded, so
			// memory grows with everything read.
			if (m_next == m_rewind.length)
			{
				byte[] oldbuf = m_rewind;
				m_rewind = new byte[oldbuf.length == 0 ? 1 : oldbuf.length << 1];
				System.arraycopy(oldbuf, 0, m_rewind, 0, oldbuf.length);
			}
			m_rewind[m_next++] = (byte)c;
		}
		// The position advances even when nothing is stored, which is why reset is switched off
		// together with storage.
		m_cursor++;
		return c;
	}

	private byte[] m_rewind = new byte[0];
	private int m_next = 0;
	private int m_cursor = 0;
	private InputStream m_stream = null;
	private int m_reset = 0;
	/**
	 * -1 means the end of input has not been reached yet.
	 */
	private int m_eof = -1;
	private boolean m_disable = false;
}
