/*
 * Describes the handle for one conversion, returned by Converter.convert. It extends the SAX
 * ErrorHandler and the JAXP ErrorListener, so the same object can receive parser and transformer
 * errors. Callers poll isFinished or stop the work with cancel.
 */
package com.pelvinix.converter;

/******************************************************************
 **                                                              **
 **  Conversion                                                  **
 **                                                              **
 **  -- Interface to the Conversion classes returned from the    **
 **     convert methods of com.pelvinix.converter.Converter. **
 **                                                              **
 ******************************************************************/

public interface Conversion
      extends org.xml.sax.ErrorHandler, javax.xml.transform.ErrorListener {


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/
    public boolean isFinished();

    public void cancel();

    /**
     * This overload of cancel also takes an exception; the implementing class decides how it is
     * used.
     */
    public void cancel(Exception e);

}
