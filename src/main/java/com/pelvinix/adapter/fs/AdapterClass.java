package com.pelvinix.adapter.fs;

import com.pelvinix.adapter.AdapterBase;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to find the name of the adapter class for an adapter configuration file
 *
 *
 */
public class AdapterClass {
  /**
   * The values from the adapter configuration file.
   */
  protected HashMap m_values = null;

  
  /**
   * The adapter configuration file.
   */
  private File m_file = null;

  private AdapterClass() {}

  /**
   * Construct an AdapterClass.
   * @param file the adapter configuration file.
   */
  public AdapterClass(File file) {
    m_file = file;
  }

  /**
   * Get the adapter class to use.
   * @return the name of the class, for example
   *          <code>com.pelvinix.adapter.flat.Flat</code>.
   */
  public String getClassName() throws ParserConfigurationException,
                                      UnsupportedEncodingException,
                                      SAXException,
                                      IOException
  {
    // Files ending in ".conv" always map to the Flat adapter, so they are never parsed as XML.
    if (m_file != null && (m_file.getName().endsWith(".conv")))
    {
      return "com.pelvinix.adapter.flat.Flat";
    }
    fillProperties();
    // Null when the file has no "class" element directly under the root.
    return (String) m_values.get("class");
  }
  
  /**
   * Get the first input element in the configuration file.
   * @return the input element, for example
   *          <code>shiporder.xml</code>.
   */
  public String getInputName() throws ParserConfigurationException,
                                      UnsupportedEncodingException,
                                      SAXException,
                                      IOException {
    fillProperties();
    // Null when the file has no "input" element directly under the root.
    return (String) m_values.get("input");
  }

  /**
   * Thrown only to end the parse once every wanted value has been read. fillProperties catches it,
   * so it never reaches callers.
   */
  private static class SAXAbortException extends SAXException {
    public SAXAbortException(AdapterClass ac_) {
      super("");
      ac = ac_;
      AdapterFileSystem.logger("AdapterClass.SAXAbortException");
    }
    private final AdapterClass ac;
  }


  public void fillProperties() throws ParserConfigurationException,
                                    UnsupportedEncodingException,
                                    SAXException,
                                    IOException
  {
    // The root element is depth 1, so depth 2 selects only its direct children.
    int targetDepth = 2;
    // Parsing happens at most once. Later calls reuse the cached values, including nulls for
    // elements that were not found.
    if (m_values != null) return;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // do not resolve external entities from the configuration file
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | SAXException e) {
      // the parser does not support these features
    }
    // The keys seeded below are the only element names collected. Their count sets how many values
    // the handler waits for before it stops.
    m_values = new HashMap();
    
    // These limit the output to the high depth
    m_values.put("class", null);
    m_values.put("input", null);

    ValueHandler vh = new ValueHandler(this, targetDepth);
    try {
      SAXParser parser = factory.newSAXParser();
      // With two keys, the parse stops at the end tag of whichever of "class" and "input"
      // completes second. The rest of the file is not read.
      parser.parse(m_file, vh);
    } catch (ParserConfigurationException pce) {
      throw pce;
    } catch (UnsupportedEncodingException uee) {
      throw uee;
    } catch (AdapterClass.SAXAbortException saxae) {
      ; // stop parsing
    } catch (SAXException saxe) {
      throw saxe;
    } catch (IOException ioe) {
      throw ioe;
    }
  }

  /**
   * Class to parse the adapter configuration file.
   */
  private static class ValueHandler extends DefaultHandler {
    private boolean m_inElement;
    private StringBuffer m_value;
    private int m_depth;
    private int m_targetDepth;
    private int m_togo;

    public ValueHandler(AdapterClass ac_, int nTargetDepth_)  {
      ac = ac_;
      m_inElement = false;
      m_value = new StringBuffer();
      m_depth = 0;
      m_targetDepth = 1;
      // Equals the number of seeded keys, 2 here. It counts down once per key on the key's first
      // value.
      m_togo = ac.m_values.size();
      m_targetDepth = nTargetDepth_;
    }

    /**
     * Function called at the start of an element.
     * @param namespaceURI the namespace URI of the element.
     * @param localName the name of the element after removed the namespace prefix.
     * @param qName the name of the element with the namespace prefix.
     * @param atts the attributes on the element.
     */
    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts)
    {
      ++m_depth;

      // The element name must match a key exactly. A namespace prefix in qName therefore prevents
      // a match.
      if (m_depth == m_targetDepth) {
        if (ac.m_values.containsKey(qName)) {
          m_inElement = true;
        }
      }
    }

    public void endElement(String namespaceURI,
                           String localName,
                           String qname) throws AdapterClass.SAXAbortException
    {
      // m_depth still includes the closing element here. It is decremented only after the value is
      // stored.
      if (m_targetDepth == m_depth) {
        if (ac.m_values.containsKey(qname)) {
          String s = (String) ac.m_values.get(qname);
          if (s == null) {
            s = m_value.toString();
          }
          else {
            // A repeated element at the target depth appends its text. For example,
            // <input>a</input><input>b</input> before <class> yields "ab".
            s += m_value.toString();
          }
          // Only the first occurrence counts toward m_togo. An empty element stores "" and still
          // counts as found.
          if (ac.m_values.get(qname) == null) {
            --m_togo;
          }
          AdapterFileSystem.logger("AdapterClass.<" + qname + "> togo=" + m_togo);
          ac.m_values.put(qname, s);
          m_value = new StringBuffer();
        }
      }
      m_inElement = false;
      --m_depth;

      // Checked after every end tag, so the parse stops at the first point where all keys hold a
      // value.
      if (m_togo == 0) {
        throw new AdapterClass.SAXAbortException(ac);
      }
      AdapterFileSystem.logger("AdapterClass.<" + qname + ">");
    }

    /**
     * The parser may deliver one text node in several chunks, so the text is appended rather than
     * replaced.
     */
    public void characters(char[] ch, int start, int length)
    {
      if (m_inElement) {
        m_value.append(ch, start, length);
      }
    }
    private final AdapterClass ac;
  }
  
  
  /**
   * Obtain adapter classes by jarfile.
   * @param jarname the filename to scan for adapters.
   * @return a Hashtable keyed on class names and AdapterBase instances
   *          as values.
   */
  public static Hashtable getAdapterClasses(String jarname) throws IOException
  {
    Hashtable adapterClasses = new Hashtable();
    JarFile jar = new JarFile(jarname);
    Enumeration e = jar.entries();
    
    while( e.hasMoreElements() ) {
      JarEntry je = (JarEntry) e.nextElement();
      String name = je.getName();
      // Names containing '$' are nested or anonymous classes, which are skipped.
      if (name.endsWith(".class")
      		&& (name.indexOf('$') == -1)) {
        // For example, "com/pelvinix/adapter/flat/Flat.class" becomes
        // "com.pelvinix.adapter.flat.Flat".
        name = name.substring(0, name.indexOf(".class")).replaceAll("/", ".");
        
        AdapterBase jo;
        try {
          // Class.forName loads the class through this class's loader, not from the jar, so the
          // jar must already be on the classpath. Static initialisers run, and the public
          // no-argument constructor is invoked. Classes that cannot be loaded, cannot be
          // instantiated, or are not AdapterBase are skipped.
          jo = (AdapterBase) Class.forName(name).newInstance();
        }
        catch (ClassNotFoundException cnfe) {
        		jo = null;
        }
        catch (InstantiationException ie) {
          jo = null;
        }
        catch (IllegalAccessException iae) {
          jo = null;
        }
        catch (ClassCastException cce) {
          jo = null;
        }
        
        if (jo != null) {
          adapterClasses.put(name, jo);
        }
      }
    }
    return adapterClasses;
  }
  
  /**
   * Obtain information on adapter classes by jarfile.
   * @param jarfile the filename to scan for adapters.
   * @return a multi-line ASCII string that describes the
   *          adapters in this jar.
   * @see #getAdapterClasses(String)
   * @see #getAdapterClassesAsString(Hashtable)
   */
  public static String getAdapterClassesAsString(String jarfile) throws IOException
  {
  	return getAdapterClassesAsString(AdapterClass.getAdapterClasses(jarfile));
  }

  /**
   * Obtain information on adapter classes in a Hashtable.
   * @param ht a Hashtable where the elements are AdapterBase instances,
   *           and the keys are class names.
   * @return a multi-line ASCII string that describes the
   *          adapters in this Hashtable.
   * @see #getAdapterClasses(String)
   * @see #getAdapterClassesAsString(String)
   */
  public static String getAdapterClassesAsString(Hashtable ht) {
    StringBuffer sb = new StringBuffer();
    // Hashtable enumeration order is unspecified, so adapters appear in no fixed order. Each
    // adapter produces two lines: its URL name, then its extensions.
    for (Enumeration en = ht.elements(); en.hasMoreElements() ; ) {
      AdapterBase ab = (AdapterBase) en.nextElement();
      sb.append(ab.getUrlName()).append('\n');
      sb.append(ab.getExtensions()).append('\n');
    }
    return sb.toString();
  }
  
}
