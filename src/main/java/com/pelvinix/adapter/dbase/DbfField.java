/*
 * Models one column of a dBase table and converts its text value into the fixed-width text written
 * to a record. Callers set type, length, decimals and value, then getStorage validates and pads
 * the value by type through the static helpers formatNumber, padNumber and getSpacer, while
 * DbfHeader.calcWidth assigns the offset. Other static helpers build upper-case column names of at
 * most 11 characters and decode little-endian unsigned integers from bytes.
 */
package com.pelvinix.adapter.dbase;

/**
* Represents one field of a DBase file.
*
* <p>Provides the field properties (attributes) and storage.
*
*/
class DbfField {

  /** String of legal characters for dbfnames. */
  private final static String KEEPCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  public void setName(String name) { m_name = name; }
  public String getName() { return m_name; }

  /**
   * Characters outside KEEPCHARS become 'X' at the first or last position and special elsewhere,
   * so "_a b_" becomes "XA_BX" through makeThreeName.
   */
  private static String makeName(String localName, char special) {
    StringBuffer ns = new StringBuffer(localName.toUpperCase());
    if (ns.length() > 11) ns.setLength(11);
    for (int i=0; i<ns.length(); i++) {
      char c = ns.charAt(i);
      if (KEEPCHARS.indexOf(c) == -1) {
        c = (i==0 || i==ns.length()-1) ? 'X' : special;
      }
      ns.setCharAt(i, c);
    }
    return ns.toString();
  }

  public static String makeTwoName(String localName) {
    return makeName(localName, ':');
  }

  public static String makeThreeName(String localName) {
    return makeName(localName, '_');
  }

  public void setType(byte type) { m_type = type; }
  public byte getType() { return m_type; }

  public void setLength(int length) { m_length = length; }
  public int getLength() { return m_length; }

  public void setOffset(int offset) { m_offset = offset; }
  public int getOffset() { return m_offset; }

  public void setDecimals(int decimals) { m_decimals = decimals; }
  public int getDecimals() { return m_decimals; }

  public void setValue(String value) { m_value = new StringBuffer(value); }
  public void setValue(StringBuffer value) { m_value = value; }
  public StringBuffer getValue() { return m_value; }

  /**
   * Yields m_length characters for 'C', 'F', 'N' and unknown types, eight for 'D', one for 'L' and
   * ten blanks for 'B', 'G' and 'M'; the initial spacer is the fallback when a date or logical
   * value is rejected. 'C', 'F', 'N' and 'L' need a non-null value.
   */
  public String getStorage() {
    String s = getSpacer(m_type=='L' ? 1 : "BGM".indexOf(m_type)==-1 ? m_length : 10);
    switch (m_type) {
      case 'B':
      case 'G':
      case 'M':
        s = "          ";
        break;
      case 'C':
        if (m_value.length() > m_length) s = m_value.substring(0, m_length);
        else s = m_value.toString();
        if (s.length() < m_length) s += getSpacer(m_length-s.length());
        break;
      case 'D':
        s = "        ";
        // Null values, values under five characters and invalid dates keep the eight blanks,
        // because each break below leaves the switch before s is replaced.
        if (m_value != null && m_value.length() >= 5) {
          int y = 0, m = 0, d = 0; // year, month, day
          // packed form is exactly eight digits: YYYYMMDD
          boolean packed = m_value.length() == 8;
          if (m_value.length() == 8) for (int i=0; i<8 && packed; i++)
            packed = m_value.charAt(i)>='0' && m_value.charAt(i)<='9';
          if (packed) {
            y = DbfField.getInteger(m_value, 0, 4);
            m = DbfField.getInteger(m_value, 4, 2);
            d = DbfField.getInteger(m_value, 6, 2);
          } else {
            // Otherwise reads three digit runs as year, month and day, skipping non-digits before
            // each; "7.3.15" stores "00070315".
            int p = 0;
            while (p<m_value.length() && (m_value.charAt(p)<'0' || m_value.charAt(p)>'9')) p++;
            while (p<m_value.length() && m_value.charAt(p)>='0' && m_value.charAt(p)<='9') y = y * 10 + m_value.charAt(p++) - '0';
            while (p<m_value.length() && (m_value.charAt(p)<'0' || m_value.charAt(p)>'9')) p++;
            while (p<m_value.length() && m_value.charAt(p)>='0' && m_value.charAt(p)<='9') m = m * 10 + m_value.charAt(p++) - '0';
            while (p<m_value.length() && (m_value.charAt(p)<'0' || m_value.charAt(p)>'9')) p++;
            while (p<m_value.length() && m_value.charAt(p)>='0' && m_value.charAt(p)<='9') d = d * 10 + m_value.charAt(p++) - '0';
          }
          if (y <= 0 || y > 9999) break;
          if (m < 1 || m > 12) break;
          if (d < 1 || d > 31) break;
          if (d == 31 && (m == 4 || m == 6 || m == 9 || m == 11)) break;
          // Gregorian leap rule: day 29 of month 2 is kept in years 4 and 400 but blanked in year
          // 100.
          if (m == 2) {
            if (d >= 30) break;
            if (d == 29 && (y%4) != 0) break;
            if (d == 29 && (y%100) == 0 && (y%400) != 0) break;
          }
          s = DbfField.padNumber(y, 4, true)+DbfField.padNumber(m, 2, true)+DbfField.padNumber(d, 2, true);
        }
        break;
      case 'F':
      case 'N':
        s = formatNumber(m_value.toString(), m_length, m_decimals);
        break;
      case 'L':
        // Matched case-insensitively; any other text stores the single blank of the initial
        // spacer.
        String l = m_value.toString().toUpperCase();
        if (l.equals("T")
            || l.equals("Y")
            || l.equals("TRUE")
            || l.equals("YES")
            || l.equals(".Y.")
            || l.equals(".T." )
        ) { s = "T"; break; }

        if (l.equals("F")
            || l.equals("N")
            || l.equals("FALSE")
            || l.equals("NO")
            || l.equals(".N.")
            || l.equals(".F." )
        ) { s = "F"; break; }
        break;
      default:
        break;
      }
      return s;
    }

    /**
     * Shared blank buffer that getSpacer lengthens on demand and then reuses.
     */
    private static StringBuffer m_spacer = new StringBuffer("          ");

    private static String getSpacer(int size) {
      int l = m_spacer.length();
      if (l < size) {
        m_spacer.setLength(size);
        while (l < size) m_spacer.setCharAt(l++, ' ');
      }
      return m_spacer.substring(0, size);
    }

    /**
     * Strips blanks, keeps the integer part up to the first character other than a digit or '-',
     * and for decimals above zero takes the rest after it as the fraction, cut or zero-padded
     * without rounding; the result is right-aligned in length characters, or all '*' if wider.
     * "12.345" with length 6 and 2 decimals gives " 12.34", while "1234.5" needs seven characters
     * and gives "******".
     */
    private static String formatNumber(String number, int length, int decimals) {
      StringBuffer sb;
      sb = new StringBuffer(number.length());
      for (int i=0; i<number.length(); i++) if (number.charAt(i) != ' ' && number.charAt(i) != '\t') sb.append(number.charAt(i));
      number = sb.toString();

      if (decimals == 0) {
        sb = new StringBuffer(number);
        for (int i=0; i<sb.length(); i++) {
          if ("-1234567890".indexOf(sb.charAt(i)) == -1) sb.setLength(i);
        }
      } else {
        StringBuffer lhs = new StringBuffer(number);
        StringBuffer rhs = new StringBuffer();
        for (int i=0; i<lhs.length(); i++) {
          if ("-1234567890".indexOf(lhs.charAt(i)) == -1) {
            rhs = new StringBuffer(lhs.substring(i+1));
            lhs.setLength(i);
          }
        }
        while (rhs.length() < decimals) rhs.append('0');
        rhs.setLength(decimals);
        sb = new StringBuffer(lhs.toString()+"."+rhs.toString());
      }
      if (sb.length() > length) {
        sb.setLength(length);
        for (int i=0; i<length; i++) sb.setCharAt(i, '*');
      }
      if (sb.length() < length) {
        StringBuffer spc = new StringBuffer(length-sb.length());
        spc.setLength(length-sb.length());
        for (int i=0; i<spc.length(); i++) spc.setCharAt(i, ' ');
        sb.insert(0, spc);
      }
      return sb.toString();
    }

  /**
   * padNumber(7, 2, true) gives "07"; a number too wide for size becomes all '*', or all blanks
   * when zero is false.
   */
  static String padNumber(int number, int size, boolean zero) {
    StringBuffer sn = new StringBuffer(size);
    sn.append(number);
    if (sn.length() > size) {
      sn.setLength(size);
      for (int i=0; i<size; i++) sn.setCharAt(i, zero ? '*':' ');
    }
    if (sn.length() == size) return sn.toString();
    while (sn.length() < size) sn.insert(0, zero ? '0':' ');
    return sn.toString();
  }

  /**
   * Stops early at a non-digit or the buffer's end and returns the digits read so far, or 0 if
   * none.
   */
  static int getInteger(StringBuffer sb, int offset, int length) {
    int value = 0;
    char c;
    while (length-- > 0) {
      if (offset >= sb.length()) break;
      c = sb.charAt(offset++);
      if (c < '0' || c > '9') break;
      value = value * 10 + c - '0';
    }
    return value;
  }

  /**
   * Maps a signed byte to 0 to 255; the wider overloads put the first byte lowest, so 0x10 and
   * 0x01 give 16 + 256 = 272.
   */
  public static int unsigned(byte b) {
    int x = b;
    if (x < 0) x += 256;
    return x;
  }

  public static int unsigned(byte b1, byte b2) {
    return unsigned(b1) + (unsigned(b2) << 8);
  }

  public static int unsigned(byte b1, byte b2, byte b3, byte b4) {
    return unsigned(b1) + (unsigned(b2) << 8) + (unsigned(b3) << 16) + (unsigned(b4) << 24);
  }

  /** Name of the field. */
  private String m_name = null;
  /** Type id of the field, e.g. 'C' for string. */
  private byte m_type = 0;
  /** Length of the data, in bytes. */
  private int m_length = 0;
  /** Offset of the field in record in bytes. */
  private int m_offset = 0;
  /** Count of decimals for numeric data. */
  private int m_decimals = 0;
  /** Storage of the field data. */
  private StringBuffer m_value = null;

}
