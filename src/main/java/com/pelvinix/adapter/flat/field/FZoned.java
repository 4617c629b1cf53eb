package com.pelvinix.adapter.flat.field;

public class FZoned extends Field
{
  public String convert(char[] data, int start, int end)
  {
    if (end - start < 1) return "";
    StringBuffer sb = new StringBuffer(end - start);
    if (end - start > 1) sb.append(new String(data, start, end - start - 1));

    // The last character carries the sign: { and A-I are +0..+9, } and J-R are -0..-9. So "12C" is
    // 123 and "12L" is -123.
    char ch = data[end - 1];
    if (ch == '{') sb.append('0');
    else if (ch == '}')
    {
      sb.insert(0, '-');
      sb.append('0');
    }
    else if (ch >= 'A' && ch <= 'I' ) sb.append((char)(ch - 'A' + '1'));
    else if (ch >= 'J' && ch <= 'R')
    {
      sb.insert(0, '-');
      sb.append((char)(ch - 'J' + '1'));
    }
    else if (ch >= '0' && ch <= '9') sb.append(ch);

    return rescaleNumber(sb.toString(), m_scale);
  }
}
