package com.pelvinix.adapter.io;

/**
 * A growable buffer for storing data until it is needed.
 */
public class FIFOBuffer {
    /**
     * Live data is m_array[m_lwm..m_hwm). Bytes before m_lwm have already been pulled.
     */
    private byte[] m_array;
    private int m_lwm;
    private int m_hwm;
    
    /**
     * Creates a FIFO buffer. The buffer is initially empty.
     */
    public FIFOBuffer() {
        m_array = new byte[0];
        m_lwm = m_hwm = 0;
    }
    
    /**
     * Appends a byte onto the end of the buffer.
     */
    public void put(byte b) {
        // Reclaims space already pulled before growing, so growth only happens when the array is
        // truly full.
        if (m_hwm == m_array.length && m_lwm > 0) {
            System.arraycopy(m_array, m_lwm, m_array, 0, m_hwm - m_lwm);
            m_hwm -= m_lwm;
            m_lwm = 0;
        }
        if (m_hwm == m_array.length) {
            byte[] old = m_array;
            // Starts at 16 bytes and doubles. Copying from 0 is correct because m_lwm is 0 here
            // after the compaction above.
            m_array = new byte[m_array.length == 0 ? 16 : m_array.length << 1];
            System.arraycopy(old, 0, m_array, 0, old.length);
            m_hwm = old.length;
        }
        m_array[m_hwm++] = b;
    }
    
    /**
     * Moves data from an existing buffer to the end of this
     * buffer.
     */   
    public void push(FIFOBuffer b) {
        if (b.size() == 0) {
            return;
        }
        // Compacts only when that alone makes room. Otherwise the growth step below compacts while
        // copying.
        if (m_lwm > 0) {
            if (m_array.length - m_hwm < b.size()) {
                if (m_array.length - m_hwm + m_lwm >= b.size()) {
                    // recycle the space of bytes already read.
                    System.arraycopy(m_array, m_lwm, m_array, 0, m_hwm - m_lwm);
                    m_hwm -= m_lwm;
                    m_lwm = 0;
                }
            }
        }
        if (b.size() > m_array.length - m_hwm) {
            // grow this buffer to handle all of b.
            byte[] old = m_array;
            // Grows to exactly the size needed, with no spare room.
            m_array = new byte[m_array.length + b.size()];
            System.arraycopy(old, m_lwm, m_array, 0, m_hwm - m_lwm);
            m_hwm -= m_lwm;
            m_lwm = 0;
        }
        // Source b is left unchanged; its bytes are copied, not removed.
        System.arraycopy(b.array(), 0, m_array, m_hwm, b.size());
        m_hwm += b.size();
    }

    /**
     * Does random access to the beginning of the buffer.
     * This method fails if there is not enough data in the
     * buffer to satisfy the request.
     */
    public byte get(int index) {
        if (index >= 0 && index < m_hwm - m_lwm) {
            return m_array[m_lwm + index];
        }
        throw new ArrayIndexOutOfBoundsException();
    }
        
    /**
     * Removes the beginning byte from the buffer and returns it.
     */
    public byte pull() {
        if (m_lwm == m_hwm) {
            throw new ArrayIndexOutOfBoundsException();
        }
        byte b = m_array[m_lwm++];
        // Resetting both marks when empty lets the next put start at the front.
        if (m_lwm == m_hwm) {
            m_lwm = m_hwm = 0;
        }
        return b;
    }
    
    /**
     * Returns the current contents of the buffer as an
     * array of bytes.
     */
    public byte[] array() {
        // When the data exactly fills the array from 0, the internal array itself is returned, so
        // changes to it change this buffer.
        if (m_lwm == 0 && m_hwm == m_array.length) {
            return m_array;
        }
        byte[] copy = new byte[m_hwm - m_lwm];
        System.arraycopy(m_array, m_lwm, copy, 0, m_hwm - m_lwm);
        return copy;
    }
    
    /**
     * Returns the number of bytes in the buffer.
     */
    public int size() {
        return m_hwm - m_lwm;
    }
}
