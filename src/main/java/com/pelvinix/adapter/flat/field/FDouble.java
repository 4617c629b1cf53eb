/*
 * Reads eight chars as the bytes of an IEEE 754 double in either byte order and passes its decimal
 * text and an adjusted scale to rescaleNumber.
 */
package com.pelvinix.adapter.flat.field;

public class FDouble extends Field
{
  public String convert( char[] tdata, int tstart, int tend )
  {
    if (tend - tstart < 8)
      return "";
    long b1, b2, b3, b4, b5, b6, b7, b8;
    // With m_endian set the first byte is the most significant.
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
    long t = b1 << 56 | b2 << 48 | b3 << 40 | b4 << 32 | b5 << 24 | b6 << 16 | b7 << 8 | b8;
    double dd = Double.longBitsToDouble( t );
    String t1 = Double.toString( dd );
    int pos = t1.indexOf( 'E' );
    int scale = m_scale;
    // Double.toString uses exponent form such as 1.5E10 for large or small values; the exponent
    // moves into the scale so only the mantissa text remains.
    if (pos != -1)
    {
      scale += Integer.parseInt( t1.substring( pos+1 ) );
      t1 = t1.substring( 0, pos );
    }
    return rescaleNumber( t1, scale );
  }
}
