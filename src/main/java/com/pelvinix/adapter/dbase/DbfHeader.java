/*
 * Holds dBase table-level header state: a last-update date starting at today, the record count,
 * the record width, a fixed array of DbfField slots and a raw byte buffer. Fields are placed with
 * setField before calcWidth derives their offsets and the width.
 */
package com.pelvinix.adapter.dbase;

import java.util.Calendar;

class DbfHeader {


  private DbfHeader() {}

    DbfHeader(int fields, int size) {
    Calendar c = Calendar.getInstance();
    m_day   = c.get( Calendar.DATE);
    // Calendar months start at zero.
    m_month = c.get( Calendar.MONTH)+1;
    m_year = c.get( Calendar.YEAR);
    m_buffer = new byte[size];
    for (int i=0; i<size; i++) m_buffer[i] = 0;
    m_fields = new DbfField[fields];
    for (int i=0; i<fields; i++) m_fields[i] = null;
  }

  /**
   * Bad indexes give null here, while setField throws for them.
   */
  public DbfField getField(int n) {
    return n >= 0 && n < m_fields.length ? m_fields[n] : null;
  }

  public void setField(int n, DbfField field) {
    m_fields[n] = field;
  }

  public int getFieldCount() {
    return m_fields.length;
  }

  public void setFieldCount(int size) {
    DbfField[] old = m_fields;
    m_fields = new DbfField[size];
    int i=0;
    for ( ; i<(old.length > size ? size : old.length); i++) m_fields[i] = old[i];
    for ( ; i<size; i++) m_fields[i] = null;
  }

  public void setDate(int year, int month, int day) {
    m_year = year;
    m_month = month;
    m_day = day;
  }

  /**
   * Takes YYYYMMDD or ten characters with separators at positions 4 and 7; other lengths change
   * nothing, and an unparsable part falls back to year 0 or month and day 1.
   */
  public void setDate(String date) {
    if (date != null && date.length() == 8) {
      m_year  = parseByte(date.substring(0, 4), 0, 0);
      m_month = parseByte(date.substring(4, 6), 1, 0);
      m_day   = parseByte(date.substring(6, 8), 1, 0);
    }
    if (date != null && date.length() == 10) {
      m_year  = parseByte(date.substring(0, 4), 0, 0);
      m_month = parseByte(date.substring(5, 7), 1, 0);
      m_day   = parseByte(date.substring(8, 10), 1, 0);
    }
  }

  public String getDate() {
    return DbfField.padNumber(m_year, 4, true)+DbfField.padNumber(m_month, 2, true)+DbfField.padNumber(m_day, 2, true);
 }

  /**
   * Year minus 1900 cast to a byte, keeping only its low eight bits.
   */
  public byte getYear() { return (byte)(m_year-1900); }
  public byte getMonth() { return (byte)m_month; }
  public byte getDay() { return (byte)m_day; }

  private int m_year;
  private int m_month;
  private int m_day;

  public int getWidth() { return m_reclen; }

  public void setWidth(int width) { m_reclen = width; }

  /**
   * Offsets start at 1, leaving byte 0 of each record before the first field, and null slots are
   * skipped; lengths 10 and 5 give offsets 1 and 11 and width 16.
   */
  public void calcWidth() {
    int width = 1;
    for (int i=0; i<m_fields.length; i++) {
      if (m_fields[i] != null) {
        m_fields[i].setOffset(width);
        width += m_fields[i].getLength();
      }
    }
    m_reclen = width;
  }

  private int m_reclen = 0;

  public int getRecords() { return m_records; }

  public void setRecords(int records) { m_records = records; }

  private int m_records = 0;

  /**
   * Zero drops the buffer; other sizes keep existing bytes up to the new size and zero-fill the
   * rest.
   */
  public void setBufferSize(int size) {
    if (size == 0) {
      m_buffer = null;
    } else {
      byte[] old = m_buffer;
      m_buffer = new byte[size];
      System.arraycopy(old, 0, m_buffer, 0, (old.length > size ? size : old.length));
      for (int i=old.length; i<size; i++) m_buffer[i] = 0;
    }
  }

  public void setBuffer(int n, byte b) {
    m_buffer[n] = b;
  }

  public byte getBuffer(int n) {
    return m_buffer[n];
  }

  public byte[] getBuffer() { return m_buffer; }

  public void resetValue(int n) {
    if (n >= 0 && n < m_fields.length && m_fields[n] != null) m_fields[n].setValue("");
  }

  /**
   * Returns the field's own StringBuffer, so edits through it change the stored value.
   */
  public StringBuffer getValue(int n) {
    return n >= 0 && n < m_fields.length && m_fields[n] != null ? m_fields[n].getValue() : null;
  }

  private byte[] m_buffer = null;
  private DbfField[] m_fields = null;

  private static int parseByte(String s, int def, int offset) {
    if (s == null) return def;
    if (s.length() == 0) return 0;
    try { return Integer.parseInt(s) + offset; } catch (NumberFormatException nfe) { return def; }
  }

}
