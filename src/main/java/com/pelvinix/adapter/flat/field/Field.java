/*
 * Holds a field converter's formatting settings, optional value lookup table and names, and gives
 * subclasses in-place helpers for their convert methods. setProp turns name/value strings into
 * typed settings over the constructor's defaults and keeps unrecognised names in m_props.
 * trimDelim, trimPadding and normalizeSpace rewrite the caller's char array from the range start
 * and return the new end. setRegion must run before trimDelim, trimPadding or an attr property,
 * since they use the region.
 */
package com.pelvinix.adapter.flat.field;

import com.pelvinix.adapter.flat.Chars;
import com.pelvinix.adapter.flat.Flat;
import com.pelvinix.adapter.flat.region.Region;

import java.util.HashMap;

public abstract class Field
{
  protected Region m_region;
  protected Flat m_document;
  protected int m_number;
  protected int m_offset;
  protected boolean m_attr;
  protected String m_fieldName;
  protected String m_partName;
  protected String m_subPartName;
  protected String m_targetType;
  protected HashMap m_props;
  protected boolean m_signed;
  protected int m_scale;
  protected boolean m_endian;
  protected boolean m_clang;
  protected boolean m_money;
  protected boolean m_packed;
  protected int m_base;
  protected String m_arch;
  protected char[] m_thousands;
  protected char[] m_decimal;
  protected char[] m_timeSep;
  protected char[] m_dateSep;
  protected int m_century;
  /**
   * Only the letters C, D, J, M and Y are kept here by setProp.
   */
  protected char[] m_dateOrder;
  protected char[] m_dtSep;
  protected char[] m_lpad;
  protected char[] m_rpad;
  protected boolean m_white;
  /**
   * Stays one of b, o, h or l after setProp, always lowercased.
   */
  protected char m_binary;
  protected char m_omit;
  protected String m_boolTrue;
  protected String m_boolFalse;
  protected String m_boolUnknown;
  /**
   * Maps lowercased input words to y or n from the truein and falsein properties.
   */
  protected HashMap m_boolMap;
  /**
   * Stays null until addKey runs, and lookup then passes keys through unchanged.
   */
  protected HashMap m_lookup;

  public boolean isDateSep(char c)
  {
    return Chars.isCharIn(m_dateSep, c);
  }

  public boolean isTimeSep(char c)
  {
    return Chars.isCharIn(m_timeSep, c);
  }

  public boolean isDecimal(char c)
  {
    return Chars.isCharIn(m_decimal, c);
  }

  public boolean isThousands(char c)
  {
    return Chars.isCharIn(m_thousands, c);
  }

  public Field()
  {
    m_props = new HashMap();
    m_fieldName = "field";
    m_partName = "component";
    m_subPartName = "subcomponent";
    m_targetType = "";
    m_attr = false;
    m_packed = false;
    m_arch = "";
    m_timeSep = ":".toCharArray();
    m_dateSep = "/".toCharArray();
    m_dtSep = "".toCharArray();
    m_boolTrue = "Yes";
    m_boolFalse = "No";
    m_boolUnknown = "?";
    m_boolMap = new HashMap();
    m_lookup = null;
    m_signed = true;
    m_scale = 0;
    m_endian = false;
    m_century = 1950;
    m_dateOrder = "MDY".toCharArray();
    m_clang = true;
    m_money = true;
    m_base = 10;
    m_thousands = ",".toCharArray();
    m_decimal = ".".toCharArray();
    m_lpad = "".toCharArray();
    m_rpad = "".toCharArray();
    m_white = true;
    m_binary = 'b';
  }

  /**
   * Also registers one element with the region.
   */
  public void setRegion(Region region)
  {
    m_region = region;
    m_document = region.getDocument();
    m_region.addElement();
  }

  public abstract String convert(char[] data, int start, int end);

  public void addKey(String key, String value)
  {
    if (m_lookup == null)
    {
      m_lookup = new HashMap(30);
    }
    m_lookup.put(key, value);
  }

  public String lookup(String key)
  {
    if (m_lookup == null)
    {
      return key;
    }
    // A key with no entry, or with a null value, is returned as is.
    String ret = (String)m_lookup.get(key);
    return ret == null ? key : ret;
  }

  public boolean hasEmptyLookup()
  {
    if (m_lookup == null)
    {
      return false;
    }
    String empty = (String)m_lookup.get("");
    if (empty == null || empty.length() == 0)
    {
      return false;
    }
    return true;
  }

  public char getOmit()
  {
    return m_omit;
  }

  public boolean getAttr()
  {
    return m_attr;
  }

  public void setNumber(int number)
  {
    m_number = number;
  }

  public int getNumber()
  {
    return m_number;
  }

  public void setOffset(int offset)
  {
    m_offset = offset;
  }

  public int getOffset()
  {
    return m_offset;
  }

  public void setFieldName(String name)
  {
    // The first loop leaves w as the count of characters left after leading blanks, so the second
    // loop cannot pass them; an all-blank name becomes empty.
    int s = 0, e = name.length(), w;
    for (w = name.length(); w > 0; w--)
    {
      char c = name.charAt(s);
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0)s++;
      else break;
    }
    for ( ; w > 0; w--)
    {
      char c = name.charAt(e - 1);
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0)e--;
      else break;
    }

    m_fieldName = name.substring(s, e);
  }

  public String getFieldName()
  {
    return m_fieldName;
  }

  public void setPartName(String name)
  {
    m_partName = name;
  }

  public String getPartName()
  {
    return m_partName;
  }

  public void setSubPartName(String name)
  {
    m_subPartName = name;
  }

  public String getSubPartName()
  {
    return m_subPartName;
  }

  public void setTargetType(String targetType)
  {
    m_targetType = targetType;
  }

  public String getTargetType()
  {
    return m_targetType;
  }

  /**
   * Each name is matched exactly and only the first matching branch runs; for base, century and
   * scale an empty value restores the default, and a non-numeric one makes Integer.parseInt throw
   * NumberFormatException.
   */
  public void setProp(String name, String value)
  {
    if (name.equals("arch")) m_arch = value;
    else if (name.equals("attr"))
    {
      if (value.length() > 0 &&
        value.toLowerCase().charAt(0) == 'a')
      {
        m_attr = true;
        // Calls into the region, so setRegion must come first.
        m_region.addAttribute();
      }
    }
    else if (name.equals("base"))
    {
      m_base = value.length() == 0 ? 10 : Integer.parseInt(value);
    }
    else if (name.equals("binary"))
    {
      char binary = value.length() == 0 ? ' ' : value.charAt(0);
      switch (binary)
      {
      case 'b':
      case 'o':
      case 'h':
      case 'l':
      case 'B':
      case 'O':
      case 'H':
      case 'L':
        m_binary = Character.toLowerCase(value.charAt(0));
        break;
      }
    }
    else if (name.equals("century"))
    {
      m_century = value.length() == 0 ? 1950 : Integer.parseInt(value);
    }
    else if (name.equals("clang"))
    {
      // For clang and money an empty value means true, while packed, signed, white and endian
      // treat empty as false.
      m_clang = value.length() == 0 || value.toLowerCase().charAt(0) == 'y' ||
        value.toLowerCase().charAt(0) == 't';
    }
    else if (name.equals("date-order"))
    {
      // A value like y-m-d keeps only the known letters and becomes YMD; if none remain the order
      // is unchanged.
      value = value.toUpperCase();
      String s = new String();
      for (int i = 0; i < value.length(); i++)
      {
        if ("CDJMY".indexOf(value.charAt(i)) == -1) continue;
        s += value.charAt(i);
      }
      if (s.length() > 0) m_dateOrder = s.toCharArray();
    }
    else if (name.equals("date-sep"))
    {
      m_dateSep = Chars.string2list(value);
    }
    else if (name.equals("decimal"))
    {
      m_decimal = Chars.string2list(value);
    }
    else if (name.equals("dts"))
    {
      m_dtSep = Chars.string2list(value);
    }
    else if (name.equals("endian"))
    {
      m_endian = value.length() > 0 && value.toLowerCase().charAt(0) == 'b';
    }
    else if (name.equals("falsein") || name.equals("truein"))
    {
      // The value is a semicolon list, so truein Yes;T maps yes and t to y; only an empty last
      // piece is skipped.
      String key = value.toLowerCase();
      value = name.equals("truein") ? "y" : "n";
      while (true)
      {
        int i = key.indexOf(';');
        if (i == -1)
        {
          if (key.length() > 0)
          {
            m_boolMap.put(key, value);
          }
          return;
        }
        m_boolMap.put(key.substring(0, i), value);
        key = key.substring(i + 1);
      }
    }
    else if (name.equals("falseout"))
    {
      m_boolFalse = value;
    }
    else if (name.equals("lpad"))
    {
      m_lpad = Chars.string2list(value);
    }
    else if (name.equals("money"))
    {
      m_money = value.length() == 0 || value.toLowerCase().charAt(0) == 'y' ||
        value.toLowerCase().charAt(0) == 't';
    }
    else if (name.equals("*name"))
    {
      m_fieldName = value;
    }
    else if (name.equals("omit"))
    {
      m_omit = value.length() == 0 ? 'o' : value.toLowerCase().charAt(0);
    }
    else if (name.equals("packed"))
    {
      m_packed = value.length() > 0 &&
        (value.toLowerCase().charAt(0) == 'y' ||
          value.toLowerCase().charAt(0) == 't');
    }
    else if (name.equals("rpad"))
    {
      m_rpad = Chars.string2list(value);
    }
    else if (name.equals("scale"))
    {
      m_scale = value.length() == 0 ? 0 : Integer.parseInt(value);
    }
    else if (name.equals("signed"))
    {
      m_signed = value.length() > 0 &&
        (value.toLowerCase().charAt(0) == 'y' ||
        value.toLowerCase().charAt(0) == 't');
    }
    else if (name.equals("*subName"))
    {
      // The *subName property sets the part name, not the subpart name.
      m_partName = value;
    }
    else if (name.equals("*targetType"))
    {
      m_targetType = value;
    }
    else if (name.equals("thousands"))
    {
      m_thousands = Chars.string2list(value);
    }
    else if (name.equals("time-sep"))
    {
      m_timeSep = Chars.string2list(value);
    }
    else if (name.equals("trueout"))
    {
      m_boolTrue = value;
    }
    else if (name.equals("unknout"))
    {
      m_boolUnknown = value;
    }
    else if (name.equals("white"))
    {
      m_white = value.length() > 0 &&
        (value.toLowerCase().charAt(0) == 'y' ||
        value.toLowerCase().charAt(0) == 't');
    }
    else m_props.put(name, value);
  }

  public static char normalizeChar(char c)
  {
    // Lowercase ASCII letters are uppercased first, then the listed umlaut, cedilla, acute and
    // circumflex letters fold to A, C, E or U; anything else is returned unchanged.
    if (c >= 'a' && c <= 'z') c = (char)(c + 'A' - 'a');
    switch (c)
    {
    case '\u00c4':
    case '\u00e4':
      c = 'A';
      break;
    case '\u00c7':
    case '\u00e7':
      c = 'C';
      break;
    case '\u00c9':
    case '\u00e9':
      c = 'E';
      break;
    case '\u00db':
    case '\u00fb':
      c = 'U';
      break;
    }

    return c;
  }

  public static int normalizeSpace(char[] data, int start, int end)
  {
    if (start == end)return start;
    int in = start, out = start;

    while (in < end && (data[in] == ' ' || data[in] == '\t' ||
      data[in] == '\r' || data[in] == '\n'))in++;

    while (in < end)
    {
      if (data[in] == '\t' || data[in] == '\r' || data[in] == '\n')
      {
        data[out] = ' ';
      }
      else
      {
        data[out] = data[in];
      }

      // A space is kept only after a non-space, collapsing runs; out - 1 is read only after out
      // has passed start, since the first copied character is never a space, and "  a \t b "
      // becomes "a b".
      if (data[out] != ' ' || data[out - 1] != ' ')out++;
      in++;
    }

    while (out > start && data[out - 1] == ' ')out--;
    return out;
  }

  /**
   * Shifts the decimal point scale places right, or left when scale is negative, by padding zeros,
   * removing the point and reinserting it; then leading and trailing zeros and a bare trailing
   * point are dropped.
   */
  public static String rescaleNumber(String number, int scale)
  {
    if (number == null || number.length() == 0) return "0";

    boolean negative = false;
    if (number.charAt(0) == '-' || number.charAt(0) == '+')
    {
      negative = number.charAt(0) == '-';
      number = number.substring(1);
    }

    if (number.indexOf('.') == -1) number = number + '.';

    if (scale != 0)
    {
      int iPad = scale < 0 ? -scale : scale;
      String pPad = new String();
      for (int i = 0; i < iPad; i++) pPad = pPad + '0';
      if (scale < 0) number = pPad + number;
      else number = number + pPad;
      int index = number.indexOf('.');
      number = number.substring(0, index) + number.substring(index + 1);
      index += scale;
      // For 123 with scale -2 the text 00123 gets the point after index 3, giving 001.23, later
      // trimmed to 1.23; with scale 2 it becomes 12300.
      number = number.substring(0, index) + '.' + number.substring(index);
    }

    int left = 0, right = number.length();
    while (left < number.length() && number.charAt(left) == '0') left++;
    while (right > left && number.charAt(right - 1) == '0') right--;
    if (right > left && number.charAt(right - 1) == '.') right--;
    // Leading zeros go even before the point, so 0.5 returns .5, and a value of all zeros ends as
    // 0 with no sign.
    number = number.substring(left, right);

    if (negative && number.length() > 0)number = '-' + number;
    if (number.length() == 0)number = "0";
    return number;
  }

  /**
   * Right padding is stripped first, stopping at a pad character preceded by an escape character,
   * then left padding; the rest is shifted back to the original start and the new end is returned.
   */
  public int trimPadding(char[] data, int start, int end)
  {
    if (start == end) return start;
    int base = start;
    if (m_rpad.length > 0)
    {
      while (start < end && Chars.isCharIn(m_rpad, data[end - 1]))
      {
        if (end > start + 1 && m_region.isEscapeChar(data[end - 2])) break;
        end--;
      }
    }
    if (m_lpad.length > 0)
    {
      while (start < end && Chars.isCharIn(m_lpad, data[start]))start++;
    }

    if (base != start)
    {
      int size = end - start;
      // With lpad 0, 0042 in 0 to 4 has start 2 and size 2, so end becomes 2 and 42 moves to the
      // front.
      end -= start - base;
      while (size-- > 0)data[base++] = data[start++];
    }
    return end;
  }

  public int trimDelim(char[] data, int start, int end)
  {
    // Nothing is changed when the range is shorter than two characters or the region defines no
    // delimiter, escape or toss characters.
    if (end - start < 2 || (m_region.getDelim().length == 0 &&
      m_region.getEscape().length == 0 && m_region.getToss().length == 0))
    {
      return end;
    }

    char quote = 0;
    boolean twice = false;
    int base = start;

    char[] chars = m_region.getToss();
    if (chars.length > 0)
    {
      while (start < end && Chars.isCharIn(chars, data[start]))start++;
      while (start < end && Chars.isCharIn(chars, data[end - 1]) &&
        (end <= start + 1 || !m_region.isEscapeChar(data[end - 2]))) end--;
    }
    if (end - start > 1)
    {
      chars = m_region.getDelim();
      // The delimiter list is read in left/right pairs, an odd last character pairs with itself,
      // and only the first pair enclosing the whole range is removed.
      for (int i = 0; i < chars.length; i += 2)
      {
        char l = chars[i];
        char r = chars[i + (i < chars.length - 1 ? 1 : 0)];
        if (data[start] == l && data[end - 1] == r)
        {
          quote = l;
          // Doubling a quote to escape it applies only when the region allows it and both sides
          // use the same character.
          twice = m_region.getTwice() && l == r;
          start++;
          end--;
          break;
        }
      }
    }

    int out = base;
    chars = m_region.getEscape();
    for (int i = start; i < end; i++)
    {
      char c = data[i];
      // The last character is never treated as an escape or half of a doubled quote; an escape
      // character is dropped and the next one copied as is, and with doubled quotes "a""b" becomes
      // a"b.
      if (i + 1 < end)
      {
        if (twice && c == quote && data[i + 1] == quote)i++;
        else if (Chars.isCharIn(chars, c)) c = data[++i];
      }
      data[out++] = c;
    }

    return out;
  }

  /**
   * Carries a parse cursor from start up to end, plus decoded values, which FTime.decode fills as
   * hours, minutes, seconds, fraction digit count and fraction value.
   */
  static class Unit
  {
    private Unit()
    {
    }
    Unit(int s, int e)
    {
      start = s;
      end = e;
    }
    int start;
    int end;
    int[] values;
  }
}
