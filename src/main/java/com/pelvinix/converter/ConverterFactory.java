package com.pelvinix.converter;

import com.obdelor.stylus.io.StylusFileFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.xml.transform.stream.StreamSource;

/**
 * Each factory owns one Configuration. Every converter it creates gets a getCopy() snapshot, so
 * later changes to the factory's settings do not reach converters already created.
 */
public class ConverterFactory {


    // Where we keep the user preferences.
    private Configuration m_configuration;

    private ConverterFactory(){
	m_configuration = new Configuration();
    }

    public static ConverterFactory newInstance() {
        return new ConverterFactory();
    }

    /** Create a Converter to handle a conversion to XML
     * from a URI of the conversion source (rules, etc.).
     *
     * @param conversion URI of the conversion source - usually a
     *        mapping document such as XSLT stylesheet or a converter script
     * @return a Converter object used to call convert(); it may
     *        not be null
     */
    public Converter newConvertToXML(String conversion)
        throws ConverterException {

	// The implementation class is looked up by name through the adapter class loader on every
	// call. It needs a public (boolean, String, Configuration) constructor.
	Constructor constructor = getConstructor(
		new Class[] { boolean.class, String.class, Configuration.class }
	);
	try {
	    return (Converter)
		constructor.newInstance(new Object [] {
		    new Boolean(Converter.TO_XML),
		    conversion,
		    getConfiguration().getCopy()
		});
        } catch (Exception e) {
            throw repackageException(e);
        }
    }

    /** Create a Converter to handle a conversion to XML
     * from a StreamSource of the conversion source (rules, etc.).
     *
     * @param conversion StreamSource of the conversion source - usually a
     *        mapping document such as XSLT stylesheet or a converter script
     * @return a Converter object used to call convert(); it may
     *        not be null
     */
    public Converter newConvertToXML(StreamSource conversion)
      throws ConverterException {

	// Needs a public (boolean, StreamSource, Configuration) constructor on the implementation.
	Constructor constructor = getConstructor(
		new Class[] { boolean.class, StreamSource.class, Configuration.class }
	);

	try {
	    return (Converter)constructor.newInstance(
		new Object [] {
		    new Boolean(Converter.TO_XML),
		    conversion,
		    getConfiguration().getCopy()
		});
        } catch (Exception e) {
            throw repackageException(e);
        }
    }


    /** Create a Converter to handle a conversion from XML
     * to a different format; the URI is used to read the
     * XML data, and the source for the generator(s).
     *
     * @param conversion URI of the conversion source - usually a
     *        mapping document such as XSLT stylesheet or a converter script
     * @return a Converter object used to call convert(); it may
     *        not be null
     */
    public Converter newConvertFromXML(String conversion)
      throws ConverterException {

	// Same constructor as the to-XML URI form; only the boolean argument differs.
	Constructor constructor = getConstructor(
		new Class[] { boolean.class, String.class, Configuration.class }
	);
	try {
	    return (Converter)constructor.newInstance(
		new Object [] {
		    new Boolean(Converter.FROM_XML),
		    conversion,
		    getConfiguration().getCopy()
		});
        } catch (Exception e) {
            throw repackageException(e);
        }

    }

    /**
     * Reflection wraps anything the constructor throws in InvocationTargetException. Unwrapping
     * lets a ConverterException from the implementation reach the caller unchanged; anything else
     * is wrapped with its cause kept.
     */
    private ConverterException repackageException(Throwable t) {
        // If we are catching an InvocationTargetException, get its
        // cause instead.
        if (t instanceof InvocationTargetException &&
	    t.getCause() != null) t=t.getCause();

        if (t instanceof ConverterException)
            return (ConverterException)t;

        return new ConverterException("Unable to create the Converter " +
                                      "object.",t);
    }



    /********************************************************
     **   Private Methods                                  **
     ********************************************************/

    /**  NOTE: This method should be called only when a
     *   converter is being created.
     *
     */
    private Constructor getConstructor(Class [] argTypes){
	// Called outside the callers' try blocks, so lookup failures escape as unchecked
	// RuntimeException rather than ConverterException.
	Constructor constructor = null;
	try {
	    ClassLoader adapterLoader = StylusFileFactory.getAdapterClassLoader();
	    Class converterClass = Class.forName("com.pelvinix.converter.ConverterImpl",
						 true,
						 adapterLoader);
	    constructor = converterClass.getConstructor(argTypes);
	}
	catch(ClassNotFoundException nle){
	    throw new RuntimeException("Unable to load the Converter class.  " +
		"AdapterFileSystem.jar may be missing.", nle);
	}
	catch(Exception e){
	    throw new RuntimeException("Unable to create the Converter " +
		"object.", e);
	}
	return constructor;
    }




    /**
     * @return an object representing global configuration settings
     */
    public Configuration getConfiguration() {
        // Returns the live instance, not a copy. Changes made to it apply to converters created
        // afterwards.
        return m_configuration;
    }


}
