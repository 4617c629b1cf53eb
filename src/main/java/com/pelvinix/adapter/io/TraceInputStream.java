/*
 * Wraps an input stream so each read returns its bytes unchanged and also copies them to an echo
 * stream, flushing the echo after every call. When the echo is System.err itself, each read's
 * bytes are bracketed as read=[...] on their own line; any other echo gets raw bytes only.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * InputStream wrapper that echoes everything read to another stream, System.err by default.
 */
public class TraceInputStream extends InputStream {
    private InputStream m_is;
    private OutputStream m_echo;

    private TraceInputStream() {
    }

    public TraceInputStream(InputStream is) {
        m_is = is;
        m_echo = System.err;
    }

    public TraceInputStream(InputStream is, OutputStream echo) {
        m_is = is;
        m_echo = echo;
    }

    public int available() throws IOException {
        return m_is.available();
    }

    public void close() throws IOException {
        m_is.close();
    }

    public int read() throws IOException {
        int r = m_is.read();
        if (m_echo == System.err) {
            m_echo.write("read=[".getBytes());
        }
        // At end of stream nothing is echoed, though System.err still shows an empty read=[] line.
        if (r != -1) {
            m_echo.write(r);
        }
        if (m_echo == System.err) {
            m_echo.write("]\r\n".getBytes());
        }
        m_echo.flush();
        return r;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int r = m_is.read(b, off, len);
        if (m_echo == System.err) {
            m_echo.write("read=[".getBytes());
        }
        // r is -1 at end of stream and 0 when len is 0, so only positive counts are echoed.
        if (r > 0) {
            m_echo.write(b, off, r);
        }
        if (m_echo == System.err) {
            m_echo.write("]\r\n".getBytes());
        }
        m_echo.flush();
        return r;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
}
