package com.pelvinix.adapter.dif;

/**
 * Reuses DIF's reader and writer; getSDI() returning true allows data types -5 to -2 and format
 * entries.
 */
public class SDI extends DIF
{

/**
* Return the URL string used to name this adapter
*/
public String getUrlName()
{
  return "SDI";
}

/**
* Return a short description of this filter.
*/
public String getDescription()
{
  return "Super Data Interchange Format";
}

/**
* Return a comma-separated list of the file extensions
* used by this file format.
*/
public String getExtensions()
{
  return "sdi";
}

/**
* Return true as this adapter handles SDI documents.
*/
protected boolean getSDI() {
  return true;
}

}
