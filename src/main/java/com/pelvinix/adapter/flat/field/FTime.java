/*
 * Turns a time of day in a char range into HHMMSS text, adding a dot and fraction digits when a
 * nonzero fraction was read. convert strips delimiters and padding, decode parses the range into a
 * Unit whose values hold hours, minutes, seconds, fraction digit count and fraction value, and
 * format renders those five numbers. decode and pullDigits move the Unit's start as they consume
 * characters.
 */
package com.pelvinix.adapter.flat.field;

import com.pelvinix.adapter.flat.Chars;

public class FTime extends Field
{
  public String convert(char[] data, int start, int end)
  {
    end = trimDelim(data, start, end);
    end = trimPadding(data, start, end);
    Unit unit = new Unit(start, end);
    // With wrap true, out-of-range parts reject the input, so a time that cannot be parsed yields
    // an empty string.
    if (!decode(data, m_timeSep, true, unit)) return "";
    return format(unit, false);
  }

  public static boolean decode(char[] data, char[] timeSep, boolean wrap,
    Unit unit)
  {
    int hh = 0, mm = 0, ss = 0;
    int msl = 0, msv = 0;

    Unit subunit = new Unit(unit.start, unit.end);
    int begin = unit.start;
    if (unit.end - unit.start < 1) return false;

    // A leading N means noon and a leading M means midnight, whatever follows.
    if (data[unit.start] == 'N' || data[unit.start] == 'n')
    {
      unit.values = new int[] {12, 0, 0, 0, 0};
      return true;
    }

    if (data[unit.start] == 'M' || data[unit.start] == 'm')
    {
      unit.values = new int[] {0, 0, 0, 0, 0};
      return true;
    }

    // Search for the hours minutes separator
    char timesephint = 0;
    boolean bColon = false;
    for (int i = unit.start; i < unit.end && timesephint == 0; i++)
    {
      if (Chars.isCharIn(timeSep, data[i])) timesephint = data[i];
      if (data[i] == ':') bColon = true;
    }
    if (timesephint == 0 && bColon) timesephint = ':';
    // Without a separator the digits are fixed-width, so 123045 gives 12:30:45, and a following
    // '.' or ',' is skipped.
    if (timesephint == 0 && unit.end - unit.start >= 4)
    {
      subunit.start = unit.start;
      hh = FTime.pullDigits(data, subunit, 2);

      subunit.start = unit.start + 2;
      mm = FTime.pullDigits(data, subunit, 2);

      if (unit.end - unit.start >= 6)
      {
        subunit.start = unit.start + 4;
        ss = FTime.pullDigits(data, subunit, 2);
      }

      unit.start = subunit.start;
      if (unit.start < unit.end && (data[unit.start] == '.' || data[unit.start] == ',')) unit.start++;
    }
    else if (timesephint > 0 && unit.end - unit.start >= 5)
    {
      int len;

      subunit.start = unit.start;
      len = unit.end - unit.start;
      // Each call stops at a non-digit but consumes it, so 12:30:45.250 yields 12, 30 and 45 and
      // leaves start after the dot.
      hh = FTime.pullDigits(data, subunit, len);
      mm = FTime.pullDigits(data, subunit, len);
      ss = FTime.pullDigits(data, subunit, len);

      unit.start = subunit.start;
    }
    else return false;

    // find the MiliSecond portion of the time
    if (unit.start > begin && unit.start < unit.end &&
      (data[unit.start - 1] == '.' || data[unit.start - 1] == ','))
    {
      while (unit.start < unit.end && data[unit.start] >= '0'
        && data[unit.start] <= '9')
      {
        // Digits 250 give msv 250 and msl 3; the count keeps leading zeros for format.
        msv = msv * 10 + data[unit.start++] - '0';
        msl++;
      }
    }

    // find the AM/PM indicator
    boolean am = false, pm = false;
    if (unit.end - begin > 5)
    {
      // Only the last two characters are checked, so 2:30 PM ends as hour 14.
      if (normalizeChar(data[unit.end - 1]) == 'M')
      {
        switch (normalizeChar(data[unit.end - 2]))
        {
        case 'A':
          am = true;
          break;
        case 'P':
          pm = true;
          break;
        }
      }
    }

    // now do the normalizing of the times
    if (wrap && (hh > 24 || mm > 59 || ss > 59)) return false;
    if (wrap && hh == 24 && (mm != 0 || ss != 0)) return false;
    // With wrap false, overflow carries upward, so 75 seconds become 15 seconds plus one minute.
    if (ss > 59)
    {
      int n = ss;
      ss = ss % 60;
      mm += (n - ss) / 60;
    }
    if (mm > 59)
    {
      int n = mm;
      mm = mm % 60;
      hh += (n - mm) / 60;
    }
    hh = hh % 24;

    if (hh == 12 && am) hh -= 12;
    if (hh < 12 && pm) hh += 12;

    unit.values = new int[] {hh, mm, ss, msl, msv};
    return true;
  }

  static String format(Unit unit, boolean colons)
  {
    return format(unit.values[0], unit.values[1],
      unit.values[2], unit.values[3], unit.values[4],
      colons);
  }

  static String format(int hour, int minute, int second,
    int msl, int msv, boolean colons)
  {
    StringBuffer ms = new StringBuffer(msl);
    // msv is left-padded to msl digits, so msl 3 and msv 5 give 005; a zero fraction is dropped.
    if (msv != 0)
    {
      ms.append(msv);
      while (ms.length() < msl) ms.insert(0, '0');
    }

    StringBuffer sb = new StringBuffer((colons ? 8 : 6) + msl);
    // The hour's tens digit comes from comparisons, so hours 0 to 29 print as two digits;
    // format(14,5,9,3,250,true) gives 14:05:09.250.
    sb.append(hour < 10 ? '0' : (hour < 20 ? '1' : '2'));
    sb.append((char)(((hour % 10) + '0')));
    int m1, m2, s1, s2;
    m1 = minute % 10;
    m2 = (minute - m1) / 10;
    s1 = second % 10;
    s2 = (second - s1) / 10;
    if (colons) sb.append(':');
    sb.append((char)(m2 + '0'));
    sb.append((char)(m1 + '0'));
    if (colons) sb.append(':');
    sb.append((char)(s2 + '0'));
    sb.append((char)(s1 + '0'));
    if (ms.length() > 0)
    {
      sb.append('.');
      sb.append(ms);
    }
    return sb.toString();
  }

  /**
   * Reads at most `most` characters; a non-digit stops the read but is still consumed, and a range
   * starting with one yields 0.
   */
  private static int pullDigits(char[] data,
    Unit unit, int most)
  {
    int value = 0;
    while (unit.start < unit.end && most-- > 0)
    {
      char c = data[unit.start++];
      if (c < '0' || c > '9') break;
      value = value * 10 + c - '0';
    }
    return value;
  }
}
