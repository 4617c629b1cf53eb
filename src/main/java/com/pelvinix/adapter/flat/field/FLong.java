package com.pelvinix.adapter.flat.field;

public class FLong extends Field
{
  @Override
  public String convert( char[] tdata, int tstart, int tend )
  {
    if (tend - tstart < 8)
      return "";
    long b1, b2, b3, b4, b5, b6, b7, b8;
    if (m_endian)
    {
      b1 = tdata[tstart] & 0xFF;
      b2 = tdata[tstart+1] & 0xFF;
      b3 = tdata[tstart+2] & 0xFF;
      b4 = tdata[tstart+3] & 0xFF;
      b5 = tdata[tstart+4] & 0xFF;
      b6 = tdata[tstart+5] & 0xFF;
      b7 = tdata[tstart+6] & 0xFF;
      b8 = tdata[tstart+7] & 0xFF;
    }
    else
    {
      b1 = tdata[tstart+7] & 0xFF;
      b2 = tdata[tstart+6] & 0xFF;
      b3 = tdata[tstart+5] & 0xFF;
      b4 = tdata[tstart+4] & 0xFF;
      b5 = tdata[tstart+3] & 0xFF;
      b6 = tdata[tstart+2] & 0xFF;
      b7 = tdata[tstart+1] & 0xFF;
      b8 = tdata[tstart] & 0xFF;
    }
    // An unsigned value with its top bit set would print as negative. Instead it is shifted right
    // one bit, printed, then doubled in decimal with the dropped low bit as the carry. For
    // example, all-ones bytes give 9223372036854775807, which doubles plus one to
    // 18446744073709551615.
    boolean fudge = !m_signed && b1 >= 0x80;
    long t;
    if (fudge)
      // since Java only defines signed longs, the only way to use the full
      // precision of an unsigned long is via some fudging to gaurd sign
      t = b1 << 55 | b2 << 47 | b3 << 39 | b4 << 31 | b5 << 23 | b6 << 15 | b7 << 7 | b8 >> 1;
    else
      t = b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 | b5 << 24 | b6 << 16 | b7 << 8 | b8;
    String t1 = Long.toString( t );

    if (fudge)
    { 
      // this multiplies by two because of the fudging above
      StringBuffer sb = new StringBuffer("0"+t1);
      boolean carry = (b8 % 2 == 1);

      for (int pos = sb.length() - 1; pos >= 0; pos--)
      {
        int c = sb.charAt( pos ) - '0';
        c *= 2;
        c += carry ? 1 : 0;
        carry = c > 9;
        sb.setCharAt( pos, (char )(c % 10 + '0') );
      }
      t1 = sb.toString();
    }

    return rescaleNumber( t1, m_scale );
  }
}
