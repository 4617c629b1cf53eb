package com.pelvinix.adapter.edi;

import java.util.Arrays;

/**
 * Paired is a package-private helper class which keeps string keys mapped
 * against integer values. It maintains strings in order, each with an
 * associated integer. It is marginally more efficient to append keys in
 * sorted order.
 */
class Paired {
    /**
     * m_s is the String array used to maintain the list of string keys held
     * by this Paired class. Keys may only be added to the array by
     * appending.
     */
    private String[] m_s = new String[16];

    /**
     * m_i is the integer array used to maintain the list of associated
     * integers held by this Paired class. Integers may only be added to the
     * array by appending.
     */
    private int[] m_i = new int[16];

    /**
     * m_hwm is the "high water mark", or logical index. The value of m_hwm
     * is incremented for every pair added to the list.
     */
    private int m_hwm = 0;

    /**
     * m_sorted is a boolean flag, which is true if the list is known to be
     * ordered. The flag is set while the list is maintained internally to be
     * ordered. If the list is found to be unordered at any point, then the
     * flag is reset to false.
     */
    private boolean m_sorted = true;

    /**
     * The add method appends a string key and an associated integer value
     * to the list. If the list is known to be sorted, and the
     * newly added string key is not correctly sorted, the flag is reset to
     * indicate an unsorted list.
     */
    public void add(String s, int i) {
        if (m_hwm == m_s.length) {
            // Doubles the capacity; the zero case arises after prepare trims an empty list to
            // length 0.
            resize(m_hwm == 0?16:m_hwm<<1);
        }
        m_s[m_hwm] = s;
        m_i[m_hwm] = i;
        if (m_hwm > 0 && m_sorted) {
            // The comparison is strict, so a duplicate key also clears the flag. Keys must be
            // non-null, or compareTo throws.
            m_sorted = (m_s[m_hwm].compareTo(m_s[m_hwm-1]) > 0);
        }
        m_hwm++;
    }

    /**
     * The size method returns the number of pairs held in the list.
     */
    public int size() {
        return m_hwm;
    }

    /**
     * The contains method returns a boolean to indicate if the supplied
     * string occurs as a key in the list.
     */
    public boolean contains(String s) {
        prepare();
        // Searches the whole array, which works only because prepare trimmed it to exactly m_hwm
        // entries with no null slots.
        return Arrays.binarySearch(m_s, s) >= 0;
    }

    /**
     * The key method may be used to return the key associated with a
     * particular index in the list.
     */
    public String key(int i) {
        // Index order can change after any lookup by key, since that may sort the list.
        if (i < 0 || i >= m_hwm) throw new IndexOutOfBoundsException();
        return m_s[i];
    }

    /**
     * The key method may also be used to return the key associated with the
     * supplied key. This is mainly used just to determine if the string is
     * a key.
     */
    public String key(String s) {
        prepare();
        int pos = Arrays.binarySearch(m_s, s);
        return pos < 0?null:m_s[pos];
    }

    /**
     * The value method may be used to return the integer associated with a
     * particular index in the list.
     */
    public int value(int i) {
        if (i < 0 || i >= m_hwm) throw new IndexOutOfBoundsException();
        return m_i[i];
    }

    /**
     * The value method may also be used to return the integer
     * associated with a particular key.
     */
    public int value(String s) {
        prepare();
        int pos = Arrays.binarySearch(m_s, s);
        // An absent key returns 0, the same as a stored 0; use contains to tell them apart.
        return pos < 0?0:m_i[pos];
    }

    /**
     * The private prepare is called before every lookup by key. Re-sizes the
     * arrays to the correct size before it performs an internal sort if
     * necessary.
     */
    private void prepare() {
        if (m_hwm < m_s.length) {
            // After this trim the next add always reallocates.
            resize(m_hwm);
        }
        if (m_sorted) return;
        // Stable insertion sort moving both arrays together, so equal keys keep insertion order;
        // linear when nearly sorted, quadratic at worst.
        for (int ix = 0; ix < m_hwm; ix++) {
            for (int iy = ix; iy > 0; iy--) {
                if (m_s[iy-1].compareTo(m_s[iy]) <= 0) break;
                String s = m_s[iy-1];
                m_s[iy-1] = m_s[iy];
                m_s[iy] = s;
                int i = m_i[iy-1];
                m_i[iy-1] = m_i[iy];
                m_i[iy] = i;
            }
        }
        m_sorted = true;
    }

    /**
     * The private resize method is used internally to re-size the array as
     * appropriate.
     */
    private void resize(int size) {
        if (size == m_s.length) return;
        // Never shrinks below the stored pairs.
        if (size < m_hwm) throw new IndexOutOfBoundsException();

        String[] os = m_s;
        m_s = new String[size];
        System.arraycopy(os, 0, m_s, 0, m_hwm);

        int[] oi = m_i;
        m_i = new int[size];
        System.arraycopy(oi, 0, m_i, 0, m_hwm);
    }
}
