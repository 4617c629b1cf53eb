/*
 * Reads two bytes as a 16-bit integer in the configured byte order and passes it to rescaleNumber.
 */
package com.pelvinix.adapter.flat.field;

public class FShort extends Field
{
  public String convert( char[] tdata, int tstart, int tend )
  {
    if (tend - tstart < 2)
      return "";
    int t;
    if (m_endian)
      t =  (tdata[tstart] & 0xFF) * 0x100 + (tdata[tstart+1] & 0xFF);
    else
      t =  (tdata[tstart+1] & 0xFF) * 0x100 + (tdata[tstart] & 0xFF);
    // Signed values wrap at 0x8000, so 0xFFFE gives -2.
    if (m_signed && t > 0x7FFF)
      t -= 0x10000;
    String t1 = new String(); 
	t1+=t;
    return rescaleNumber( t1, m_scale );
  }
}
