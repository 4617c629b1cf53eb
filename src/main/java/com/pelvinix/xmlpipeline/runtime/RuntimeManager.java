/*
 * Provides the XML tooling that pipeline steps share: processor names, transformer factories, SAX
 * readers, DOM builders, converters, logging and temporary files. The "XSLT" property is turned by
 * setProperty into an integer processor code. That code indexes parallel static tables of names,
 * factory class names, jar lists and constant names. Factories are created lazily and cached per
 * manager. Each transformer or handler handed out gets the same URI resolver and, unless the
 * caller supplies one, this object as its error listener. Until setProperty("XSLT", ...) succeeds
 * the code stays 0, whose class-name slot is null, so getTransformerFactory() fails with a
 * PipelineException.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.converter.ConverterFactory;
import com.pelvinix.url.StUrl;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * The RuntimeManager for the pipeline system.
 *
 * Supplies the transformer factories, XML readers and document builders
 * for the XSLT processor selected for the pipeline, and handles the
 * pipeline's logging and temporary files.
 **/
public class RuntimeManager implements ErrorListener {

    /**
     * Modes for choosing the Xalan factory class; getXalanTransformerClassName maps both of them
     * to OUR_XALAN_CLASSNAME.
     */
    private static final int USE_BUILTIN_XALAN = 1;
    private static final int USE_OUR_XALAN = 2;
    /**
     * Fixed at compile time, so the default branch in getXalanTransformerClassName cannot be
     * reached; the static trace block prints this mode's name as literal text.
     */
    private static final int s_xalanMode = USE_OUR_XALAN;

    // engine version, checked against the version a pipeline was built with
    private static final String VERSION = "Java Deployer 1.01";

    // Constants to refer to particular processors
    // Also used as indices into arrays for each processor.
    public static final int DDXQ_PROCESSOR = 1;
    /**
     * For this code the factory class name comes from getXalanTransformerClassName, not from
     * s_TransformerFactoryClassName, so that table's slot 2 is never read.
     */
    public static final int XALANJ_PROCESSOR = 2;
    public static final int SAXON6_PROCESSOR = 3;
    /**
     * Saxon 8 is tried first for identity transformers and handlers, and it is the only factory
     * whose version warnings are switched off.
     */
    public static final int SAXON8_PROCESSOR = 4;
    public static final int APACHE_FOP_PROCESSOR = 5;
    public static final int XERCES_PROCESSOR = 6;
    public static final int APACHE_XPATH = 7;
    public static final int CUSTOM_FILE_SYSTEM = 8;
    public static final int SAXONSA_PROCESSOR = 9;
    public static final int JTIDY_PROCESSOR = 10;
    public static final int TOXML_PROCESSOR = 11;
    public static final int FROMXML_PROCESSOR = 12;
    public static final int BUILTIN_PROCESSOR = 13;
    public static final int RENDERX_PROCESSOR = 14;
    public static final int BUILTIN_JAVA_PROCESSOR = 15;

    // values for the <property name="XSLT" value="..."/> attribute
    public static final String DDXQ_PROPERTY_VALUE = "DataDirect XQuery";
    /**
     * getProcessorCode matches these by prefix, so a value such as "Saxon 8.9" still resolves to
     * SAXON8_PROCESSOR.
     */
    public static final String XALANJ_PROPERTY_VALUE = "Xalan-J";
    public static final String SAXON6_PROPERTY_VALUE = "Saxon 6";
    public static final String SAXON8_PROPERTY_VALUE = "Saxon 8";
    public static final String APACHE_FOP_PROPERTY_VALUE = "Apache FOP";
    public static final String XERCES_PROPERTY_VALUE = "Xerces";
    public static final String APACHE_XPATH_PROPERTY_VALUE = "Apache XPath";
    public static final String SAXONSA_PROPERTY_VALUE = "Saxon-SA";
    public static final String JTIDY_PROPERTY_VALUE = "JTidy";
    public static final String TOXML_PROPERTY_VALUE = "Convert To XML";
    public static final String FROMXML_PROPERTY_VALUE = "Convert From XML";
    public static final String BUILTIN_PROPERTY_VALUE = "Stylus Studio";
    public static final String RENDERX_PROPERTY_VALUE = "RenderX XEP";
    public static final String JAVA_BUILTIN_PROPERTY_VALUE = "Builtin Java Transformer";

    // Keyed by operation code (ex. FILTER_OP) to return a process code
    // which is the index into the linear arrays of factories
    private static int[] s_defaultProcessorCode;

    // Keyed by processor code (ex. XALANJ_PROCESSOR) to return the
    // property value naming that processor
    private static String[] s_processorName;

    static {
        // Eighteen entries for op codes 0 to 17; -1 means the operation has no default processor.
        // For example, op code 3 yields RENDERX_PROCESSOR and op codes 1 and 2 yield
        // XALANJ_PROCESSOR.
        s_defaultProcessorCode = new int[] {
            -1, // 0 not used
            XALANJ_PROCESSOR,
            XALANJ_PROCESSOR,
            RENDERX_PROCESSOR,
            -1,
            -1,
            -1,
            BUILTIN_PROCESSOR,
            -1,
            -1,
            JTIDY_PROCESSOR,
            -1,
            BUILTIN_PROCESSOR,
            BUILTIN_PROCESSOR,
            TOXML_PROCESSOR,
            FROMXML_PROCESSOR,
            -1,
            -1
        };

        // Sixteen entries whose indices equal the processor codes. Slots 0 and CUSTOM_FILE_SYSTEM
        // (8) are null, so getProcessorCode can never return those codes.
        s_processorName = new String[] {
            null, // 0 not used
            DDXQ_PROPERTY_VALUE,
            XALANJ_PROPERTY_VALUE,
            SAXON6_PROPERTY_VALUE,
            SAXON8_PROPERTY_VALUE,
            APACHE_FOP_PROPERTY_VALUE,
            XERCES_PROPERTY_VALUE,
            APACHE_XPATH_PROPERTY_VALUE,
            null,
            SAXONSA_PROPERTY_VALUE,
            JTIDY_PROPERTY_VALUE,
            TOXML_PROPERTY_VALUE,
            FROMXML_PROPERTY_VALUE,
            BUILTIN_PROPERTY_VALUE,
            RENDERX_PROPERTY_VALUE,
            JAVA_BUILTIN_PROPERTY_VALUE
        };
    }

    // Keyed by process code (ex. XALANJ_PROCESSOR) to get the name of the
    // transformer factory class.
    private static final String OUR_XALAN_CLASSNAME
    = "org.apache.xalan.processor.TransformerFactoryImpl";
    private static final String SAXON6_CLASSNAME
    = "com.icl.saxon.TransformerFactoryImpl";
    private static final String SAXON8_CLASSNAME   = "net.sf.saxon.TransformerFactoryImpl";

    /**
     * The JDK's internal XSLTC factory, used for BUILTIN_JAVA_PROCESSOR.
     */
    private static final String JAVA_BUILTIN_CLASSNAME = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    private static final String JAVA14_BUILTIN_CLASSNAME = "org.apache.xalan.processor.TransformerFactoryImpl";

    /**
     * Indexed by processor code. Only codes 2, 3, 4 and 15 are non-null, and code 2 is bypassed
     * for Xalan, so every other code fails in getTransformerFactory when Class.forName receives
     * null. The array's length (16) also sizes m_transformerFactoryArray.
     */
    private static String[] s_TransformerFactoryClassName = {
        null,
        null,
        JAVA_BUILTIN_CLASSNAME,

        SAXON6_CLASSNAME,
        SAXON8_CLASSNAME,

        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        JAVA_BUILTIN_CLASSNAME
    };


    /**
     * Computed once at class load with backslashes turned into slashes and a trailing slash added;
     * for example, a bin directory of C:\app\bin becomes "C:/app/bin/".
     */
    private static String BINDIR = StylusFileHelpers.getBinDir().replace('\\','/')+'/';

    // Keyed by processor code (XALANJ_PROCESSOR) to get the jar files
    // needed by that processor
    private static String[][] s_Jars = new String[][] {
        null,
        {
            BINDIR + "lib/datadirect/xqueryp1.jar",
            BINDIR + "xercesImpl.jar",
            BINDIR + "xml-apis.jar"
        },
        {BINDIR + "xercesImpl.jar", BINDIR + "xalan.jar"},
        {BINDIR + "saxon.jar"},
        {BINDIR + "saxon8.jar", BINDIR + "saxon8sa.jar"},
        {
            BINDIR + "Plugins/Fop/fop.jar",
            BINDIR + "Plugins/Fop/avalon-framework-cvs-20020806.jar"
        },
        {BINDIR + "xercesImpl.jar", BINDIR + "xml-apis.jar"},
        {BINDIR + "xalan.jar"},
        {BINDIR + "CustomFileSystem.jar"},
        {
            BINDIR + "saxon8sa.jar",
            BINDIR + "xercesImpl.jar", BINDIR + "xml-apis.jar"
        },
        {BINDIR + "AdapterFileSystem.jar"},
        {BINDIR + "AdapterFileSystem.jar"},
        {BINDIR + "AdapterFileSystem.jar"},
        {},
        {BINDIR + "Plugins/renderx/lib/xep.jar"},
        {}
    };

    // Java source names of the processor constants, keyed by processor code.
    private static String[] s_processorConstants = {
        "dummy",
        "RuntimeManager.DDXQ_PROCESSOR",
        "RuntimeManager.XALANJ_PROCESSOR",
        "RuntimeManager.SAXON6_PROCESSOR",
        "RuntimeManager.SAXON8_PROCESSOR",
        "RuntimeManager.APACHE_FOP_PROCESSOR",
        "RuntimeManager.XERCES_PROCESSOR",
        "RuntimeManager.APACHE_XPATH",
        "RuntimeManager.CUSTOM_FILE_SYSTEM",
        "RuntimeManager.SAXONSA_PROCESSOR",
        "RuntimeManager.JTIDY_PROCESSOR",
        "RuntimeManager.TOXML_PROCESSOR",
        "RuntimeManager.FROMXML_PROCESSOR",
        "RuntimeManager.BUILTIN_PROCESSOR",
        "RuntimeManager.RENDERX_PROCESSOR",
        "RuntimeManager.BUILTIN_JAVA_PROCESSOR"
    };

    /**
     * Return an array of jars needed by this processor.
     **/
    public static String[] getJars(int processor)
    {
        // Returns the shared array itself without a bounds check. Code 0 yields null, codes 13 and
        // 15 yield empty arrays, and codes above 15 throw ArrayIndexOutOfBoundsException.
        return s_Jars[processor];
    }

    /**
     * Map the specified operation code (ex. FILTER_OP) to a processor code
     * (ex. XALANJ_PROCESSOR).
     **/
    public static int getDefaultProcessorCode(int opCode) {
        // Yields -1 for operations with no default; an op code outside 0 to 17 throws
        // ArrayIndexOutOfBoundsException.
        return s_defaultProcessorCode[opCode];
    }

    /**
     * Scans the codes in ascending order and returns the first one whose name is a prefix of the
     * argument. Unknown names throw an unchecked RuntimeException, and a null argument throws
     * NullPointerException at the first startsWith.
     */
    public static int getProcessorCode(String processorString) {
        final String notSupportedMessage = "The processor "+processorString+" is not supported in the pipeline deployer. "
                  + " Please select a different processor in the pipeline scenario.";

        for (int i = 0; i < s_processorName.length; i++) {
            if ((s_processorName[i] != null) && (processorString.startsWith(s_processorName[i]))) {
                return i;
            }
        }

        throw new RuntimeException(notSupportedMessage);
    }

    public static String getProcessorConstant(int processor) {
        return s_processorConstants[processor];
    }

    /**
     * All state is set by field initializers or created lazily by the getters.
     */
    public RuntimeManager() {

    }

    // linear array of transformer factories
    private TransformerFactory[] m_transformerFactoryArray = new TransformerFactory[s_TransformerFactoryClassName.length];

    /**
     * The parser, builder and converter factories below are created on first use by their getters
     * and reused afterwards.
     */
    private SAXParserFactory m_saxParserFactory;
    private DocumentBuilderFactory m_documentBuilderFactory;
    private ConverterFactory m_converterFactory;

    // Runtime properties set on this manager
    private Properties m_runtimeProperties = new Properties();

    /**
     * Stays 0 until an "XSLT" property is accepted by setProperty.
     */
    private int m_transformerProcessorCode = 0;
    /**
     * Cached by getNullTransformerFactory; it may be the same object as an entry in
     * m_transformerFactoryArray.
     */
    private TransformerFactory m_nullTransformerFactory = null;

    /**
     * Files created by createTempFile, in creation order, kept until deleteTempFiles empties the
     * list.
     */
    private LinkedList m_tempFileList = new LinkedList();

    /**
     * Flushes the log before deleting temp files. The streams themselves are left open.
     */
    public void close() {
        flushLog();
        deleteTempFiles();
    }

    /**
     * The value is stored before it is parsed, so an unrecognized XSLT name stays in the
     * properties even though getProcessorCode throws and m_transformerProcessorCode keeps its old
     * value.
     */
    public void setProperty(String name, String value) {
        m_runtimeProperties.setProperty(name, value);

        if (name.equals("XSLT")) {
            m_transformerProcessorCode = getProcessorCode(value);
        }
    }

    public String getProperty(String name) {
        return m_runtimeProperties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return m_runtimeProperties.getProperty(name, defaultValue);
    }

    /**
     * Get the TransformerFactory for the XSLT processor specified in the
     * pipeline.
     **/
    public TransformerFactory getTransformerFactory() throws PipelineException {
        return getTransformerFactory(m_transformerProcessorCode);
    }




    /**
     * Get the TransformerFactory for the specified XSLT processor.
     **/
    private synchronized TransformerFactory getTransformerFactory(int processorCode)
    throws PipelineException {
        // Synchronized, so each processor code gets at most one factory per manager, even under
        // concurrent calls.
        TransformerFactory tFactory = m_transformerFactoryArray[processorCode];

        if (tFactory == null) {
            String className = null;


            if (processorCode == XALANJ_PROCESSOR) {
                className = getXalanTransformerClassName();
            }
            else {
                className = s_TransformerFactoryClassName[processorCode];
            }

            try {
                // Uses reflection through the class's no-argument constructor, so the factory jar
                // must be on the classpath at run time.
                tFactory = (TransformerFactory)Class.forName(className).newInstance();
            } catch (Exception e) {
                // An InstantiationException that wraps another Exception is unwrapped, so the
                // PipelineException carries the real failure.
                if (e instanceof InstantiationException) {
                    if (e.getCause() instanceof Exception) {
                        e = (Exception)e.getCause();
                    }
                }

                throw new PipelineException("Unable to instantiate "+className, e);
            }


            traceFactory("TransformerFactory", tFactory);

            // These defaults are set once at creation. Later callers such as getSourceTransformer
            // may replace the listener on this shared cached factory, and that replacement remains
            // until another caller resets it.
            tFactory.setErrorListener(this);
            tFactory.setURIResolver (StylusFileFactory.getFactory());

            // set up saxon to not print versioning warnings, where needed
            boolean saxonTransformer = false;

            if (processorCode == SAXON8_PROCESSOR) {
                saxonTransformer = true;
            }
            if (saxonTransformer) {
                // Switches off Saxon 8's version warnings through its feature attribute.
                tFactory.setAttribute("http://saxon.sf.net/feature/version-warning", new Boolean(false));
            }

            // The factory is cached only after it is fully configured; if creation fails nothing
            // is stored, and the next call tries again.
            m_transformerFactoryArray[processorCode] = tFactory;
        }

        return tFactory;
    }

    private String getXalanTransformerClassName() throws PipelineException {
        switch (s_xalanMode) {
        case USE_BUILTIN_XALAN:
        case USE_OUR_XALAN:
            return OUR_XALAN_CLASSNAME;
        default:
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Prefers Saxon 8. If it cannot be loaded, the exception is swallowed and the pipeline's own
     * processor is used; if that also fails, the exception propagates and nothing is cached.
     */
    private TransformerFactory getNullTransformerFactory() throws PipelineException {
        if (m_nullTransformerFactory == null) {
            try {
                m_nullTransformerFactory = getTransformerFactory(SAXON8_PROCESSOR);
            }
            catch (Exception e) {
                // fall back to the pipeline's processor below
            }

            if (m_nullTransformerFactory == null) {
                m_nullTransformerFactory = getTransformerFactory();
            }
        }

        return m_nullTransformerFactory;
    }

    /**
     * Error Listener interface implementation
     */
    public void error(TransformerException exception) throws TransformerException {
        // there's no point in throwing here.  Just print
        println("Error: "+exception);
    }

    /**
     * Error Listener interface implementation
     */
    public void fatalError (TransformerException exception) throws TransformerException {
        // The error is logged and then rethrown, so the transformation stops, unlike error(),
        // which only logs.
        println("Fatal Error: "+exception);
        throw exception;
    }

    /**
     * Error Listener interface implementation
     */
    public void warning (TransformerException exception) throws TransformerException {
        // Writes straight to System.err, bypassing the log stream, so warnings still appear when
        // the log is Quiet.
        System.err.println("Warning: "+exception);
    }

    /**
     * Create a Transformer from the given stylesheet source.
     **/
    public Transformer getSourceTransformer(Source scriptSource, ErrorListener listener)
    throws TransformerConfigurationException, PipelineException {
        // Uses the pipeline's processor. The listener set next stays on the shared factory for
        // later callers until another method resets it.
        TransformerFactory tFactory = getTransformerFactory();
        // Change the error event listener so that the caller decides how errors are reported
        tFactory.setErrorListener(listener);
        Transformer transformer = null;

        // A stylesheet compile failure propagates as a TransformerConfigurationException without
        // being wrapped in a PipelineException.
        transformer = tFactory.newTransformer(scriptSource);


        // don't trust the transformers we get to have the same URIResolver
        transformer.setURIResolver(StylusFileFactory.getFactory());
        return transformer;
    }

    // output properties for the identity transformer
    private synchronized Properties getNullTransformerProperties() {
        // Built once and then shared by every identity transformer and handler: XML output, no XML
        // declaration, indented.
        if (s_NullTransformerProperties == null) {
            s_NullTransformerProperties = new Properties();
            s_NullTransformerProperties.setProperty(OutputKeys.METHOD, "xml");
            s_NullTransformerProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            s_NullTransformerProperties.setProperty(OutputKeys.INDENT, "yes");
        }

        return s_NullTransformerProperties;
    }

    private static Properties s_NullTransformerProperties;

    // create an identity Transformer
    public Transformer getNullTransformer()
    throws PipelineException {
        // Uses Saxon 8 when it can be loaded, otherwise the pipeline's processor.
        return getNullTransformer(getNullTransformerFactory());
    }

    public Transformer getSaxonNullTransformer()
    throws PipelineException {
        // No fallback: a PipelineException is thrown if Saxon 8 cannot be instantiated.
        return getNullTransformer(getTransformerFactory(SAXON8_PROCESSOR));
    }

    private Transformer getNullTransformer(TransformerFactory tFactory)
    throws PipelineException {
        Transformer transformer;
        try {
            // Resets the listener to this manager, undoing any listener that an earlier
            // getSourceTransformer call left on the shared factory.
            tFactory.setErrorListener(this);
            // With no stylesheet argument, the factory returns an identity transformer that copies
            // its input unchanged.
            transformer = tFactory.newTransformer();
        }
        catch (TransformerConfigurationException e) {
            throw new PipelineException("Unable to create transformer from "+tFactory.getClass().getName(), e);
        }

        // The resolver is set on the transformer as well as on the factory, so document() lookups
        // go through the same resolver.
        transformer.setURIResolver(StylusFileFactory.getFactory());
        // the interface allows multiple calls to setOutputProperties
        transformer.setOutputProperties(getNullTransformerProperties());
        return transformer;
    }

    /**
     * Create a TransformerHandler from the given stylesheet source, or an
     * identity TransformerHandler if the source is null.
     **/
    public TransformerHandler getSAXTransformer(Source scriptSource, ErrorListener listener)
    throws PipelineException, TransformerConfigurationException {
        // A null source produces an identity handler; the listener argument is then ignored and
        // this manager receives the errors.
        if (scriptSource == null) {
            return getSAXTransformer();
        }

        TransformerFactory tFactory = getTransformerFactory();
        TransformerHandler tHandler;

        // A TransformerHandler can only come from a SAXTransformerFactory, so other processors are
        // rejected here.
        if (!(tFactory instanceof SAXTransformerFactory)) {
            throw new PipelineException("The processor "+tFactory.getClass().getName()+" is not a SAXTransformerFactory.");
        }

        tFactory.setErrorListener(listener);

        // A stylesheet compile failure propagates as a TransformerConfigurationException.
        tHandler = ((SAXTransformerFactory) tFactory).newTransformerHandler(scriptSource);
        tHandler.getTransformer().setURIResolver(StylusFileFactory.getFactory());
        return tHandler;
    }

    public TransformerHandler getSAXTransformer() throws PipelineException {
        // Follows the same Saxon-first fallback as getNullTransformer.
        return getTransformerHandler(getNullTransformerFactory());
    }

    public TransformerHandler getSaxonSAXTransformer() throws PipelineException {
        // No fallback: this fails with a PipelineException if Saxon 8 cannot be instantiated.
        return getTransformerHandler(getTransformerFactory(SAXON8_PROCESSOR));
    }

    private TransformerHandler getTransformerHandler(TransformerFactory tFactory)
    throws PipelineException {
        TransformerHandler tHandler;

        if (!(tFactory instanceof SAXTransformerFactory)) {
            throw new PipelineException("The processor "+tFactory.getClass().getName()+" is not a SAXTransformerFactory.");
        }

        // Restores this manager as the listener on the shared factory before creating the handler.
        tFactory.setErrorListener(this);

        try {
            tHandler = ((SAXTransformerFactory) tFactory).newTransformerHandler();
        }
        catch (TransformerConfigurationException e) {
            throw new PipelineException("Pipeline Configuration Exception", e);
        }

        tHandler.getTransformer().setURIResolver(StylusFileFactory.getFactory());
        // the interface allows multiple calls to setOutputProperties
        tHandler.getTransformer().setOutputProperties(getNullTransformerProperties());

        // On Java 1.4 with the Xalan factory class, the handler is wrapped in NamespaceRestorer;
        // getXMLReader turns on namespace-prefixes under the same Java 1.4 condition.
        if (usingJava14() && (
                tFactory.getClass().getName().equals(OUR_XALAN_CLASSNAME)
                )) {
            tHandler = new NamespaceRestorer(tHandler);
        }

        return tHandler;
    }

    /**
     * return an XMLReader from a SAXParser set to use namespaces.
     * Do not assume the namespaces feature is positively set.
     **/
    public XMLReader getXMLReader()
    throws SAXException, ParserConfigurationException {
        // The factory is created once, but each call builds a new parser and reader, so readers
        // are never shared between callers.
        if (m_saxParserFactory == null) {
            m_saxParserFactory = SAXParserFactory.newInstance();
            m_saxParserFactory.setNamespaceAware(true);
            traceFactory("SAXParserFactory", m_saxParserFactory);
        }

        XMLReader rdr = m_saxParserFactory.newSAXParser().getXMLReader();

        // On Java 1.4, the reader also reports the prefixes of namespace declarations; unlike the
        // features set in the overload below, a failure to set this one propagates.
        if (usingJava14()) {
            rdr.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        }

        return rdr;
    }

    /**
     * Get an XMLReader configured with handler as the ContentHandler
     * and the DTDHandler.
     **/
    public XMLReader getXMLReader(ContentHandler handler) throws SAXException, ParserConfigurationException {
        XMLReader xmlReader = getXMLReader();

        // set explicitly, not every reader turns it on by default
        try {
            // If the reader does not recognize or support the feature, the reader is used as it
            // is.
            xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
        }
        catch (SAXNotRecognizedException e) {
            // ignored
        }
        catch (SAXNotSupportedException e) {
            // ignored
        }

        xmlReader.setContentHandler(handler);

        // The handler also receives notation and unparsed-entity events when it implements
        // DTDHandler.
        if (handler instanceof DTDHandler) {
            xmlReader.setDTDHandler((DTDHandler) handler);
        }

        // Lexical events such as comments and CDATA boundaries are passed on only when the reader
        // accepts this property; otherwise they are silently lost.
        if (handler instanceof LexicalHandler) {
            try {
                xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            }
            catch (SAXNotRecognizedException e) {
                // ignored
            }
            catch (SAXNotSupportedException e) {
                // ignored
            }

        }

        return xmlReader;
    }

    /**
     * Return a DocumentBuilder set to use namespaces.
     **/
    public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // The same lazy pattern as getXMLReader: one namespace-aware factory and a new builder on
        // each call.
        if (m_documentBuilderFactory == null) {
            m_documentBuilderFactory = DocumentBuilderFactory.newInstance();
            m_documentBuilderFactory.setNamespaceAware(true);
            traceFactory("DocumentBuilderFactory", m_documentBuilderFactory);
        }

        return m_documentBuilderFactory.newDocumentBuilder();
    }

    /**
     * Create a new empty DOM Document.
     **/
    public Document newDocument() throws PipelineException {
            // Converts the checked ParserConfigurationException into a PipelineException.
            try {
                return getDocumentBuilder().newDocument();
            }
            catch (ParserConfigurationException e) {
                throw new PipelineException("Unable to create a Document object ", e);
            }
    }

    /**
     * Get the ConverterFactory to use to converter data to different datatypes.
     **/
    public ConverterFactory getConverterFactory() {
        // Created on first call and reused afterwards; this method is not synchronized.
        if (m_converterFactory == null) {
            m_converterFactory = ConverterFactory.newInstance();
        }

        return m_converterFactory;
    }

    public static String getVersion() {
        return VERSION;
    }

    public void checkVersion(String version, AbstractPipeline pipeline) {
        // Compared ignoring case, so "java deployer 1.01" passes. Any other string throws an
        // unchecked RuntimeException, and a null version throws NullPointerException.
        if (version.equalsIgnoreCase(VERSION)) {
            return;
        }
        throw new RuntimeException("The classpath contains CustomFileSystem.jar for pipeline version: " + VERSION
                                  +"\nHowever the class "+pipeline.getClass().getName()+" was built with version: "+version);
    }

    /**
     * Same as File.createTempFile, except files created with this
     * function are deleted by deleteTempFiles() and close().
     */
    public synchronized File createTempFile(String prefix, String suffix)
    throws PipelineException {
        File tempFile;

        try {
            // Creates the file in the default temp directory; a prefix shorter than three
            // characters makes File.createTempFile throw IllegalArgumentException.
            tempFile = File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            throw new PipelineException("Unable to create a temp file.", e);
        }

        // Registered only after creation succeeds, so a failed attempt leaves nothing to clean up.
        m_tempFileList.addLast(tempFile);
        return tempFile;
    }

    /**
     * Delete all files created by this engine.
     */
    public synchronized void deleteTempFiles() {
        // The result of delete is ignored, so a file that cannot be deleted is still dropped from
        // the list and never retried.
        Iterator iter = m_tempFileList.iterator();
        while (iter.hasNext()) {
            ((File)iter.next()).delete();
        }
        m_tempFileList.clear();
    }

    // ************ Error reporting ************** //

    private PrintStream m_logStream = System.out;
    /**
     * Both streams start as System.out until setExecutionLog or setLogStream changes them.
     */
    private PrintStream m_errorStream = System.out;

    /**
     * Canonical URLs already written by this pipeline; created lazily by registerUrl.
     */
    private Set m_urlSet;

    /**
     * The java.version value and its Java 1.4 test are read once by usingJava14 and cached.
     */
    private String m_javaVersion;
    private boolean m_usingJava14;

    /**
     * Set once at class load. Only the presence of each system property matters, not its value.
     */
    protected static boolean s_traceFactory;
    protected static boolean s_traceInputs;
    protected static boolean s_traceConversions;

    static {
        s_traceFactory = (System.getProperty("com.ss.xmlpipeline.trace.factories") != null);

        if (s_traceFactory) {
            // Prints the mode name as fixed text rather than reading s_xalanMode.
            System.out.println("Xalan processing mode = USE_OUR_XALAN");
        }

        s_traceInputs = (System.getProperty("com.ss.xmlpipeline.trace.inputs") != null);
        s_traceConversions = (System.getProperty("com.ss.xmlpipeline.trace.conversions") != null);
    }

    /**
     * Where the pipelines messages will be sent.
     **/
    public void setExecutionLog(String execLog) {
    	// Flushes both streams first, so output already buffered goes to the old destination
    	// before the switch.
    	flushLog();
    	flushError();

        // Matched ignoring case. Quiet discards log output but keeps errors on System.err; any
        // other unrecognized value throws IllegalArgumentException after the flush.
        if (execLog.equalsIgnoreCase("Quiet")) {
        	m_logStream = null;
        	m_errorStream = System.err;
        }
        else if (execLog.equalsIgnoreCase("System.out")) {
        	m_logStream = System.out;
        	m_errorStream = System.out;
        }
        else if (execLog.equalsIgnoreCase("System.err")) {
        	m_logStream = System.err;
        	m_errorStream = System.err;
        }
        else {
        	throw new IllegalArgumentException("RuntimeManager.setExecutionLog: unrecognized parameter: "+execLog);
        }
    }

    /**
     * Log output is silently dropped while the log stream is null, that is, in Quiet mode.
     */
    public void println(String data) {
        if (m_logStream != null) {
        	m_logStream.println(data);
        }
    }

    public void println() {
        if (m_logStream != null) {
        	m_logStream.println();
       }
    }

    /**
     * Like the other log writers, this does nothing in Quiet mode.
     */
    public void print (String data) {
        if (m_logStream != null) {
           m_logStream.println(data);
       }
    }

    public void flushLog() {
       if (m_logStream != null) {
        	   m_logStream.flush();
       }
    }

    /**
     * Unlike the log writers, this has no null check, because setExecutionLog never leaves the
     * error stream null.
     */
    public void printlnError (String data) {
         m_errorStream.println(data);
    }

    public void printError (String data) {
         m_errorStream.print(data);
    }

    public void flushError() {
        m_errorStream.flush();
    }

    /**
     * On the first call the log stream is wrapped so callers may close it without closing the
     * underlying stream, and errors are redirected into the same wrapper after the old error
     * stream is flushed. Later calls return that same wrapper.
     */
    public PrintStream getLogStream() {
            // we return null only if there is no log stream, as when Quiet.
        if (m_logStream == null) {
        	return null;
        }
        else if (m_logStream instanceof UnclosableStream) {
        	return m_logStream;
        }

        m_logStream = new UnclosableStream(this, m_logStream);

        flushError();

        m_errorStream = m_logStream;

        return m_logStream;
    }

    /**
     * Log and errors both go to the stream as given. It is not wrapped here, so a later
     * getLogStream wraps it.
     */
    public void setLogStream(PrintStream stream) {
        flushLog();
        flushError();

        m_logStream = stream;
        m_errorStream = stream;
    }

    /**
     * Three cases: an error stream that is already wrapped is returned; in Quiet mode the error
     * stream is wrapped separately; otherwise the log wrapper is returned, which also becomes the
     * error stream.
     */
    public PrintStream getErrorStream() {
        if (m_errorStream instanceof UnclosableStream) {
            return m_errorStream;
        }
        else if (m_logStream == null) {
            flushError();
            m_errorStream = new UnclosableStream(this, m_errorStream);
            return m_errorStream;
        }
        else {
            return getLogStream();
        }
    }

    // PrintStream whose close() only flushes the wrapped stream
    private static class UnclosableStream extends PrintStream {
        /**
         * Kept so close() can flush the wrapped stream directly.
         */
        private PrintStream m_delegatePrintStream;
        private final RuntimeManager runtimeManager;

        private UnclosableStream(RuntimeManager runtimeManager, PrintStream stream) {
            // Autoflush is on, so each println reaches the wrapped stream at once.
            super(stream, true);
            this.runtimeManager = runtimeManager;

            m_delegatePrintStream = stream;
        }

        /**
         * Only flushes: the wrapped stream stays open, and writes after close still pass through.
         */
        public void close() {
            m_delegatePrintStream.flush();
        }
    }

    /**
     * Canonicalizing relative to baseURI makes two spellings of the same target collide. A second
     * registration throws IOException, and because the set is never cleared the check lasts for
     * the manager's lifetime.
     */
    public String registerUrl(String url, String baseURI) throws IOException {
        if (m_urlSet == null) {
            m_urlSet = new HashSet();
        }

        String canonical = StUrl.newInstance(url, baseURI).getCanonical();

        if (m_urlSet.contains(canonical)) {
            throw new IOException("The pipeline writes to "+ canonical + " 2 or more times." );
        }

        m_urlSet.add(canonical);

        return canonical;
    }

    /**
     * True on Java 1.4, or whenever the pipeline's processor is not Xalan-J.
     */
    boolean canSAXStop() {
        return (usingJava14() || (m_transformerProcessorCode != XALANJ_PROCESSOR));
    }

    /**
     * Read once and cached; for example, "1.4.2_19" gives true and "1.8.0_292" gives false.
     */
    private boolean usingJava14() {
        if (m_javaVersion == null) {
            m_javaVersion = System.getProperty("java.version");

            m_usingJava14 = m_javaVersion.startsWith("1.4");
        }

        return m_usingJava14;
    }

    /**
     * Prints the factory's class and, when that class was loaded from a jar, the resource URL up
     * to the '!'. For example,
     * "jar:file:/opt/bin/saxon8.jar!/net/sf/saxon/TransformerFactoryImpl.class" prints as
     * "jar:file:/opt/bin/saxon8.jar".
     */
    private void traceFactory(String msg, Object obj) {
        if (s_traceFactory) {
            println("    Got "+msg+" "+obj.getClass().getName());

            Object resource =
            getClass().getClassLoader().getResource(obj.getClass().getName().replace('.', '/')+".class");

            if ((resource != null) && (resource.toString().indexOf('!') > 0)) {
                println("    From "+resource.toString().substring(0, resource.toString().indexOf('!')));
            }
        }
    }

    /**
     * Does nothing unless input tracing was enabled at class load; a null edge is reported instead
     * of being dereferenced.
     */
    void traceInputEdge(Edge inputEdge) {
        if (!s_traceInputs) {
            return;
        }

        if (inputEdge == null) {
            println("    Input Edge is null");
        }
        else {
            println("    Input Edge \"" + inputEdge.getName() + "\" data is " + inputEdge.getData());
        }
    }

    /**
     * The target is a data-type code that DataWrapper.getDataName turns into a readable name for
     * the trace line.
     */
    void traceConversions(Object source, Integer target) {
        if (!s_traceConversions) {
            return;
        }

        println("    Converting "+source+" to "+DataWrapper.getDataName(target));
    }

    /**
     * Used when both sides already have printable names, so no lookup is needed.
     */
    void traceConversions(Object sourceName, Object targetName) {
        if (!s_traceConversions) {
            return;
        }

        println("    Converting "+sourceName+" to "+targetName);
    }
}
