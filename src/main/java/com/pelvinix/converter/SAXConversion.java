package com.pelvinix.converter;

/******************************************************************
 **                                                              **
 **  SAXConversion                                               **
 **                                                              **
 **  -- SAXConversion is a Conversion that also implements       **
 **     org.xml.sax.ContentHandler and                           **
 **     org.xml.sax.ext.LexicalHandler and thus can receive SAX  **
 **     events                                                   **
 **  -- these conversions may be used to create documents when   **
 **     the input comes from another source than XML - via SAX   **
 **                                                              **
 ******************************************************************/

public interface SAXConversion
      extends Conversion, org.xml.sax.ContentHandler, org.xml.sax.ext.LexicalHandler {

}
