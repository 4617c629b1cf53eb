package com.obdelor.stylus.io;

import com.obdelor.stylus.io.StylusFileLoader.ProtocolInfo;
import com.pelvinix.url.StUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Factory and static accessor methods for obtaining StylusFile objects for the Stylus Studio API.  
 * This factory provides both object-oriented and static calling methods for obtaining StylusFile 
 * objects and Java IO streams for a URI.  
 * <p>
 * More specifically, this factory serves five functions:
 * <ol>
 * <li><strong>Construction and acquisition of StylusFile objects for URIs</strong>: This class 
 * provides three object-oriented construction methods and several static methods for acquiring 
 * files and streams.  Note that the methods called <code>createStylusFile()</code> take a string as the 
 * first parameter, whereas the methods called <code>createSource()</code> and 
 * <code>createInputStream()</code> take a base and href component.</li>
 * <li><strong>Registering new <strong>schemes</strong></strong> to the Stylus Studio API: By 
 * calling the <code>registerScheme</code> method, a new URI scheme (eg. "fs:") can be 
 * registered with the API to provide access to a new kind of StylusFile.</li>
 * <li><strong>Registering Transformers to resolve URIs</strong>: The StylusFileFactory class also 
 * serves as a URI resolver allowing it to be used in conjunction with any Java XML Transformer.
 * These methods are <code>resolve()</code>, <code>resolveEntity()</code> and 
 * <code>outputStreamResolver()</code>.</li>
 * <li><strong>Get the classLoader</strong>: this class provides the <code>getAdapterClassLoader()</code> 
 * method returning the class loader registered for the "adapter" scheme.</li>
 * <li><strong>Unlocking</strong>: <code>unlockAPI()</code> unlocks the API with a license key and 
 * <code>unlockObject()</code> unlocks DataDirect XQuery connections.</li>
 * </ol>
 */

public final class StylusFileFactory implements URIResolver, EntityResolver 
{
    /**
     * Keys are lowercased scheme names with trailing "/" and ":" stripped, and values are
     * ProtocolInfo. The map is synchronized because registerScheme and the lookups run without the
     * class lock.
     */
    private Map m_map = Collections.synchronizedMap(new HashMap());
    
    static StylusFileMgr.CFSData s_statsAPI = StylusFileMgr.getCFSData("API");
    /**
     * Assigned in unlockObject under the class lock, and only on the first call.
     */
    static StylusFileMgr.CFSData s_statsDDXQ = null;  // Created only if DDXQ is ever referenced
    
    private static Logger       s_logger;
    static
    {
        s_logger    = StylusFileHelpers.getLogger();
    }
    /**
     * Read once when the class loads. Every TRACE call below is guarded by this flag so messages
     * are not built when tracing is off.
     */
    private static boolean doTRACE = StylusFileHelpers.doTRACE();	
    private static void TRACE(String msg) {s_logger.fine(msg);}

    /**
     * Class names are held as strings so this class has no compile-time link to them.
     * createStylusFile loads each one by name through its scheme's class loader.
     */
    private static String DDXQ_CLASS    = "com.pelvinix.DDXQFileSystem$DDXQFile"; 
    private static String SQLX_CLASS    = "com.pelvinix.SQLXFile"; 

    private static String ADAPTER_CLASS = "com.pelvinix.adapter.fs.AdapterFile"; 
    private static String DBXML_CLASS   = "com.pelvinix.sleepycat.dbxml.DBXMLFile";
    private static String WS_CLASS      = "com.obdelor.stylus.webservice.WSFile";

    // Register these schemes when a new StylusFileFactory is created
    private static String[] builtinSchemeNameTable = {
                                    "adapter" // Note this is *not* "adapter:"
                                    ,"dbxml" // Note this is *not* "dbxml:"
                                    ,"db"
                                    ,"ws"
                                    ,"xquery"};
    /**
     * These three tables are parallel and indexed by the same n. A builtin scheme needs an entry
     * at the same position in each one; "db" pairs with SQLX_CLASS and "xquery" with DDXQ_CLASS.
     */
    private static String[] builtinClassNameTable  = {
                                    ADAPTER_CLASS
                                    ,DBXML_CLASS
                                    ,SQLX_CLASS
                                    ,WS_CLASS
                                    ,DDXQ_CLASS};

    /**
     * Jar paths are relative to the bin directory and are joined with File.pathSeparator by
     * registerBuiltinSchemes.
     */
    private static String[][] builtinClassPathTable  = {
                                    {"/AdapterFileSystem.jar","/EDIFACT.jar","/X12.jar","/IATA.jar"},
                                    {"/lib/sleepycat/DBXMLFileSystem.jar"},
                                    {"/lib/datadirect/ddall.jar"},
                                    {"/axis-all.jar","/xercesImpl.jar","/xml-apis.jar"},
                                    {"/lib/datadirect/xqueryp1.jar"}};

    /**
     * Created lazily by getFactory under the class lock.
     */
    private static StylusFileFactory m_sFactory = null;
    
    private StylusFileFactory() {
        // Registers with a null class path, so a later registerBuiltinSchemes call can fill in the
        // paths without tripping the conflict check in registerScheme.
        preRegisterBuiltinSchemes();
	}
    
    /**
     * Registers the builtin schemes with class paths built from the jars under the bin directory.
     */
    void registerBuiltinSchemes() {
        
        // With bin "/opt/ss/bin" on Unix, "ws" gets
        // "/opt/ss/bin/axis-all.jar:/opt/ss/bin/xercesImpl.jar:/opt/ss/bin/xml-apis.jar". If the
        // bin directory is null, cp stays null and registerScheme leaves the existing entry
        // untouched.
        String dirBin = StylusFileHelpers.getBinDir();
        for (int n = 0; n < builtinSchemeNameTable.length; n++) {
            String cp = null;
            if (dirBin != null) {
                cp = "";
                for (int t = 0; t < builtinClassPathTable[n].length; t++) {
                    if (t > 0)
	                    cp = cp + File.pathSeparator;
	                cp = cp + dirBin + builtinClassPathTable[n][t];
	            }
	        }
	        registerScheme(builtinSchemeNameTable[n], builtinClassNameTable[n], cp);
	    }            
    }
    
    private void preRegisterBuiltinSchemes() {
        for (int n = 0; n < builtinSchemeNameTable.length; n++) {
            registerScheme(builtinSchemeNameTable[n], builtinClassNameTable[n], null);
	    }            
    }
    
    /**
     * Create a new StylusFileFactory. This method is defined to make clear the fact that each call to
     * this method creates a separate StylusFileFactory.
     * @see com.obdelor.stylus.io.StylusFileFactory#getFactory()
     */
    private static StylusFileFactory newInstance() {
        if (doTRACE) TRACE("StylusFileFactory.newInstance()");
	    return new StylusFileFactory();
    }
    
    /**
     * Get a shared StylusFileFactory object, creating it on first use.
     * @see com.obdelor.stylus.io.StylusFileFactory#newInstance()
     */
    public static synchronized StylusFileFactory getFactory() 
    {
        if (doTRACE) TRACE("StylusFileFactory.getFactory()");
        // The license is checked on every call, not only the first, before the shared factory is
        // created or returned.
        if (!s_statsAPI.isAuthorized())
            s_statsAPI.licenseThrow("the StylusFileFactory API.");
        if (m_sFactory == null) {
            m_sFactory = StylusFileFactory.newInstance();
        }
    	return m_sFactory;
    }

    /**
     * Returns true only if the license manager accepts the key and the API check then reports
     * authorized.
     */
    public static synchronized boolean unlockAPI(String licenseKey) {    
        if (!StylusFileMgr.getLicenseManager().unlockAPI(licenseKey))
            return false;
        if (!s_statsAPI.isAuthorized())
            return false;
        return true;
    }

    public static synchronized String getUnlockAPIError() 
    {    
        // Run the check first so that getErrMsg follows a current isAuthorized call; the boolean
        // result is not needed here.
        s_statsAPI.isAuthorized();
        return s_statsAPI.getErrMsg();
    }
    
    public static synchronized void unlockObject(Object o) { 
        // The license check sits inside the try, so a license failure also comes out wrapped in
        // RuntimeException. Objects that are not ExtEmbeddedConnection instances are ignored
        // without error.
        try {
            if (s_statsDDXQ == null)
                s_statsDDXQ = StylusFileMgr.getCFSData("DDXQ");
            if (!s_statsDDXQ.isAuthorized())
                s_statsDDXQ.licenseThrow("the Stylus Studio DataDirect XQuery.");
            // Reflection keeps this class free of a compile-time dependency on the DataDirect
            // classes.
            Class cl = Class.forName("com.ddtek.xquery.ExtEmbeddedConnection");
            if (cl.isInstance(o)) {
                // The Class for java.lang.String is cached in classString the first time it is
                // needed.
                Method m = cl.getMethod("unlock", new Class[] { classString == null ? classString = classForName("java.lang.String") : classString});
                m.invoke(o, new Object[] { "UNLOCK_KEY_PLACEHOLDER" });
            }
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Create a new StylusFile object.  The object's scheme is parsed from the path component of <code>uri
     * </code>. Different schemes may have different ways of parsing the rest of the <code>uri</code>
     * to devise the file's location.
     *
     * @param uri a <code>java.lang.String</code> representation for a <code>java.net.URI</code>
     * representing the path of the file to be accessed.
     * @return a {@link com.obdelor.stylus.io.StylusFile StylusFile} object for the <code>uri</code>.
     * @exception SchemeNotFoundException if the scheme associated with the <code>uri</code> has not
     * been registered via {@link #registerScheme registerScheme}.
     * @exception IOException if some other problem stops the creation of a StylusFile for the
     * <code>uri</code>
     */
    public StylusFile createStylusFile(String uri) throws IOException {
        if (doTRACE) TRACE("StylusFileFactory.createStylusFile: " + uri);
        return createStylusFile(
            new Object[] {uri},
            new Class[] {String.class});
    }

    /**
     * Create a new StylusFile object an input stream.  The object's scheme is parsed from the 
     * path component of <code>uri</code>. Different schemes may have different ways of parsing 
     * the rest of the <code>uri</code> to devise the file's location.
     *
     * @param uri a <code>java.lang.String</code> representation for a <code>java.net.URI</code>
     * representing the path of the file to be accessed.
     * @return a {@link com.obdelor.stylus.io.StylusFile StylusFile} object for the <code>uri</code>.
     * @exception SchemeNotFoundException if the scheme associated with the <code>uri</code> has not
     * been registered via {@link #registerScheme registerScheme}.
     * @exception IOException if some other problem stops the creation of a StylusFile for the
     * <code>uri</code>
     */
    public StylusFile createStylusFile(String uri, InputStream istream) throws IOException {
        if (doTRACE) TRACE("StylusFileFactory.createStylusFile(InputStream): " + uri);
        return createStylusFile(
            new Object[] {uri, istream},
            new Class[] {String.class, InputStream.class});
    }
   
    /**
     * Create a new StylusFile object an output stream.  The object's scheme is parsed from the 
     * path component of <code>uri</code>. Different schemes may have different ways of parsing 
     * the rest of the <code>uri</code> to devise the file's location.
     *
     * @param uri a <code>java.lang.String</code> representation for a <code>java.net.URI</code>
     * representing the path of the file to be accessed.
     * @return a {@link com.obdelor.stylus.io.StylusFile StylusFile} object for the <code>uri</code>.
     * @exception SchemeNotFoundException if the scheme associated with the <code>uri</code> has not
     * been registered via {@link #registerScheme registerScheme}.
     * @exception IOException if some other problem stops the creation of a StylusFile for the
     * <code>uri</code>
     */
    public StylusFile createStylusFile(String uri, OutputStream ostream) throws IOException {
        if (doTRACE) TRACE("StylusFileFactory.createStylusFile(OutputStream): " + uri);
        return createStylusFile(
            new Object[] {uri, ostream},
            new Class[] {String.class, OutputStream.class});
    }
   
    /**
     * This is the internal method that actually does the construction.
     */
    private StylusFile createStylusFile(Object[] param, Class[] paramCls) throws IOException {
        
        if (doTRACE) TRACE("StylusFileFactory.createStylusFile(internal)");
        
        // Every caller puts the URI string first, and the rest of param must match the types in
        // paramCls.
        String uri = (String) param[0];
        
        String protocolName = null;
        int indCol = uri.indexOf(":");
        // No colon, or a colon at position 0, means there is no scheme. For example "a.xml" and
        // ":x" both throw here.
        if (indCol <= 0) {
            throw new SchemeNotFoundException(uri + " has no scheme: prefix.");
        }

        protocolName = uri.substring(0, indCol);
        ProtocolInfo pi = findProtocolInfo(uri, protocolName);
        if (pi ==  null) {
            // Try as a URL
            String sURI = uri;
            if (sURI.length() >= 10
                && sURI.startsWith("file://")
                && sURI.charAt(8) == ':'
                && (sURI.charAt(9) == '/' || sURI.charAt(9) == '\\')) {
                sURI = "file:///" + sURI.substring(7);
            }

            URL url = null;
            try {
                // An unregistered scheme that java.net.URL understands (file, http, jar, ...) is
                // served by StylusURLFile. Anything else becomes SchemeNotFoundException, which
                // the resolvers turn into null.
                url = new URL(sURI);
            }
            catch (MalformedURLException e) {
                throw new SchemeNotFoundException("Protocol: " + protocolName + " has not been registered with StylusFileFactory");
            }
            return new StylusURLFile(url);
        }

        String className = pi.getClassName();
        ClassLoader cl = pi.getClassLoader();
        Class classCF = null;
        String dbgStr = null;
        try {
            // The class is loaded and initialized through the scheme's own loader, so it can come
            // from jars that are not on the application class path.
            classCF = Class.forName(className, true, cl);
        }
        catch (ClassNotFoundException e) {
            dbgStr = "The class " + className + " required for protocol " + protocolName + " could not be found.\n";
            throw new IOException(dbgStr + e);
        }

        // Make sure it implements interface StylusFile
        String classCFName;
        // Matching direct interfaces by name accepts a StylusFile interface loaded by a different
        // class loader. isAssignableFrom also covers interfaces inherited through a superclass.
        Class[] interfaces = classCF.getInterfaces();
        classCFName = "com.obdelor.stylus.io.StylusFile";
        boolean implementsStylusFile = false;
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].getName().equals(classCFName)) {
                implementsStylusFile = true;
                break;
            }
        }
        if (!implementsStylusFile && !StylusFile.class.isAssignableFrom(classCF)) {
            throw new IOException("The class " + className + " registered for scheme " + protocolName + " does not implement StylusFile");
	    }

        // Now find the constructor with the given parameter types
        dbgStr = null;
        Constructor con;
        try {
            // The class needs a public constructor with exactly these parameter types: (String),
            // (String, InputStream) or (String, OutputStream).
            con = classCF.getConstructor(paramCls);
        }
        catch (NoSuchMethodException e) {
            throw new IOException("Protocol " + protocolName + " does not have the necessary constructor." + e);
        }

        StylusFile f = null;
        try { 
            if (doTRACE) TRACE("Invoking constructor url=" + param[0]);
            f = (StylusFile)con.newInstance(param); 
        }
        catch (Throwable e) {
            // Throwable is caught because newInstance wraps constructor failures in
            // InvocationTargetException. getCause gives the real error in that case.
            throw new IOException("Error processing " + uri + ".  An exception occurred in the constructor for " + className + "\n" + (e.getCause() != null ? e.getCause().toString() :e.getMessage()));
        }
        
        return f;
    }
    
    /**
     * Register a new scheme with Stylus Studio.  This method binds a URI scheme (eg. "sftp:") to the
     * name of a StylusFile class that must implement the {@link StylusFile} interface.
     *
     * @param protocol a scheme prefix treated just like a URI scheme.
     * @param className name consisting of the complete package and class name used to load
     * the class.
     * @exception IllegalArgumentException if the <code>protocol</code> has already been registered
     * with a different <code>className</code>.
     */
    public void registerScheme(String protocol, String className) throws IllegalArgumentException {
        registerScheme(protocol, className, null);
    }

    public void registerScheme(String protocol, String className, String classPath) throws IllegalArgumentException {
        String schemeKey = protocol.toLowerCase();
	    while (schemeKey.endsWith("/") || schemeKey.endsWith(":")) {
	        schemeKey = schemeKey.substring(0, schemeKey.length() - 1);
	    }
        // Re-registering the same class is allowed. A null class path keeps the stored one, and a
        // stored null path is filled in once. A different class, or a different non-null path,
        // throws.
        if (m_map.containsKey(schemeKey)) {
		    ProtocolInfo pi = (ProtocolInfo)m_map.get(schemeKey);
		    String sClassName = pi.getClassName();
		    if (!sClassName.equals(className)) {
		        throw new IllegalArgumentException("The scheme " + schemeKey + " is already registered to a different class: " + sClassName);
		    }
            if (classPath == null) {
                return;
            }
		    String sPath = pi.getClassPath();
		    if (sPath == null) {
		        // This updates the shared ProtocolInfo in place, which is how
		        // registerBuiltinSchemes adds paths to the pre-registered entries.
		        pi.setClassPath(classPath);
                return;
		    }
		    if (!sPath.equals(classPath)) {
		        throw new IllegalArgumentException("The scheme " + schemeKey + " is already registered with a different classpath");
		    }
		    return;
		}
        m_map.put(schemeKey, new ProtocolInfo(className, classPath));
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Attempt to create a Source for the <code>uri</code>.
     *
     * @param base a <code>java.lang.String</code> specifying the beginning of the <code>uri</code>.
     * @param href a relative path to be appended to <code>base</code>.
     * @return a Source for \<base>+\<href>, or null if it cannot be resolved.
     * @exception javax.xml.transform.TransformerException if there is some problem acquiring a
     * <code>Source</code> for \<base>+\<href>.
     */
    public javax.xml.transform.Source resolve(String base, String href) throws javax.xml.transform.TransformerException {
        if (doTRACE) TRACE("StylusFileFactory.resolve(\"" + base + "\", \"" + href + "\")");
        ResolverInputStream is = null;
        StylusFile f = null;
        StUrl   stp  = StUrl.newInstance(base,href);
        String  path = stp.getLocalFilePath(); // returns NULL if not local
        // Local paths skip StylusFile and are opened directly. The system id is the canonical URI
        // so relative references inside the document resolve against it.
        if (path != null) { // accomodate for non-pelviNix
            String tag = "1";
            try {
                String s = stp.getCanonical() ;
                return traceAndReturn(tag, new javax.xml.transform.stream.StreamSource(new FileInputStream(path), s));
            }
            catch (Throwable e2) {
                // Any failure here, such as a missing file, returns null. Per the URIResolver
                // contract, the transformer then falls back to its default resolution.
                traceFail(tag, e2);
                return null;
            }
        }
        else {
            if (doTRACE) TRACE("sturl is " + stp.getClass().getName() + 
                               " getCanon=" + stp.getCanonical());
        }

        try {
            f = createStylusFile(
                    new Object[] {stp.getCanonical()},
                    new Class[] {String.class});

            is = new ResolverInputStream(f.getInputStream(), f);

        } catch (SchemeNotFoundException e) {
            // An unregistered scheme returns null so the default resolution applies. Other I/O
            // failures release what was opened and throw.
            traceFail("4",e);
            return null;
        } catch (IOException e) {
            if (doTRACE) TRACE("StylusFileFactory.resolve exception: " + e.toString());
            if (is != null)
                try {is.close();} catch (Throwable e2) {}
            if (f != null)
                try {f.close();} catch (Throwable e2) {}
            throw new javax.xml.transform.TransformerException(e);
        }
        
        javax.xml.transform.stream.StreamSource sSource;
        sSource = new javax.xml.transform.stream.StreamSource(is, stp.getCanonical());
        traceAndReturn("3",sSource);
        return sSource;
    }
    
    /**
     * Trace output from these two helpers goes to standard output, not the logger, and only when
     * tracing is on.
     */
    private javax.xml.transform.stream.StreamSource traceAndReturn(String tag, javax.xml.transform.stream.StreamSource sSource) {
        if (doTRACE) {
            System.out.println("Return StreamSource " + tag + " " + sSource.getSystemId() + "\n");
        }
        return sSource;
    }
    
    private void traceFail(String tag, Object e) {
        if (doTRACE) {
            System.out.println("Returns null(3) reason: " + e.toString());
        }
    }
    /**
     * Attempt to create an OutputStreamResult for the <code>uri</code>.
     *
     * @param base a <code>java.lang.String</code> specifying the beginning of the <code>uri</code>.
     * @param href a relative path to be appended to <code>base</code>.
     * @return a Result for \<base>+\<href>, or null if the scheme is not registered.
     * @exception javax.xml.transform.TransformerException if there is some problem acquiring a
     * <code>Result</code> for \<base>+\<href>.
     */
    public javax.xml.transform.Result outputStreamResolver(String base, String href) throws javax.xml.transform.TransformerException, IOException {
        if (doTRACE) TRACE("StylusFileFactory.outputStreamResolver(\"" + base + "\", \"" + href + "\")");
        ResolverOutputStream os = null;
        StylusFile f = null;
        
        StUrl   stp  = StUrl.newInstance(base, href);
        String  path = stp.getLocalFilePath(); // returns NULL if not local
        // Unlike resolve, a local file that cannot be opened for writing throws IOException here
        // instead of returning null.
        if (path != null) { // accomodate for non-pelviNix
            javax.xml.transform.stream.StreamResult  scr;
            scr = new javax.xml.transform.stream.StreamResult(new FileOutputStream(path));
            scr.setSystemId(stp.getCanonical());
            return scr;
        }
        
        try {
            f = createStylusFile(
                    new Object[] {stp.getCanonical()},
                    new Class[] {String.class});
            os = new ResolverOutputStream(f.getOutputStream(), f);
        } catch (SchemeNotFoundException e) {
            // The null result is turned into an error by createOutputStream and
            // createOutputResult.
            return null;
        } catch (IOException e) {
            if (doTRACE) TRACE("StylusFileFactory.outputResolver exception: " + e.toString());
            if (os != null)
                try {os.close();} catch (Throwable e2) {}
            if (f != null)
                try {f.close();} catch (Throwable e2) {}
            throw new javax.xml.transform.TransformerException(e);
        }

        javax.xml.transform.stream.StreamResult scr;
        scr = new javax.xml.transform.stream.StreamResult(os);
        scr.setSystemId(stp.getCanonical());
        return scr;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Get a StreamSource for \<base>+\<href>.
     *
     * @param base a beginning of URI.
     * @param href relative part of URI to be appended to <code>base</code>.
     * @param useExLN tells whether to attempt to create a StylusFile form the strings or 
     * to simply open the resolved URI as a URL or local file.
     * @return a StreamSource object of the file referred to by \<base>+\<href>.
     * @exception javax.xml.transform.TransformerException if there is some problem generating
     * the StreamSource for \<base>+\<href>.
     */
    public static javax.xml.transform.stream.StreamSource createSource(String base, String href, boolean useExLN) throws javax.xml.transform.TransformerException {
        StreamSource sSource = null;
        // The true branch goes through getFactory and is therefore license-checked. The false
        // branch opens the resolved URI as a URL, or as a file path if it is not a valid URL.
        if (useExLN) {
            try {
                sSource = (StreamSource)(getFactory().resolve(base, href));
            }
            catch (Throwable e) {
                // TransformerException is passed through unchanged, and everything else, including
                // license errors, is wrapped.
                if (e instanceof TransformerException)
                    throw (TransformerException)e;
                throw new TransformerException(e);
            }
        }
        else {
            String sPath = StylusFileHelpers.getResolvedURI(base, href);
            try {
                URL url = new URL(sPath);
                sSource = new StreamSource(url.openStream(), sPath);
            }
            catch (MalformedURLException e) {
                // StreamSource(File) does not open the file; it only records the file's URI as the
                // system id.
                sSource = new StreamSource(new File(sPath));
            }
            catch (IOException e) {
                sSource = null;
            }
        }
        // When nothing could be opened, return a Source that carries only the resolved URI, and
        // let the transformer open it itself.
        if (sSource == null) {
			sSource = new StreamSource(StylusFileHelpers.getResolvedURI(base, href));
		}
        return sSource;
    }
    
    /**
     * Attempt to create an InputStream to the \<base>+\<href> file.  
     *
     * @param base the beginning of the URI.
     * @param href a relative URI (sub-path) to be appended to <code>base</code>.
     * @return an InputStream for \<base>+\<href> or null if none
     * @exception IOException if there is some problem acquiring an InputStream for \<base>+\<href>.
     */
    public static InputStream createInputStream(String base, String href) throws IOException {
        InputStream is = null;
        try {
            StylusFileFactory sysfact = StylusFileFactory.getFactory();
            // This is null when resolve returns null, for example for a missing local file or an
            // unregistered scheme. Every throwable is reported as IOException.
            StreamSource ss = (StreamSource)sysfact.resolve(base, href);
            if (ss != null)
                is = ss.getInputStream();
        }
        catch (Throwable e) {
            throw StylusFileHelpers.createIOException(e);
        }
        return is;
    }

    /**
     * Attempt to create an OutputStream to the \<base>+\<href> file.  
     *
     * @param base the beginning of the URI.
     * @param href a relative URI to be appended to <code>base</code>.
     * @return an OutputStream for \<base>+\<href>.
     * @exception IOException if there is some problem acquiring an OutputStream for \<base>+\<href>.
     */
    public static OutputStream createOutputStream(String base, String href) throws IOException {
        javax.xml.transform.stream.StreamResult scr  = null;
        try {
            scr = (StreamResult)getFactory().outputStreamResolver(base, href);
            // A null result means the scheme is not registered; it is raised here and then
            // reported as IOException.
            if (scr == null)
                throw new TransformerException("unable to resolve " + base + ", " + href);
            // The caller must close this stream. For non-local targets, closing it also closes the
            // StylusFile.
            return scr.getOutputStream();
        }
        catch (Throwable e) {
            throw StylusFileHelpers.createIOException(e);
        }
    }

    /**
     * Attempt to create a Result for the \<base>+\<href> file.  
     *
     * @param base the beginning of the URI.
     * @param href a relative URI to be appended to <code>base</code>.
     * @return a Result for \<base>+\<href>.
     * @exception IOException if there is some problem acquiring a Result for \<base>+\<href>.
     */
    public static Result createOutputResult(String base, String href) throws IOException {
        javax.xml.transform.stream.StreamResult scr  = null;
        try {
            scr = (StreamResult)getFactory().outputStreamResolver(base, href);
            if (scr == null)
                throw new TransformerException("unable to resolve " + base + ", " + href);
            return scr;
        }
        catch (Throwable e) {
            throw StylusFileHelpers.createIOException(e);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public InputSource resolveEntity(String publicId, String systemId) throws java.io.IOException {
	    if (doTRACE) TRACE("Stylus resolveEntity publicId=" + publicId + " systemId=" + systemId);
        if (systemId == null)
			return null;
                
        // Only registered schemes, or schemes named by a system property, are handled. Everything
        // else, including http, goes back to the parser's own resolution instead of the URL
        // fallback in createStylusFile.
        ProtocolInfo pi = findProtocolInfo(systemId);
	    if (pi == null) 
			return null;
        
        ResolverInputStream is = null;
        StylusFile f = null;
        
        try {
            f = createStylusFile(
                    new Object[] {systemId},
                    new Class[] {String.class});

            is = new ResolverInputStream(f.getInputStream(), f);
         } catch (SchemeNotFoundException e) {
             return null;
        } catch (IOException e) {
            if (is != null)
                try {is.close();} catch (Throwable e2) {}
            if (f != null)
                try {f.close();} catch (Throwable e2) {}
		    // Unlike resolve, I/O failures here return null rather than throwing, so the parser
		    // falls back to its own resolution.
		    return null;
		}
        
        InputSource sSource;
        sSource = new InputSource(is);
        sSource.setPublicId(publicId);
        sSource.setSystemId(systemId);

        return sSource;
    }
     
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    private ProtocolInfo findProtocolInfo(String sURI) {
        String sScheme;
        int indCol = sURI.indexOf(":");
        if (indCol <= 0) {
            return null;
        }

        sScheme = sURI.substring(0, indCol);
        return findProtocolInfo(sURI, sScheme);
    }
    
    /**
     * Lookup is case-insensitive. As a fallback, the property "com.pelvinix.cfsprotocol.<scheme>"
     * names the class. That entry has a null class path and is not stored in m_map, so the
     * property is read again on every lookup.
     */
    private ProtocolInfo findProtocolInfo(String sURI, String sScheme) {
        sScheme = sScheme.toLowerCase();
        ProtocolInfo pi = (ProtocolInfo)m_map.get(sScheme);
        if (pi == null) {
            // Fall back to a class registered through a system property
            String sCN = System.getProperty("com.pelvinix.cfsprotocol." + sScheme);
            if (sCN != null) {

                pi = new ProtocolInfo(sCN, null);
                if (doTRACE) TRACE("Found CFS for " + sScheme + " " + sCN + " " + System.getProperty(sCN + ".classpath"));
            }
        }
        return pi;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    
    public static ClassLoader getAdapterClassLoader() {
        // The constructor always registers "adapter", and nothing here removes entries, so pi is
        // not null. getFactory also applies the license check.
        StylusFileFactory sff = StylusFileFactory.getFactory();
        ProtocolInfo pi = (ProtocolInfo)sff.m_map.get("adapter");
        return pi.getClassLoader();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    
    // Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    static Class classString;
    
    ////////////////////////////////////////////////////////////////////////////////////
    
    private static class SchemeNotFoundException extends MalformedURLException {
        /**
         * Extends MalformedURLException, so it is an IOException and passes through the throws
         * clause of createStylusFile. The catch clauses for it must come before the ones for
         * IOException.
         */
        private SchemeNotFoundException(String msg) {
            super(msg);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    
    private static class ResolverInputStream extends FilterInputStream {
        /**
         * Ties a StylusFile to the stream read from it.
         */
        private StylusFile m_sf;
        
        private ResolverInputStream(InputStream is, StylusFile sf) {
            super(is);
            m_sf = sf;
         }
        public void close() throws IOException {
            // The wrapped stream is closed before the file.
            super.close();
            m_sf.close();
        }
        
        protected void finalize() throws Throwable {
            // Closes the stream and its file on garbage collection if the caller never closed
            // them.
            close();
        }
        
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
    
    private static class ResolverOutputStream extends FilterOutputStream {
        private StylusFile m_sf;
        /**
         * Holds the wrapped stream so that write can forward to it directly.
         */
        private OutputStream m_os;
        
        private ResolverOutputStream(OutputStream os, StylusFile sf) {
            super(os);
            m_os = os;
            m_sf = sf;
         }
        public void close() throws IOException {
            super.close();
            m_sf.close();
        }
        
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream's own array write sends one byte at a time. Forwarding the whole
            // range keeps bulk writes in one call.
            m_os.write(b, off, len);
        }
        protected void finalize() throws Throwable {
            close();
        }
        
    }
    
  ////////////////////////////////////////////////////////////////////////////////////
    public static class ResolverWrapper implements javax.xml.transform.URIResolver {
        private StylusFileFactory m_sysfact;
        
        public ResolverWrapper() {
            // Takes the shared factory when constructed, so the license check happens then, not on
            // each resolve.
            m_sysfact = StylusFileFactory.getFactory();
        }
        public javax.xml.transform.Source resolve(String base, String href) throws javax.xml.transform.TransformerException {
            return m_sysfact.resolve(base, href);
        }
    }
    
} // End of StylusFileFactory
