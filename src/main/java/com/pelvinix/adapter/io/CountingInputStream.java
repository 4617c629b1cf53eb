package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that tracks how many bytes have been read from
 * the wrapped input stream.
 */
public class CountingInputStream
  extends InputStream
{
    private InputStream m_is;
    /**
     * Counts bytes returned by reads plus bytes skipped.
     */
    private long m_count;
    
    /**
     * Prevents creating an instance with no wrapped stream.
     */
    private CountingInputStream() {}
    
    /**
     * Creates a counting input stream for counting data read from
     * the specified input stream.
     */
    public CountingInputStream(InputStream is) {
        m_is = is;
        m_count = 0;
    }
    
    /**
     * Reads a single byte from this stream, tracking the number
     * of bytes read.
     */
    public int read() throws IOException {
        int c = m_is.read();
        if (c != -1) {
            m_count++;
        }
        return c;
    }
    
    /**
     * Report the number of bytes available for reading.
     */
    public int available() throws IOException {
        return m_is.available();
    }
    
    /**
     * Close this stream.
     */
    public void close() throws IOException {
        m_is.close();
    }
    
    /**
     * Set a mark at the current read location.
     */
    public synchronized void mark(int readlimit) {
        m_is.mark(readlimit);
    }
    
    /**
     * Test whether this stream supports mark().
     */
    public boolean markSupported() {
        return m_is.markSupported();
    }
    
    /**
     * Read bytes from this stream, tracking the number of bytes read.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int c = m_is.read(b, off, len);
        if (c != -1) {
            m_count += c;
        }
        return c;
    }
    
    /**
     * Read bytes from this stream, tracking the number of bytes read.
     */
    public int read(byte[] b) throws IOException {
        int c = m_is.read(b);
        if (c != -1) {
            m_count += c;
        }
        return c;
    }
    
    /**
     * Return to the last mark encountered.
     */
    public synchronized void reset() throws IOException {
        // The count is not rolled back, so bytes re-read after a reset are counted again.
        m_is.reset();
    }
    
    /**
     * Skip n bytes of input, tracking the number of bytes read.
     */
    public long skip(long n) throws IOException {
        long c = m_is.skip(n);
        if (c != -1) {
            // Adds the number of bytes actually skipped, which may be fewer than n.
            m_count += c;
        }
        return c;
    }
    
    /**
     * Get the number of bytes read from this stream.
     */
    public long getCount() {
        return m_count;
    }
}
