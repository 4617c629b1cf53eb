/*
 * Reads four chars as the bytes of a float, built into an int and decoded with
 * Float.intBitsToFloat, then rescaled.
 */
package com.pelvinix.adapter.flat.field;

public class FFloat extends Field
{
  @Override
  public String convert( char[] tdata, int tstart, int tend )
  {
    if (tend - tstart < 4)
      return "";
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
    int t = (int )(b1 << 24 | b2 << 16 | b3 << 8 | b4);
    float ff = Float.intBitsToFloat( t );
    String t1 = Float.toString( ff );
    int pos = t1.indexOf( 'E' );
    int scale = m_scale;
    // An exponent such as E-5 is added to m_scale and cut from the digits.
    if (pos != -1)
    {
      scale += Integer.parseInt( t1.substring( pos+1 ) );
      t1 = t1.substring( 0, pos );
    }
    return rescaleNumber( t1, scale );
  }
}
