package com.pelvinix.converter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Implementations are built by ConverterFactory through reflection. The TO_XML or FROM_XML flag is
 * the first constructor argument.
 */
public interface Converter {

    // These are convert options: to or from XML
    public static final boolean TO_XML = true;
    /**
     * Passed as the boolean first argument of the implementation constructor, so true means
     * conversion to XML and false means from XML.
     */
    public static final boolean FROM_XML = false;


/************************************************************************
 *   Methods to convert to XML 					        *
 ***********************************************************************/

    /** Convert from the converter source to generated XML;
     ** the converter source should have been set previously
     ** by calling newConvertToXML()
     *
     * @param source an XML Source representing the conversion
     *        source.
     * @param result the output XML the conversion should
     *        write to;  it may not be null
     * @return a Conversion object that may be used to track the
     *        progress of the conversion and to cancel it; if the
     *        conversion died for some reason a ConverterException
     *        may be thrown
     * @see com.pelvinix.converter.ConverterFactory#newConvertToXML
     */
    public Conversion convert(Source source, Result result)
        throws ConverterException;

    /** Convert from the converter source to generated XML;
     * the converter source should have been set previously
     * by calling newConvertToXML()
     *
     * @param source an XML Source representing the conversion
     *        source.
     * @param result the output XML the conversion should
     *        write to;  it may not be null
     * @param listener the error handler for the parse
     * @return a Conversion object that may be used to track the
     *         progress of the conversion and to cancel it; if the
     *         conversion died for some reason a ConverterException
     *         may be thrown
     * @see com.pelvinix.converter.ConverterFactory#newConvertToXML
     */
    public Conversion convert(Source source, Result result,
        ErrorListener listener) throws ConverterException;


/************************************************************************
 *   Configuration to help tune conversions   			        *
 ***********************************************************************/

    /** Returns the configuration of this converter **/
    public Configuration getConfiguration();
}
