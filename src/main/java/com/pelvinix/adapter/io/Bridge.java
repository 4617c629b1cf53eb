/*
 * Two threads pass bytes through this pipe. The writer's OutputStream appends to an in-memory
 * array between the low and high watermarks, and the reader's InputStream drains that array from
 * the low watermark. When the array would have to grow past the configured maximum, new data
 * spills into a temp file instead. The reader drains memory before the file, which keeps the bytes
 * in FIFO order. All shared fields are guarded by the BridgeOutputStream instance's monitor, and
 * the input stream delegates to that same object. setThread must assign the reader and writer
 * threads so each side can tell whether its peer died before closing.
 */
package com.pelvinix.adapter.io;

import com.pelvinix.adapter.StreamClosedException;
import com.pelvinix.converter.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A FIFO buffer for transferring data between threads.
 */
public class Bridge {
    /**
     * This handler is notified when the stream is closed.
     */
    public static interface CloseHandler {
        
        /**
         * The bridge OutputStream was closed.
         */
        public void bosClosed (Bridge bridge) throws IOException;
        
        /**
         * The bridge OutputStream has encountered a fatal error and cannot accept any more data.
         */
        public void bosException (Exception e);
    }
    
    /**
     * When non-null, each stream operation prints a trace line with the calling thread's name and,
     * on some paths, the watermarks; null disables tracing.
     */
    private PrintStream m_out = null;
        
    /**
     * This is the InputStream returned by getInputStream.
     */
    private BridgeInputStream m_bis;
    
    /**
     * This is the OutputStream returned by getOutputStream.
     */
    private BridgeOutputStream m_bos;

    /**
     * This buffer is used to store data in memory that will be
     * shared between threads.
     */
    private byte[] m_buf;
    
    /**
     * The lowest offset of data in the in-memory buffer that is
     * still to be read.
     */
    private int m_lwm;
    
    /**
     * The highest offset of data in the in-memory buffer that has
     * been written.
     */
    private int m_hwm;
    
    /**
     * A stream for reading from the temp file.
     */
    private InputStream m_tempIS;
    
    /**
     * A stream for writing to the temp file.
     */
    private OutputStream m_tempOS;
    
    /**
     * The lowest offset of data in the temp file that is
     * still to be read.
     */
    private int m_tempFileLwm = 0;
    
    /**
     * The highest offset of data in the temp file that has been
     * written.
     */
    private int m_tempFileHwm = 0;
    
    /**
     * If set, this is the temp file used as a buffer.
     */
    private File m_tempFile;
    
    /**
     * True if the buffer size limit is ignored, either because
     * no limit is configured or because the temp file failed.
     */
    private boolean m_ignoreBufferSizeLimit;
    
    /**
     * If non-null, the exception that caused the writer object
     * to die.
     */    
    private Throwable m_writeException = null;
    
    /**
     * The thread that appears to be reading the input, or null.
     */
    private Thread m_readThread;
    
    /**
     * The thread that appears to be writing the output, or null.
     */
    private Thread m_writeThread;
    
    /**
     * Set only by release(); once true, reads report end of stream (or the writer's error) and
     * writes are silently discarded.
     */
    private boolean m_readClosed = false;
    /**
     * Set by the output stream's close(); once it is set and the buffered data is drained, reads
     * return -1 instead of waiting.
     */
    private boolean m_writeClosed = false;
    
    /**
     * The thread that called setThread.
     * If toxml=true, this is the toxml-side thread.
     */
    private Thread m_foreThread;
    
    /**
     * The conversion thread.
     * If toxml=true, this is the from-side thread.
     */
    private Thread m_backThread;
    
    /**
     * If non-null, this handler is notified when the BOS is closed.
     */
    private CloseHandler m_closeHandler;
    
    /**
     * Supplies the maximum buffer size, the overflow and temp-file policies and the simulated
     * temp-file failure flag consulted by write().
     */
    private Configuration m_cfg;

    /**
     * Starts with an empty array so the first write allocates. The size limit is disabled only
     * when the configuration reports UNLIMITED_BUFFER.
     */
    public Bridge(Configuration cfg) {
        m_bis = new BridgeInputStream();
        m_bos = new BridgeOutputStream();
        m_buf = new byte[0];
        m_lwm = 0;
        m_hwm = 0;
        m_cfg = cfg;
        if (m_cfg.getMaxBufferSize() == Configuration.UNLIMITED_BUFFER) {
            m_ignoreBufferSizeLimit = true;
        }
        else {
            m_ignoreBufferSizeLimit = false;
        }
    }
    
    /**
     * Shared by every Bridge built with the no-argument constructor.
     */
    private static final Configuration s_simpleConfiguration = new Configuration();

    /**
     * setThread(true, current) makes the constructing thread the foreground, background, reader
     * and writer, so liveness checks fail only after that thread ends.
     */
    public Bridge() {
        this(s_simpleConfiguration);
        setThread(true, Thread.currentThread());
    }

    /**
     * Returns an InputStream for reading buffered data.
     */
    public InputStream getInputStream() {
        // Every call returns the same instance, whose reads run under the output stream's monitor.
        return m_bis;
    }

    /**
     * Returns an OutputStream for writing data to the buffer.
     */
    public OutputStream getOutputStream() {
        return m_bos;
    }
    
    /**
     * Sets an exception that has caused the writer thread to abort.
     */
    public void setException(Throwable t) {
        // Locks m_bos because that monitor guards all shared state. Only the first exception is
        // kept, and notifyAll wakes a reader blocked in fread so it can throw the wrapped error.
        synchronized (m_bos) {        
            if (m_writeException == null) {
                m_writeException = t;
            }
            m_bos.notifyAll();
        }
    }
    
    /**
     * Specifies whether this Bridge handles data going to the
     * toxml side or from the toxml side.
     */
    public void setThread(boolean toxml, Thread thread) {
        // The foreground thread is always the caller, not the argument. With toxml true the caller
        // reads and the given thread writes, and with toxml false the roles are swapped.
        m_foreThread = Thread.currentThread();
        m_backThread = thread;
        m_readThread = toxml ? m_foreThread : m_backThread;
        m_writeThread = toxml ? m_backThread : m_foreThread;
    }
    
    /**
     * Totally close the bridge.
     */
    public void close() {
        // The handler is cleared first so the close() below does not call bosClosed. release()
        // then discards any unread data, and fclose wakes any waiting reader.
        synchronized (m_bos) {
            try {
                m_closeHandler = null;
                m_bos.release();
                m_bos.fclose();
                m_bos.close();
            }
            catch (Exception e) {
                // Hide this exception.
            }
        }
    }
    
    /**
     * Waits for the background thread to finish.
     */
    public void finish() throws IOException {
        // Blocks until the background thread ends; it throws if called from the background thread
        // itself.
        m_bos.finish();
    }
    
    /**
     * Registers a handler to be notified if the BOS is closed.
     */
    public void setCloseHandler(CloseHandler handler) {
        // The handler is invoked while the output stream's monitor is held, from close() and from
        // write()'s failure paths.
        m_closeHandler = handler;
    }
    
    /**
     * Every method forwards to the output stream, so one monitor serialises both sides of the
     * pipe.
     */
    private class BridgeInputStream
        extends InputStream
    {
        public int available() throws IOException {
            return m_bos.favailable();
        }

        public void close() throws IOException {
            // Closing the read side releases the buffer, after which the writer's data is dropped
            // without error.
            m_bos.fclose();
        }

        public int read() throws IOException {
            return m_bos.fread();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return m_bos.fread(b, off, len);
        }

        public int read(byte[] b) throws IOException {
            return m_bos.fread(b, 0, b.length);
        }
    }
    
    /**
     * Besides implementing the write side, this object's monitor is the lock for all Bridge state,
     * and the reader waits on it.
     */
    private class BridgeOutputStream
        extends OutputStream
    {
        /**
         * Scratch array for write(int); it can be reused because that method is synchronized.
         */
        private byte[] m_one;
        
        /**
         * Waits for the background thread to finish.
         */
        private void finish() throws IOException {
            if (Thread.currentThread() == m_backThread) {
                throw new RuntimeException("Only the foreground thread can wait for the background thread to finish");
            }
            // Keeps retrying join when interrupted, swallowing the interrupt, and returns at once
            // if no background thread was set.
            while (m_backThread != null) {
                try {
                    m_backThread.join();
                    break;
                }
                catch (InterruptedException ie) {
                }
            }
        }
        
        /**
         * Counts unread bytes in memory plus the temp file; for example, hwm 10, lwm 4 and temp
         * 100/40 give 6 + 60 = 66. It reports zero once the read side is closed, and throws
         * instead when nothing is left and the writer failed.
         */
        private synchronized int favailable() throws IOException {
            int avail = 0;
            if (!m_readClosed) {
                avail = m_hwm - m_lwm + (m_tempFileHwm - m_tempFileLwm);
            }
            if (m_out != null) {
                m_out.println(Thread.currentThread().getName() + ": favailable() = " + avail);
            }
            notifyAll();
            if (avail == 0 && m_writeException != null) {
                throw wrappedException("The result data is incomplete because there was an error in the source data.", m_writeException);
            }
            return avail;
        }

        private synchronized void fclose() throws IOException {
            release();
            if (m_out != null) {
                m_out.println(Thread.currentThread().getName() + ": fclose()");
            }
            notifyAll();
        }

        /**
         * Checks in a fixed order: read closed, memory, temp file, writer error, writer closed,
         * writer dead, and otherwise wait. Buffered bytes are therefore delivered before any error
         * or end of stream is reported.
         */
        private synchronized int fread() throws IOException {
            int c = -1;
            while (true) {
                if (m_readClosed) {
                    break;
                }
                else if (m_lwm < m_hwm) {
                    // Converts the signed byte to 0..255; for example, byte -1 gives (-1 + 256) &
                    // 0xff = 255.
                    c = (m_buf[m_lwm++] + 256) & 0xff;
                    break;
                }
                else if (m_tempFileLwm < m_tempFileHwm) {
                    // The temp file reader is opened lazily, on the first read that needs file
                    // data.
                    if (m_tempIS == null) {
                        m_tempIS = new FileInputStream(m_tempFile);
                    }
                    c = m_tempIS.read();
                    m_tempFileLwm++;
                    break;
                }
                else if (m_writeException != null) {
                    release();
                    if (m_out != null) {
                        m_out.println(Thread.currentThread().getName() + ": fread()1");
                    }
                    notifyAll();
                    throw wrappedException("The result data is incomplete because there was an error in the source data.", m_writeException);
                }
                else if (m_writeClosed) {
                    break;
                }
                else if (!isAlive(m_writeThread)) {
                    release();
                    if (m_out != null) {
                        m_out.println(Thread.currentThread().getName() + ": fread()2");
                    }
                    notifyAll();
                    throw new IOException("Writer thread terminated without closing stream");
                }
                else {
                    try {
                        // wait() releases the monitor so the writer can add data; every write and
                        // close ends with notifyAll.
                        wait();
                    }
                    catch (InterruptedException ie) {
                        // Restores the interrupt flag before reporting the interruption as an
                        // InterruptedIOException.
                        Thread.currentThread().interrupt();
                        throw new java.io.InterruptedIOException("Interrupted while waiting for data");
                    }
                }
            }
            // Resets both watermarks to zero once memory is drained, so later writes start at the
            // front without compaction.
            if (m_lwm == m_hwm && m_lwm > 0) {
                m_lwm = m_hwm = 0;
            }
            if (m_out != null) {
                m_out.println(Thread.currentThread().getName() + ": fread()3 = " + c);
            }
            notifyAll();
            // After the read side is closed, even an end-of-stream result becomes the writer's
            // wrapped error.
            if (m_readClosed && m_writeException != null) {
                throw wrappedException("The result data is incomplete because there was an error in the source data.", m_writeException);
            }
            return c;
        }
        
        /**
         * Returns data from one source per call, memory or temp file, so a call may return fewer
         * than len bytes even when more is buffered.
         */
        private synchronized int fread(byte[] b, int off, int len) throws IOException {
            int size = -1;
            // A closed read side yields -1, or the wrapped writer error if one was recorded.
            if (m_readClosed) {
                if (m_writeException != null) {
                    throw wrappedException("The result data is incomplete because there was an error in the source data.", m_writeException);
                }
                if (m_out != null) {
                    m_out.println(Thread.currentThread().getName() + ": fread(b, " + off + ", " + len + ")1 = " + size);
                }
                notifyAll();
                return size;
            }
            // A zero-length request returns 0 at once without waiting, as InputStream requires.
            if (len == 0) {
                size = 0;
                if (m_out != null) {
                    m_out.println(Thread.currentThread().getName() + ": fread(b, " + off + ", " + len + ")2 = " + size);
                }
                notifyAll();
                return size;
            }
            while (true) {
                int copy = 0;
                if (m_lwm < m_hwm) {
                    // Takes the smaller of the unread byte count and len; for example, hwm 10, lwm
                    // 4 and len 100 copy 6 bytes.
                    copy = m_hwm - m_lwm;
                    if (len < copy) {
                        copy = len;
                    }
                    size = copy;
                    System.arraycopy(m_buf, m_lwm, b, off, size);
                    off += size;
                    len -= size;
                    m_lwm += size;
                    break;
                }
                else if (m_tempFileLwm < m_tempFileHwm) {
                    copy = m_tempFileHwm - m_tempFileLwm;
                    if (len < copy) {
                        copy = len;
                    }
                    if (m_tempIS == null) {
                        m_tempIS = new FileInputStream(m_tempFile);
                    }
                    size = m_tempIS.read(b, off, len);
                    off += size;
                    len -= size;
                    m_tempFileLwm += size;
                    break;
                }
                else if (m_writeException != null) {
                    release();
                    if (m_out != null) {
                        m_out.println(Thread.currentThread().getName() + ": fread(b, " + off + ", " + len + ")3 = " + size);
                    }
                    notifyAll();
                    throw wrappedException("The result data is incomplete because there was an error in the source data.", m_writeException);
                }
                else if (m_writeClosed) {
                    break;
                }
                else if (!isAlive(m_writeThread)) {
                    release();
                    if (m_out != null) {
                        m_out.println(Thread.currentThread().getName() + ": fread(b, " + off + ", " + len + ")4 = " + size);
                    }
                    notifyAll();
                    throw new IOException("Writer thread terminated without closing stream");
                }
                else {
                    try {
                        wait();
                    }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new java.io.InterruptedIOException("Interrupted while waiting for data");
                    }
                }
            }
            if (m_lwm == m_hwm && m_lwm > 0) {
                m_lwm = m_hwm = 0;
            }
            // At end of stream, closes the temp file reader and deletes the file. The field is
            // cleared only if the delete succeeded.
            if (size == -1 && m_tempIS != null) {
                m_tempIS.close();
                m_tempIS = null;
                if (m_tempFile.delete()) {
                    m_tempFile = null;
                }
            }
            if (m_out != null) {
                m_out.println(Thread.currentThread().getName() + ": fread(b, " + off + ", " + len + ")5 = " + size);
            }
            notifyAll();
            return size;
        }
                
        /**
         * Idempotent because of the m_readClosed check. It frees the array, closes both temp
         * streams while ignoring their errors and deletes the file. Callers hold the output
         * stream's monitor.
         */
        private void release() {
            if (!m_readClosed) {
                m_readClosed = true;
                m_buf = new byte[0];
                m_lwm = m_hwm = 0;
                if (m_tempIS != null) {
                    try {
                        m_tempIS.close();
                        m_tempIS = null;
                    }
                    catch (Exception e) {
                        // hide this exception
                    }
                }
                if (m_tempOS != null) {
                    try {
                        m_tempOS.close();
                        m_tempOS = null;
                    }
                    catch (Exception e) {
                        // hide this exception
                    }
                }
                if (m_tempFile != null) {
                    m_tempFile.delete();
                    m_tempFile = null;
                }
            }
        }
        
        public BridgeOutputStream() {
            m_one = new byte[1];
        }
        
        /**
         * If the reader is already gone, buffered data is dropped. Closing the temp output
         * finishes the file before the handler runs, and notifyAll lets a waiting reader see end
         * of stream.
         */
        public synchronized void close() throws IOException {
            m_writeClosed = true;
            if (m_readClosed || !isAlive(m_readThread)) {
                release();
            }
            if (m_out != null) {
                m_out.println(Thread.currentThread().getName() + ": close()");
            }
            if (m_out != null) {
                m_out.println("hwm=" + m_hwm + " lwm=" + m_lwm + " tempHwm=" + m_tempFileHwm + " tempLwm=" + m_tempFileLwm);
            }
            if (m_tempOS != null) {
                m_tempOS.close();
            }
            if (m_closeHandler != null) {
                m_closeHandler.bosClosed(Bridge.this);
            }
            m_tempOS = null;
            notifyAll();
        }

        /**
         * Cases in order: closed stream, absent reader, active temp file, room after hwm,
         * compaction, then growth or spill. Each path that returns normally ends with notifyAll to
         * wake the reader.
         */
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (m_writeClosed) {
                // writing after close throws a closure exception
                if (m_out != null) {
                    m_out.println(Thread.currentThread().getName() + ": write(b, " + off + ", " + len + ")1");
                }
                notifyAll();
                StreamClosedException e = new StreamClosedException();
                if (m_closeHandler != null) {
                    m_closeHandler.bosException(e);
                }
                throw e;
            }
            // With no live reader, data is discarded without error rather than buffered forever.
            if (m_readClosed || !isAlive(m_readThread)) {
                release();
                if (m_out != null) {
                    m_out.println(Thread.currentThread().getName() + ": write(b, " + off + ", " + len + ")2");
                }
                notifyAll();
                return;
            }
            try {
                // Once a temp file exists, all later data goes to it, so memory always holds older
                // bytes than the file.
                if (m_tempOS != null) {
                    m_tempOS.write(b, off, len);
                    m_tempFileHwm +=len;
                }
                else if (m_hwm + len <= m_buf.length) {
                    System.arraycopy(b, off, m_buf, m_hwm, len);
                    m_hwm += len;
                }
                else if (m_lwm > 0 && len < m_buf.length - m_hwm + m_lwm &&
                           (len > m_hwm - m_lwm || m_buf.length >> 1 >= m_hwm - m_lwm)) {
                    System.arraycopy(m_buf, m_lwm, m_buf, 0, m_hwm - m_lwm);
                    m_hwm -= m_lwm;
                    m_lwm = 0;
                    System.arraycopy(b, off, m_buf, m_hwm, len);
                    m_hwm += len;
                }
                else {
                    // Grows to at least 4096 bytes, otherwise to four times the current size, or
                    // to minRequired plus an eighth if that is still short. For example, a
                    // 4096-byte array with 4000 live bytes and len 20000 gives minRequired 24000;
                    // 16384 is too small, so the new size is 27000.
                    int minRequired = m_hwm - m_lwm + len;
                    // Compute a good guess for what the buffer size should become.
                    int newBufferSize = m_buf.length  < 0x1000 ? 0x1000 : m_buf.length << 2;
                    if (newBufferSize < minRequired) {
                        newBufferSize = minRequired + (minRequired >> 3);
                    }
                    // Splits a write that crosses the limit. With max 10000, 4000 live and len
                    // 8000, safeAmt is 6000; the first reentrant call fills memory to exactly
                    // 10000, and the second sees safeAmt 0 and spills its 2000 bytes.
                    if (!m_ignoreBufferSizeLimit && minRequired > m_cfg.getMaxBufferSize()) {
                        // Write as much as possible to the in-memory buffer.
                        // Then overflow into the temp file.
                        int safeAmt = m_cfg.getMaxBufferSize() - (m_hwm - m_lwm);
                        if (safeAmt > 0) {
                            write(b, off, safeAmt);
                            write(b, off + safeAmt, len - safeAmt);
                            notifyAll();
                            return;
                        }
                    }
                    if (!m_ignoreBufferSizeLimit) {
                        // Clamping to the maximum lets memory fill completely before any temp file
                        // is used.
                        if (newBufferSize > m_cfg.getMaxBufferSize() && minRequired <= m_cfg.getMaxBufferSize()) {
                            // Reset the new buffer size to match the maximum so that the buffer
                            // will be completely full before it starts to use the temp file.
                            newBufferSize = m_cfg.getMaxBufferSize();
                        }
                        if (newBufferSize > m_cfg.getMaxBufferSize()) {
                            // Must expand to handle the data, so copy data out to a temp file.
                            if (m_cfg.getBufferOverflowPolicy() == Configuration.ABORT) {
                                throw new IOException("The Bridge buffer has exceeded its maximum size limit.");
                            }
                            if (!createTempFile()) {
                                if (m_cfg.getTempFilePolicy() == Configuration.ABORT) {
                                    throw new IOException("Unable to expand Bridge buffer or create temp file.");
                                }
                                else {
                                    m_ignoreBufferSizeLimit = true;
                                }
                            }
                        }
                    }
                    // Only new data goes to the file; the older bytes in memory are still read
                    // first.
                    if (m_tempOS != null) {
                        if (m_out != null) {
                            m_out.println(Thread.currentThread().getName() + ": start Temp file hwm=" + m_hwm + " len=" + len);
                        }
                        m_tempOS.write(b, off, len);
                        m_tempFileHwm += len;
                    }
                    else {
                        // Copies only the live bytes to the front of the new array, which resets
                        // lwm to zero.
                        byte[] old = m_buf;
                        m_buf = new byte[newBufferSize];
                        System.arraycopy(old, m_lwm, m_buf, 0, m_hwm - m_lwm);
                        m_hwm -= m_lwm;
                        m_lwm = 0;
                        System.arraycopy(b, off, m_buf, m_hwm, len);
                        m_hwm += len;
                    }
                }
            }
            catch (RuntimeException re) {
                m_writeException = re;
                if (m_out != null) {
                    m_out.println(Thread.currentThread().getName() + ": write(b, " + off + ", " + len + ")3");
                }
                notifyAll();
                throw re;
            }
            catch (Throwable e) {
                m_writeException = e;
                if (m_out != null) {
                    m_out.println(Thread.currentThread().getName() + ": write(b, " + off + ", " + len + ")4");
                }
                notifyAll();
                if (!(e instanceof IOException)) {
                    IOException ioe = new IOException();
                    ioe.initCause(e);
                    e = ioe;
                }
                if (m_closeHandler != null) {
                    m_closeHandler.bosException((IOException) e);
                }
                throw (IOException) e;
            }
            if (m_out != null) {
                m_out.println(Thread.currentThread().getName() + ": write(b, " + off + ", " + len + ")5");
            }
            if (m_out != null) {
                m_out.println("hwm=" + m_hwm + " lwm=" + m_lwm + " tempHwm=" + m_tempFileHwm + " tempLwm=" + m_tempFileLwm);
            }
            notifyAll();
        }

        public synchronized void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        /**
         * Only the low eight bits of b are kept by the cast.
         */
        public synchronized void write(int b) throws IOException {
            m_one[0] = (byte) b;
            write(m_one, 0, 1);
        }
    }
    
    /**
     * Counts temp file attempts across all bridges; a simulated failure throws before the
     * increment.
     */
    public static int s_spills = 0;
    
    /**
     * Reports failure by returning false instead of throwing. The simulate flag forces that path,
     * and success resets the file watermarks.
     */
    private boolean createTempFile() {
        try {
            if (m_cfg.getSimulateTempFileFailure()) {
                throw new IOException("Simulated temp file failure");
            }
            s_spills++;
            m_tempFile = File.createTempFile("Bridge", ".tmp");
            m_tempOS = new FileOutputStream(m_tempFile);
            m_tempFileHwm = 0;
            m_tempFileLwm = 0;
            return true;
        }
        catch (Exception e) {
            // unable to create a temp file for buffer overflow
            return false;
        }
    }
    
    /**
     * A null thread, or one whose liveness check throws, counts as dead. With no reader set,
     * writes are discarded, and with no writer set, reads from an empty buffer throw.
     */
    private boolean isAlive(Thread thread) {
        if (thread == null)
         {
            return false;
        }
        try {
            return thread.isAlive();
        }
        catch (Throwable t) {
            if (m_out != null) {
                t.printStackTrace(m_out);
            }
            return false;
        }
    }
    
    /**
     * Wraps another exception with an exception that can contain a cause-of-death.
     */
    private IOException wrappedException(String msg, Throwable cause) {
        // The original writer failure stays reachable through getCause.
        IOException ioe = new IOException(msg);
        ioe.initCause(cause);
        return ioe;
    }
}
