package com.pelvinix.adapter.dif;

import java.io.Serializable;

/**
* Internal implementation class.
* This simply holds the current cell information for convenience.
*/

public class DIF_CELL implements Serializable
{
  /**
   * Collects text over several characters() calls; fmt is set only for SDI.
   */
  public StringBuffer       sb = new StringBuffer();
  public String             fmt = null;
}
