/*
 * Returns the field text after trimming delimiters and padding, normalizing spaces when m_white is
 * set.
 */
package com.pelvinix.adapter.flat.field;

public class FString extends Field
{
  public String convert( char[] tdata, int tstart, int tend )
  {
    tend = trimDelim( tdata, tstart, tend );
    tend = trimPadding( tdata, tstart, tend );
    if (m_white)
      tend = normalizeSpace( tdata, tstart, tend );
    return String.copyValueOf( tdata, tstart, tend - tstart );
  }
}
