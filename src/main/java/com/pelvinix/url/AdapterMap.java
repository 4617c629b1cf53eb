/*
 * Maps each adapter name used as an adapter-url prefix to the fully qualified class that handles
 * it, filled once by a static initializer when the class loads. AdapterUrl reads this table to
 * decide whether a prefix names a known adapter and to look up its class.
 */
package com.pelvinix.url;

import java.util.Properties;

/**
 * Defines the mapping of adapter names to fully qualified
 *   adapter analysis class names.
 */
public class AdapterMap {
  /**
   * Not final and shared by every lookup, so any entry added or replaced here changes what
   * AdapterUrl.IsValidAdapter and getClassFromUrlName report.
   */
  public static Properties s_AdapterMap = new Properties();
  static {
    // Keys match exactly and case-sensitively, so "csv:x" finds no adapter and is resolved as a
    // configuration file url instead.
    s_AdapterMap.put("Base-64", "com.pelvinix.adapter.simple.BaseSixtyFour");
    s_AdapterMap.put("Binary", "com.pelvinix.adapter.simple.Binary");
    // AdapterUrl.getClassNameForConvFile also reads this key for configuration-file urls, so
    // renaming it breaks that path.
    s_AdapterMap.put("ConvertToXML", "com.pelvinix.adapter.flat.Flat");
    s_AdapterMap.put("CSV","com.pelvinix.adapter.simple.CommaSepValue");
    s_AdapterMap.put("dBase_II","com.pelvinix.adapter.dbase.dBase2");
    s_AdapterMap.put("dBase_III","com.pelvinix.adapter.dbase.dBase3");
    s_AdapterMap.put("dBase_III_plus","com.pelvinix.adapter.dbase.dBase3plus");
    s_AdapterMap.put("dBase_IV","com.pelvinix.adapter.dbase.dBase4");
    s_AdapterMap.put("dBase_V","com.pelvinix.adapter.dbase.dBase5");
    s_AdapterMap.put("DIF","com.pelvinix.adapter.dif.DIF");
    s_AdapterMap.put("DotD","com.pelvinix.adapter.simple.ProgressDotD");
    s_AdapterMap.put("EDI","com.pelvinix.adapter.edi.EDI");
    s_AdapterMap.put("HTMLTidy","com.pelvinix.adapter.simple.HTML");
    s_AdapterMap.put("JavaProps","com.pelvinix.adapter.simple.JavaProperties");
    s_AdapterMap.put("JSON","com.pelvinix.adapter.simple.JSON");
    s_AdapterMap.put("Line","com.pelvinix.adapter.simple.Line");
    s_AdapterMap.put("MBox","com.pelvinix.adapter.simple.Mbox");
    s_AdapterMap.put("Pyx","com.pelvinix.adapter.simple.Pyx");
    s_AdapterMap.put("RTF","com.pelvinix.adapter.simple.RTF");
    s_AdapterMap.put("SDI","com.pelvinix.adapter.dif.SDI");
    s_AdapterMap.put("SYLK","com.pelvinix.adapter.simple.Sylk");
    s_AdapterMap.put("TAB","com.pelvinix.adapter.simple.TabSepValue");
    s_AdapterMap.put("WinIni","com.pelvinix.adapter.simple.WindowsIni");
    s_AdapterMap.put("WinWrite","com.pelvinix.adapter.simple.WindowsWrite");    
  };

}
