/*
 * A JAXP StreamResult that also records a character encoding for its output. Each constructor
 * passes its file name, stream or writer straight to StreamResult.
 */
package com.pelvinix.converter;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

/******************************************************************
 **                                                              **
 **  OutputResult                                                **
 **                                                              **
 **  -- OutputResult is a StreamResult that also carries the     **
 **     encoding of its output.                                  **
 **                                                              **
 ******************************************************************/
public class OutputResult extends StreamResult
{

    /**
     * Null until setEncoding is called. This class never applies it to the stream or writer; it
     * only stores it for whoever reads getEncoding.
     */
    private String encoding;

    public OutputResult () {
        super ();
    }

    public OutputResult (OutputStream outputStream) {
        super (outputStream);
    }

    public OutputResult (Writer writer) {
   	super (writer);
    }

    public OutputResult (String systemId) {
	super (systemId);
    }

    public void setEncoding (String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding () {
        return encoding;
    }

}
