/*
 * Holds the tuning settings for a converter: a buffer-size limit, three integer policy codes,
 * debugging flags and a string property map that is created on first use. Every public accessor is
 * synchronized on the instance, so one object can be shared between threads. The policy setters
 * accept only their listed codes and throw IllegalArgumentException for anything else.
 * getValuesFromSystemProperties overlays values read from JVM system properties and records
 * whether any were found, so refreshValuesFromSystemProperties rereads them only in that case.
 * getCopy makes a separate snapshot with its own property map.
 */
package com.pelvinix.converter;

import java.util.HashMap;

public class  Configuration {

    /********************************************************
     **   Public Constants Definitions                     **
     ********************************************************/

    public static final int UNLIMITED_BUFFER = -1;  // max_buffer_size

    // used for setBufferOverflowPolicy(), setTempFilePolicy() and
    // setThreadPolicy()
    public static final int ABORT            = 1;

    // used for setBufferOverflowPolicy()
    public static final int USE_TEMP_FILE    = 3;

    // used for setTempFilePolicy()
    public static final int USE_MEMORY       = 4;

    // used for setThreadPolicy()
    public static final int TRY_THREAD       = 5;
    public static final int NO_THREADS       = 6;


    /********************************************************
     **   Private Constants Definitions                    **
     ********************************************************/

    private static final int DEFAULT_MAX_BUFFER = 1000000;  // bytes
    /**
     * The defaults are USE_TEMP_FILE for buffer overflow, ABORT for temp files and NO_THREADS for
     * threading; only the constructor reads them.
     */
    private static final int DEFAULT_BUFFER_OVERFLOW_POLICY =
                                                       USE_TEMP_FILE;
    private static final int DEFAULT_TEMP_FILE_POLICY     = ABORT;
    private static final int DEFAULT_THREAD_POLICY        = NO_THREADS;


    /********************************************************
     **   Private Data                                     **
     ********************************************************/

    private int  m_maxBufferSize      ;     // bytes
    /**
     * These hold one of the public codes. The setters reject any other value, while the
     * constructor assigns the defaults directly.
     */
    private int  m_bufferOverflowPolicy;
    private int  m_tempFilePolicy      ;
    private int  m_threadPolicy        ;

    /**
     * Stays null until setProperty is first called; getProperty and getCopy both handle the null
     * case.
     */
    private HashMap m_properties ;       // one-level map of properties

    /**
     * Becomes true once any recognised system property is found. It gates
     * refreshValuesFromSystemProperties and is carried over by getCopy.
     */
    private boolean m_isBeingDebugged = false;

    // The simulated failure has no public setter; it is only
    // switched on through the system properties.
    private boolean m_simulateTempFileFailure;


    /********************************************************
     **   Constructor                                      **
     ********************************************************/

    public Configuration() {
      m_maxBufferSize       = DEFAULT_MAX_BUFFER;
      m_bufferOverflowPolicy= DEFAULT_BUFFER_OVERFLOW_POLICY;
      m_tempFilePolicy      = DEFAULT_TEMP_FILE_POLICY;
      m_threadPolicy        = DEFAULT_THREAD_POLICY;
      m_simulateTempFileFailure = false;
      m_properties = null;
    }

    //---------------------------------------------------------
    // To be used when creating a new converter.
    // It creates a new instance and forces a copy of all the
    // values.
    //---------------------------------------------------------
    public synchronized Configuration getCopy(){
	// The copy starts from the defaults and then takes each field in turn, all under this
	// instance's lock, so the snapshot is consistent.
	Configuration newOne = new Configuration();
	newOne.m_maxBufferSize = m_maxBufferSize;
	newOne.m_bufferOverflowPolicy = m_bufferOverflowPolicy;
	newOne.m_tempFilePolicy = m_tempFilePolicy;
	newOne.m_threadPolicy = m_threadPolicy;
	newOne.m_isBeingDebugged = m_isBeingDebugged;
	newOne.m_simulateTempFileFailure = m_simulateTempFileFailure;

	// A new HashMap means later setProperty calls on either object don't reach the other; the key
	// and value Strings themselves are shared.
	if (m_properties  == null)
	    newOne.m_properties = null;
	else
	    newOne.m_properties = new HashMap(m_properties);

	return newOne;
    }


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/

    /**********************************************
     **  -- Standard accessor methods
     **********************************************/

    //--------------------------------------------------------
    public synchronized void setMaxBufferSize(int maxBufferSize) {
        // No need to sanity check value.  Negative values indicate
        // unlimited buffer
        m_maxBufferSize = maxBufferSize;
    }

    /**
     * Returns the raw value, so a negative result means no limit, as exceedsBufferLimit treats it.
     */
    public synchronized int getMaxBufferSize() {
        return m_maxBufferSize;
    }

    //--------------------------------------------------------
    private static final String INVALID_BUFFER_OVERFLOW_POLICY =
       "Invalid value passed to setBufferOverflowPolicy.  " +
       "It must be one of ABORT, FLOW_CONTROL or USE_TEMP_FILE";

    public synchronized void setBufferOverflowPolicy(
                                             int bufferOverflowPolicy) {
        // Only ABORT and USE_TEMP_FILE get through. The field is assigned after the switch, so a
        // rejected value leaves the old policy in place.
        switch (bufferOverflowPolicy) {

        case Configuration.ABORT:
            break;

        case Configuration.USE_TEMP_FILE:
            break;

        default:
            throw new IllegalArgumentException(
                                     INVALID_BUFFER_OVERFLOW_POLICY);
        }
	m_bufferOverflowPolicy = bufferOverflowPolicy;
    }

    public synchronized int getBufferOverflowPolicy() {
        return m_bufferOverflowPolicy;
    }

    //--------------------------------------------------------
    private static final String INVALID_TEMP_FILE_POLICY =
       "Invalid value passed to setTempFilePolicy.  " +
       "It must be one of ABORT, FLOW_CONTROL or USE_MEMORY";

    /**
     * Accepts ABORT or USE_MEMORY; any other code throws before the field changes.
     */
    public synchronized void setTempFilePolicy(int tempFilePolicy) {
        switch (tempFilePolicy) {

        case Configuration.ABORT:
            m_tempFilePolicy = Configuration.ABORT;
            break;

        case Configuration.USE_MEMORY:
            m_tempFilePolicy = Configuration.USE_MEMORY;
            break;

        default:
            throw new IllegalArgumentException(
                                     INVALID_TEMP_FILE_POLICY);
        }
	m_tempFilePolicy = tempFilePolicy;
    }

    //--------------------------------------------------------
    public synchronized int getTempFilePolicy() {
        return m_tempFilePolicy;
    }

    //--------------------------------------------------------
    public synchronized void setProperty(String property,
                                         String value) {
	// The map is created on the first write only, so a configuration with no properties keeps a
	// null map and its copies do too.
	if(m_properties == null)
	    m_properties = new HashMap();

	m_properties.put(property,value);
    }


    //--------------------------------------------------------
    public synchronized String getProperty(String property,
                                    String defaultValue) {

	// A missing map or a missing key both return defaultValue, and so does a key that was stored
	// with a null value.
	if (m_properties == null)
	    return defaultValue;

	String result = (String) m_properties.get(property);

	if (result == null)
	    return defaultValue;
	else
	    return result;
    }


    /**********************************************
     **  -- Special case methods
     **********************************************/

    //--------------------------------------------------------
    private static final String INVALID_THREAD_POLICY =
       "Invalid value passed to setThreadPolicy.  " +
       "It must be one of ABORT, TRY_THREAD or NO_THREADS";

    /**
     * Accepts ABORT, TRY_THREAD or NO_THREADS; any other code throws and leaves the current policy
     * unchanged.
     */
    public synchronized void setThreadPolicy(int threadPolicy) {

        switch (threadPolicy) {

        case Configuration.ABORT:
            m_threadPolicy = Configuration.ABORT;
            break;

        case Configuration.TRY_THREAD:
            m_threadPolicy = Configuration.TRY_THREAD;
            break;

        case Configuration.NO_THREADS:
            m_threadPolicy = Configuration.NO_THREADS;
            break;

        default:
            throw new IllegalArgumentException(
                                           INVALID_THREAD_POLICY);
        }
	m_threadPolicy = threadPolicy;
    }

    public synchronized int getThreadPolicy() {
        return m_threadPolicy;
    }

    //--------------------------------------------------------
    public synchronized boolean exceedsBufferLimit(int request) {
        // Any negative maximum, such as UNLIMITED_BUFFER, means no request exceeds the limit.
        if (this.getMaxBufferSize() < 0) {    // unlimited buffer

            return false;
        }
        else {
            // The test is strictly greater: with the default of 1000000, a request of 1000000 fits
            // and 1000001 exceeds.
            if (request > this.getMaxBufferSize()) {

                return true;
            }
            else {

                return false;
            }
        }
    }

    //--------------------------------------------------------
    // This internal get method is for debugging use.
    public synchronized boolean getSimulateTempFileFailure(){
	return m_simulateTempFileFailure;
    }

    //--------------------------------------------------------
    // Picks up values from the System properties list and
    // sets the appropriate internal variable values.  These
    // should be the properties that can be user changed.
    public synchronized
	void getValuesFromSystemProperties(String propertyPrefix){

	// Each setting passes its current value as the default, so an absent or unparsable property
	// leaves it unchanged. With prefix "conv" the key read is "conv.setMaxBufferSize".
	setMaxBufferSize(getIntProperty(propertyPrefix,
					"setMaxBufferSize",
					getMaxBufferSize()));
	// A number that parses but is not a valid policy code reaches the setter and throws
	// IllegalArgumentException, after the settings above have already been applied.
	setBufferOverflowPolicy(getIntProperty(propertyPrefix,
					       "setBufferOverflowPolicy",
					       getBufferOverflowPolicy()));
	setTempFilePolicy(getIntProperty(propertyPrefix,
					 "setTempFilePolicy",
					 getTempFilePolicy()));
	setThreadPolicy(getIntProperty(propertyPrefix,
				       "setThreadPolicy",
				       getThreadPolicy()));

      	// Get the debugging values.
	if(System.getProperty(propertyPrefix + ".simulateTempFileFailure")
	   != null){

	    // Only the presence of the property counts, not its value, and nothing in this method sets
	    // these flags back to false.
	    m_isBeingDebugged = true;
	    m_simulateTempFileFailure = true;

	}
    }



    // Re-reads the values from the system properties, but only
    // if any of them was set there before.
    public synchronized  void
	refreshValuesFromSystemProperties(String propertyPrefix){

	// Skips the reread unless an earlier read found a property, as recorded by getIntProperty or
	// the simulate branch.
	if(m_isBeingDebugged){
	    getValuesFromSystemProperties(propertyPrefix);
	}

    }


    /**
     * Returns defaultValue when the property is absent or not an integer. For example, "abc" falls
     * back to the default and "-1" gives -1.
     */
    private synchronized int getIntProperty(String prefix,
					    String suffix,
					    int defaultValue){
	String val = System.getProperty(prefix + "." + suffix);
	if (val == null)
	    return defaultValue;

	// This is set as soon as the property exists, even if parsing then fails, so a malformed value
	// still enables later rereads.
	m_isBeingDebugged = true;
	try {
	    return Integer.parseInt(val);
	}
	catch (Exception e){
	    return defaultValue;
	}
    }

}
