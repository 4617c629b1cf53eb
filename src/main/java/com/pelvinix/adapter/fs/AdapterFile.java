/*
 * Presents an adapter URL as a file, so that reading it converts the target data to XML through an
 * adapter and writing XML converts it back. init strips the "adapter:" prefix and parses the rest
 * with AdapterUrl. If the config part is a directory, it stops there; otherwise it loads the
 * config file, takes a default tail from the file's input element through AdapterClass, and
 * creates and configures the AdapterBase named in the URL. The stream methods join the caller to
 * an AdapterRunner through a Bridge, either on the calling thread or on a new one. Errors from
 * init and from the conversion are stored, and checkException rethrows them later.
 */
package com.pelvinix.adapter.fs;

import com.obdelor.stylus.io.StylusFile;
import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileMgr;
import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.converter.Configuration;
import com.pelvinix.url.AdapterUrl;
import com.pelvinix.url.StUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/**
 * This class implements the {@link StylusFile} API via an Adapter
 * 
 *
 */
public class AdapterFile implements StylusFile, Bridge.CloseHandler {

  /**
   * The CFS data 
   */
  static StylusFileMgr.CFSData s_stats
      = StylusFileMgr.getCFSData("adapter");

  /**
   * Shared by all instances: the static block sets an unlimited buffer and then reads system
   * properties for "com.pelvinix.AdapterFile". init refreshes those values on every construction,
   * so a property change affects every instance that reads this object afterwards.
   */
  private static final Configuration s_compatibiltyConfiguration =
    new Configuration();

  static {
    s_compatibiltyConfiguration.setMaxBufferSize(Configuration.UNLIMITED_BUFFER);
    s_compatibiltyConfiguration.getValuesFromSystemProperties("com.pelvinix.AdapterFile");
    
  }
  
  
  /**
   * the adapter configuration file, or a directory.
   */
  protected File m_file;

  /**
   * Set by init in every constructor before any early return, so getPath and usesConfigFile can
   * read it even when init stored an exception.
   */
  protected AdapterUrl m_adapterUrl;
  /**
   * name of the adapter.
   */
  protected String m_className;
  /**
   * label for the target of the adapter.
   */
  protected String  m_tail;
  /**
   * Set to true if the tail is explicitly specified in the URL.
   */
  protected boolean  m_explicitTail = false;
  
  /**
   * true if this currently streams data to a supplied InputStream or
   * OutputStream.
   */
  protected boolean m_streamTail = false;
  
  
  /**
   * The runner for the adapter.
   */
  protected AdapterRunner m_ar;
  
  /**
   * True only when a separate runner thread was started; close calls m_bridge.finish() only in
   * that case.
   */
  protected boolean m_useThread = false;

  /**
   * information to know whether this instance is readonly.
   */
  protected boolean m_bReadOnly = false;

  /**
   * Stays null when the URL names no adapter class, and then the stream methods read or write
   * m_file directly. It can be non-null even when creation failed partway, but the stored
   * exception stops the stream methods before they use it.
   */
  AdapterBase m_adapter;

  /**
   * The supplied input stream, if any.
   */
  private InputStream m_nis;

  /**
   * The supplied output stream, if any.
   */
  private OutputStream m_nos;

  /**
   * Construct an AdapterFile.
   * @param filename a URL that describes the adapter.
   */
  public AdapterFile(String filename) {
    init(filename);
  }

  /**
   * Construct an AdapterFile.
   * @param filename a URL that describes the adapter.
   */
  public AdapterFile(String filename, InputStream is) {
    // m_streamTail is set before init runs, so init accepts a URL with no config URL and no tail,
    // and skips the default-tail lookup.
    m_streamTail = true;
    m_nis = is;
    m_nos = null;
    init(filename);
  }
  
  /**
   * Construct an AdapterFile.
   * @param filename a URL that describes the adapter.
   */
  public AdapterFile(String filename, OutputStream os) {
    m_streamTail = true;
    m_nos = os;
    m_nis = null;
    init(filename);
  }
  
  /**
   * Initialise an Adapter File.
   * @param filename the fully qualified URL that describes the adapter.
   */
  private void init(String filename) {
    log("AdapterFile(\"" + filename + "\")");
    // Runs first in every constructor; s_stats.licenseThrow is called unless s_stats reports
    // authorization.
    if (!AdapterFile.s_stats.isAuthorized()) {
      AdapterFile.s_stats.licenseThrow(
        "the XML Converters custom file system.");
    }
    // refresh the configuration
    s_compatibiltyConfiguration.refreshValuesFromSystemProperties("com.pelvinix.AdapterFile");

    // A null URL is treated as "/", which the stripping below reduces to an empty string.
    if (filename == null) {
      filename = "/";
    }
    
    // normalize the separators and strip off the prefix
    filename = filename.replace('\\', '/');
    if (filename.startsWith("adapter:")) {
      filename = filename.substring(8);
    }
    
    while (filename.startsWith("/")) {
      filename = filename.substring(1);
    }
    
    this.m_adapterUrl = new AdapterUrl(filename);
    
    this.m_tail = m_adapterUrl.getTailPart();

    // An empty tail counts as no tail. A non-empty one marks the tail as explicit, which skips the
    // default-tail lookup from the config file.
    if (this.m_tail != null) {
      if (this.m_tail.length() == 0) {
        this.m_tail = null;
      }
      else {
        this.m_explicitTail = true;
      }
    }

    // get the real path to the file
    String real = AdapterFileSystem.buildRealPath(m_adapterUrl.getConfigPart());
    // For a directory, only m_file is set: no adapter is created, and only the listing and
    // file-attribute methods are useful.
    if (isDirectory(real)) {
      log("AdapterFile \"" + real + "\" is a directory");
      m_file = new File(real);
      return;
    }
    else if (!m_adapterUrl.hasConfigUrl() && !m_explicitTail && !m_streamTail) {
      // The error is stored instead of thrown, so construction succeeds and the error surfaces at
      // the next getInputStream, getOutputStream, copy or close.
      setException(new IllegalArgumentException("adapter:///" + m_adapterUrl.getConfigPart() + " should be followed by \"?\" and a URL"));
      return;
    }
    
    if (m_adapterUrl.hasConfigUrl()) {
    	// Only config URLs that map to a local file path are accepted, because the default-tail
    	// lookup parses the file directly.
    	String localPathName = m_adapterUrl.getConfigUrl().getLocalFilePath();
    	if (localPathName == null) {
  		setException(new IllegalArgumentException("The protocol in " + m_adapterUrl.getConfigUrl() + " is not supported in an adapter Url"));
  		return;
      }
      m_file = new File(localPathName);
    }
    
    //
    // work out the tail name, if it is not present
    //
    if (m_adapterUrl.hasConfigUrl() && !m_explicitTail && !m_streamTail) {
      // The default tail is the text of the config file's input element, resolved against the
      // file's canonical path. Unlike other init failures, errors here are thrown from the
      // constructor.
      AdapterClass ac = new AdapterClass(m_file);
      
      try {
        m_tail = ac.getInputName();
        if (m_tail == null) {
          throw new RuntimeException(m_file + " does not contain an <input> element.");
        }
        if (m_file != null) {
          m_tail = StUrl.newInstance(m_tail, m_file.getCanonicalPath()).getCanonical();
        }
      }
      catch (Throwable t) {
        // Unchecked exceptions pass through unchanged; checked ones are wrapped with the config
        // file name.
        if (t instanceof RuntimeException)
          throw (RuntimeException) t;
        throw new RuntimeException("Unable to parse file " + m_file, t);
      }
      log("AdapterFile \"" + m_tail + "\" is the default tail");
    }
    
    //
    // create the adapter
    //
    this.m_className = m_adapterUrl.getAdapterClassName();
    if (m_className != null) {
      try {

        // The adapter class needs a public no-argument constructor. A non-AdapterBase class is
        // reported as ClassNotFoundException so that the catch below stores it like any other load
        // failure.
        Object instance = Class.forName(m_className).newInstance();
        if (!(instance instanceof AdapterBase))
            throw new ClassNotFoundException("Class " + m_className + " is not a subclass of AdapterBase");
        this.m_adapter = (AdapterBase)instance;
        if (m_adapterUrl.hasConfigUrl()) {
        	// With a config URL, the adapter gets the resolved config content as a StreamSource;
        	// without one, it gets the parameters embedded in the URL.
        	StreamSource src = (StreamSource) StylusFileFactory.getFactory().resolve (m_adapterUrl.getConfigUrl().getCanonical(), null);
        	if (src == null) {
        		throw new IOException("Unable to resolve " + m_adapterUrl.getConfigPart());
        	}
        	m_adapter.setConfigSource(src);
        }
        else {
        	m_adapter.setConfigUrl(m_adapterUrl.getAdapterParms());
        }
        // The tail may still be null here when a supplied stream takes its place.
        m_adapter.setNativeFile(m_tail);
        m_adapter.setBOM(false);
      }
      catch (Throwable t) {
        // Catching Throwable means even load errors such as missing dependencies are stored, not
        // thrown from the constructor.
        setException(t);
      }
    }
  }
  
  /**
   * Returns true if this file is created from a configuration file.  Returns false
   * if this constructor is just listing resources.  
   * <br>
   * @return Returns true if this file is created from a configuration file.  Returns
   * false if this constructor is just listing resources.
   */
  public boolean usesConfigFile() {
      return m_adapterUrl.hasConfigUrl();
  }
  
  
  /**
   * Turns a file-like tail into a local path: separators become File.separatorChar, %XX escapes
   * are decoded, and a "file:" prefix with its leading slashes is removed. Other tails are
   * returned unchanged.
   */
  private static String getCleanTail(String tail) {
    if (tail == null || tail.length() == 0) {
      return tail;
    }
    // A tail counts as a file when it starts with "file:" or contains no colon at all, such as
    // "out/data.txt".
    boolean bIsFile = tail.startsWith("file:");
    if (!bIsFile && tail.indexOf(':') == -1) {
      bIsFile = true;
    }
    if (!bIsFile
        && (tail.indexOf(':') == 1) 
        && (tail.lastIndexOf(':') == 1) 
        && (Character.toUpperCase(tail.charAt(1)) >= 'A')
        && (Character.toUpperCase(tail.charAt(1)) <= 'Z')) {
      bIsFile = true;
    }
    
    if (!bIsFile) {
      return tail;
    }

    // The loop edits the buffer in place. After an escape is decoded, the index moves past the
    // decoded character, so that character is never converted again.
    StringBuffer sb = new StringBuffer(tail);
    
    // convert '/' and '\' to the platform separator
    for (int i = 0; i  < sb.length(); ++i) {
      if (sb.charAt(i) == '/' || sb.charAt(i) == '\\') {
        sb.setCharAt(i, File.separatorChar);
      }
      else if (sb.charAt(i) == '%' && i + 2 < sb.length()) {
        // handle URL-escape codes
        int c1 = "0123456789ABCDEF".indexOf(Character.toUpperCase(sb.charAt(i+1)));
        if (c1 != -1) {
          int c2 = "0123456789ABCDEF".indexOf(Character.toUpperCase(sb.charAt(i+2)));
          if (c2 != -1) {
            // Example: "%2F" gives c1 = 2 and c2 = 15, so the character is 2 * 16 + 15 = 47, which
            // is '/'. It stays '/' even on platforms that use another separator.
            sb.setCharAt(i,(char)(c1 * 16 + c2));
            sb.delete(i + 1 , i + 3);
          }
        }
      }
    }
    
    // handle the prefix stripping
    if (sb.length()> 5 && sb.substring(0, 5).equals("file:")) {
      sb.delete(0, 5);

      // strip off the first 2 slashes
      if (sb.length() > 2
          && (sb.charAt(0) == File.separatorChar)
          && (sb.charAt(1) == File.separatorChar)) {
        // and a third one, if a drive letter follows
        if (sb.length() > 4
            && (sb.charAt(2) == File.separatorChar) && (sb.charAt(4) == ':')) {
          sb.delete(0, 3);
        }
        else {
          sb.delete(0, 2);
        }
      }
    }
    log(tail + " --> " + sb.toString());
    return sb.toString();      
  }  

  /**
   * Returns an IOException unchanged. Otherwise it builds one whose message is the class name plus
   * ": " and the message, if there is one, and copies the stack trace without setting a cause.
   */
  public static IOException EtoIOE(Exception e) {
    if (e instanceof IOException) {
      return (IOException)e;
    }
    String se = e.getClass().getName();
    if (e.getMessage() != null) {
      se += ": " + e.getMessage();
    }
    IOException ioe = new IOException(se);
    ioe.setStackTrace(e.getStackTrace());
    return ioe;        
  }

  private boolean m_inputOpened = false;

  /**
   * Reading runs the adapter from the tail to XML. A stored init error is thrown before any flag
   * changes. The flag is set before the remaining checks, so a call that fails after that point
   * still blocks a second call until close.
   */
  public InputStream getInputStream() throws IOException {
    log("getInputStream()");
    checkException("AdapterFile.getInputStream()");
    if (m_inputOpened) {
      throw new IOException("getInputStream() called twice");
    }
    if (m_outputOpened) {
      throw new IOException("getOutputStream() already active");
    }
    m_inputOpened = true;
    
    // With no adapter but a config file, the raw bytes of m_file are returned.
    if (m_adapter == null && m_file == null) {
      throw new IOException("No config file or target url specified");
    }
    
    if (m_adapter != null && !m_adapter.canToXML()) {
      throw new IOException(m_adapter.getUrlName() + " is a write-only adapter");
    }
    if (m_adapter == null) {
      return new FileInputStream(m_file);
    }
    else {
      // A new Bridge is made on each open, using the shared configuration.
      m_bridge = new Bridge(s_compatibiltyConfiguration);
    }
    AdapterRunner ar;
    // A supplied stream is used only when no tail is known. The runner gets false for the caller's
    // stream and true for a stream this method opened itself.
    if (m_tail == null && m_nis != null) {
      ar = new AdapterRunner(this, this.m_adapter, this.m_bridge, m_nis, false);
    }
    else {
      InputStream is;
      try {
        log("  opening " + m_tail + " with SFF");
        is = com.obdelor.stylus.io.StylusFileFactory.createSource(m_tail, 
                                                               null, 
                                                               true).getInputStream();
        if (is == null) {
          throw new IOException("Unable to open " + m_tail);
        }
      }
      catch (TransformerException t) {
        throw com.obdelor.stylus.io.StylusFileHelpers.createIOException(t);
      }
      
      ar = new AdapterRunner(this, this.m_adapter, this.m_bridge, is, true);
    }
    // the NO_THREADS policy runs the adapter on the calling thread
    if (s_compatibiltyConfiguration.getThreadPolicy() == Configuration.NO_THREADS) {
      m_useThread = false;
      m_bridge.setThread(true, Thread.currentThread());
      ar.run();
    }
    else {
      m_useThread = true;
      Thread t = new Thread(ar);
      m_bridge.setThread(true, t);
      t.start();
    }

    return m_bridge.getInputStream();
  }

  Bridge m_bridge;
  private boolean m_outputOpened = false;

  /**
   * Writing runs the adapter from XML to the tail. The flag checks mirror getInputStream, so at
   * most one direction is open until close resets the flags.
   */
  public OutputStream getOutputStream() throws IOException {
    log("getOutputStream()");
    checkException("AdapterFile.getOutputStream()");
    
    if (m_outputOpened) {
      throw new IOException("getOutputStream() called twice");
    }
    if (m_inputOpened) {
      throw new IOException("getInputStream() already active");
    }
    m_outputOpened = true;
    
    if (m_adapter == null && m_file == null) {
      throw new IOException("No config file or target url specified");
    }
    
    if (m_adapter != null && !m_adapter.canFromXML()) {
      throw new IOException(m_adapter.getUrlName() + " is a read-only adapter");
    }
    if (m_adapter == null) {
      return new FileOutputStream(m_file);
    }
    else {
      m_bridge = new Bridge(s_compatibiltyConfiguration);
      if (m_tail == null && m_nos != null) {
        m_ar = new AdapterRunner(this, this.m_adapter, this.m_bridge, m_nos, false);
      }
      else {
        // Unlike the read side, the tail is written as a local file after getCleanTail converts it
        // to a path.
        OutputStream os = new FileOutputStream(new File(getCleanTail(m_tail)));
        m_ar = new AdapterRunner(this, this.m_adapter, this.m_bridge, os, true);
      }


      // the NO_THREADS policy runs the adapter when the output stream is closed
      if (s_compatibiltyConfiguration.getThreadPolicy() == Configuration.NO_THREADS) {
        m_useThread = false;
        m_bridge.setThread(false, Thread.currentThread());
        m_bridge.setCloseHandler(this);
      }
      else {
        m_useThread = true;
        Thread t = new Thread(m_ar);
        m_bridge.setThread(false, t);
        t.start();
      }
      return this.m_bridge.getOutputStream();
    }
  }
  
  /**
   * Runs the pending runner at most once, because m_ar is cleared afterwards. It is registered
   * only under the NO_THREADS policy.
   */
  public void bosClosed(Bridge bridge) {
    if (m_ar != null) {
      m_ar.run();
    }
    m_ar = null;
  }
  
  public void bosException(Exception t) {
    setException(t);
  }
  
  /**
   * private store for the exception.
   */
  private Throwable m_exception;
  
  /**
   * Only the first error is kept, so a later error, such as one caused by the first, cannot hide
   * the original cause.
   */
  public void setException(Throwable t) {
    if (m_exception == null) {
      m_exception = t;
    }
  }
  
  /**
   * A stored IOException is rethrown as is. Any other error is wrapped with its message and "
   * {msg}"; for example "boom" with msg "close" gives "boom {close}", with the original as cause.
   * The stored error is never cleared, so every later call throws again.
   */
  public void checkException(String msg) throws IOException {
    IOException ioe = null;
    if (m_exception instanceof IOException) {
      ioe = (IOException) m_exception;
    }
    else if (m_exception != null) {
      StringBuffer sb = new StringBuffer();
      if (m_exception.getMessage() != null) {
        sb.append(m_exception.getMessage());
      }
      if (msg != null) {
        sb.append(" {").append(msg).append('}');
      }
      ioe = new IOException(sb.toString());
      ioe.initCause(m_exception);
    }
    if (ioe != null) {
      throw ioe;
    }    
  }
  
  /**
   * Return a URL that specifies this file.
   * @return a URL that specifies the contents of this file.
   */
  public String toString() {
    return getPath();
  }
  
  
  
  

  public String getPath()
  {
    // Returns the canonical form of the parsed URL, which toString also uses.
    String path = m_adapterUrl.getCanonical();
    log("getPath()=" + path);
    return path;
  }
  
  

  
  /**
   * Return a list of files that represent all of the stuff in this directory.
   * <br>
   * If this instance is not a directory, an empty list is returned.
   * <br>
   * @return The list of files that represent this directory.
   * @see StylusFile
   * @see #isDirectory
   */
  public StylusFile[] listFiles() {
	  // Only a directory-backed instance yields entries; each child is wrapped as a new
	  // AdapterFile built from its virtual path. Errors are printed, and the array built so far is
	  // returned.
	  log("listFiles()=...");
	  StylusFile[] stylusFiles = new AdapterFile[0];
	  
	  if (m_file == null) {
		  return stylusFiles;
	  }

	  try {

		  if (m_file.isDirectory()) {
			  File files[] = m_file.listFiles();
			  if (files != null) {
				  stylusFiles = new AdapterFile[files.length];
				  for (int i = 0; i < files.length; ++i) {
					  stylusFiles[i] = new AdapterFile(AdapterFileSystem.buildVirtualPath(files[i].getPath()));
					  log("..." + "=" + stylusFiles[i].toString());
				  }        
			  }
		  }
	  } catch (Throwable e) {
		  e.printStackTrace();
	  }
	  return stylusFiles;
  }
  
  public void copyFromFile(String fileName) throws IOException {
    log("copyFromFile(\"" + fileName + "\")");
    // Closing os is what runs the adapter under NO_THREADS, so the final checkException reports
    // errors raised during that conversion.
    checkException("AdapterFile.copyFromFile()");
    FileInputStream is = new FileInputStream(fileName);
    try {
      OutputStream os = getOutputStream();
      byte[] buffer = new byte[65536];
      int bytesRead = 0;
      while ((bytesRead = is.read(buffer)) != -1) {
        os.write(buffer, 0, bytesRead);
      }
      os.close();
    } finally {
      is.close();
    }
    checkException("AdapterFile.copyFromFile");
  }
  
  public void copyToFile(String fileName) throws IOException {
    log("copyToFile(\"" + fileName + "\")");
    // Mirrors copyFromFile in the other direction, with the same 64 KB buffer and checks before
    // and after the copy.
    checkException("AdapterFile.copyToFile()");
    FileOutputStream os = new FileOutputStream(fileName);
    try {
      InputStream is = getInputStream();
      byte[] buffer = new byte[65536];
      int bytesRead = 0;
      while ((bytesRead = is.read(buffer)) != -1) {
        os.write(buffer, 0, bytesRead);
      }
      is.close();
    } finally {
      os.close();
    }
    checkException("AdapterFile.copyToFile");
  }

  
  public static String getPrefix() {
    log("getPrefix()=adapter:");
    return "adapter:";
  }
  
  
  public String getName()
  {
    log("getName()=" + ((m_file == null) ? (""): m_file.getName()));
    // Returns null when no file is known, although the log line shows an empty string.
    return (m_file == null) ? (null) : (m_file.getName());    
  }

  public boolean isDirectory()
  {
    log("isDirectory()=" + ((m_file != null) && (m_file.isDirectory())));
    return (m_file != null) && (m_file.isDirectory());
  }
  
  /**
   * Any exception while checking the path counts as not a directory.
   */
  private boolean isDirectory(String path) {
    try {
      File file = new File(path);
      return file.isDirectory();
    }
    catch (Exception e) {
      return false;
    }
  }
  
  public boolean isHidden()
  {
    log("isHidden()=" + ((m_file != null) && (m_file.isHidden())));
    return (m_file != null) && (m_file.isHidden());
  }

  public long length() {
    log("length()=" + ((m_file == null) ? (0) : (m_file.length())));
    return (m_file == null) ? (0) : (m_file.length());
  }
  
  public boolean isReadOnly() {
    log("isReadOnly()=" + m_bReadOnly);
    return m_bReadOnly;
  }
  
  public long getModifiedTime() {
    log("getModifiedTime()=" + ((m_file == null) ? (0) : (m_file.lastModified())));
    return (m_file == null) ? (0) : (m_file.lastModified());
  }
  
  /**
   * The output stream is closed before finish is called, because under NO_THREADS that close is
   * what runs the adapter. Flags are reset so the instance can be opened again, and any stored
   * error is rethrown wrapped in a RuntimeException, since close declares no checked exceptions.
   */
  public void close() {
    if (m_bridge != null) {
      if (m_outputOpened) {
        try { m_bridge.getOutputStream().close(); } catch (Exception e) { setException(e); }
        try { if (m_useThread) { m_bridge.finish(); } } catch (Exception e) { setException(e); }
        m_outputOpened = false;
      }
      if (m_inputOpened) {
        try { m_bridge.getInputStream().close(); } catch (Exception e) { setException(e); }
        m_inputOpened = false;
      }
    }
    this.m_ar = null;
    try {
      checkException("close");
    }
    catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
    log("close()");
  }
  
  public boolean isDots() {
    log("isDots()=false");
    return false;
  }
  
  
  public boolean isLink() {
    log("isLink()=false");
    return false;
  }
  
  
  public static void log(String s)  {
    AdapterFileSystem.logger("AdapterFile." + s);
  }

}
