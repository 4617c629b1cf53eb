/*
 * Reads four bytes as a 32-bit integer in the configured byte order and passes its decimal text
 * with m_scale to rescaleNumber.
 */
package com.pelvinix.adapter.flat.field;

public class FInteger extends Field
{
  public String convert( char[] tdata, int tstart, int tend )
  {
    if (tend - tstart < 4)
      return "";
    long hi = 0x80000000L;
    long t;
    long b1, b2, b3, b4;
    if (m_endian)
    {
      b1 = tdata[tstart] & 0xFF;
      b2 = tdata[tstart+1] & 0xFF;
      b3 = tdata[tstart+2] & 0xFF;
      b4 = tdata[tstart+3] & 0xFF;
    }
    else
    {
      b1 = tdata[tstart+3] & 0xFF;
      b2 = tdata[tstart+2] & 0xFF;
      b3 = tdata[tstart+1] & 0xFF;
      b4 = tdata[tstart] & 0xFF;
    }
    t = b1 << 24 | b2 << 16 | b3 << 8 | b4;
    // For signed fields values of 2^31 or more wrap, so bytes FF FF FF FF give -1.
    if (m_signed && t >= hi)
      t -= (hi + hi);

    String t1 = new String(); 
	t1+=t;
    return rescaleNumber( t1, m_scale );
  }
}
