/*
 * Wraps an output stream so each write is first copied to an echo stream and flushed there, then
 * passed to the wrapped stream. On System.err each write is bracketed as write=[...] on its own
 * line.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper that echoes everything written to another stream, System.err by default.
 */
public class TraceOutputStream extends OutputStream {
    private OutputStream m_os;
    private OutputStream m_echo;

    private TraceOutputStream() {
    }

    public TraceOutputStream(OutputStream os) {
        m_os = os;
        m_echo = System.err;
    }

    public TraceOutputStream(OutputStream os, OutputStream echo) {
        m_os = os;
        m_echo = echo;
    }

    /**
     * System.err is left open; a supplied echo stream is closed together with the wrapped one.
     */
    public void close() throws IOException {
        m_os.close();
        if (m_echo != System.err) {
            m_echo.close();
        }
    }

    /**
     * Only the wrapped stream is flushed, since the echo is flushed after every write.
     */
    public void flush() throws IOException {
        m_os.flush();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (m_echo == System.err) {
            m_echo.write("write=[".getBytes());
        }
        m_echo.write(b, off, len);
        if (m_echo == System.err) {
            m_echo.write("]\r\n".getBytes());
        }
        m_echo.flush();
        // The echo comes first, so bytes appear in the trace even if this write throws.
        m_os.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        if (m_echo == System.err) {
            m_echo.write("write=[".getBytes());
        }
        m_echo.write(b);
        if (m_echo == System.err) {
            m_echo.write("]\r\n".getBytes());
        }
        m_echo.flush();
        m_os.write(b);
    }
}
