package com.pelvinix.adapter.edi;

import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.NullOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <code>Dialect</code> class provides special handling for various types
 * of EDI messages.
 */
public class Dialect extends AdapterHandler {
    // base
    
    /**
     * The <code>Parser</code>.
     */
    protected Parser m_parser;
    
    /**
     * The <code>OutputStream</code>.
     */
    protected OutputStream m_out;

    /**
     * The encoding.
     */
    protected String m_encoding = "US-ASCII";

    /**
     * The segment line-ending.
     */
    protected String m_segmentEol = null;

   /**
	* The century.
	*/
	protected int m_century = 80;

   /**
    * Set when a setup segment is to be emitted.
    */
    protected boolean m_dosetup = true;

   /**
    * The number of digits of each level in an element tag;
    * zero when the tag ends in a dotted number.
    */
    private int m_tagDigits = 2;

   /**
    * Holds extra properties.
    */
    private Properties m_extras = null;

   /**
    * Set when within a group.
    */
    protected boolean m_ingroup = false;

    private static Properties s_tableIndex = null;
    private ClassLoader m_cl = null;

    /**
     * Cached locale decimal.
     */
    private static char m_sysdec = 0;

    /**
	 * The current depth.
     */
    private int m_depth;

   /**
    * The current element count.
    */
    private int m_ecount;

   /**
    * The current component count.
    */
    private int m_scount;

   /**
    * Set when true to interpret inside the third level.
    * This only applies at depth 3.
    */
    private boolean m_third = false;

   /**
    * Holds the data within the fourth level.
    */
    private StringBuffer m_forth = null;

    /**
     * The element's character data.
     */
    protected StringBuffer m_chars;

    /**
     * The segment name.
     */
    protected String m_segname = null;

    // state
    /**
     * Set when EDI element tagnames are to be long.
     */
    protected boolean m_longNames = true;

    /**
     * Holds the mapping between short and long names of elements.
     */
    protected Properties m_longSegs = null;

    /**
     * Set with a character code for the component separator.
     * Set to zero for no component separator character.
     */
    private byte m_component = 0;

   /**
    * Set with a character code for the element separator.
    */
    private byte m_element = 0;

    /**
     * Set with a character code for the decimal point separator.
     */
    private byte m_decimal = 0;

   /**
    * Set with a character code for the release character.
    */
    private byte m_release = 0;

    /**
     * Set with a character code for the repeat character.
     */
    private byte m_repeat = 0;

   /**
    * Set with a character code for the segment terminator.
    */
    private byte m_segment = 0;

   /**
    * Set with a character code for the tertiary component separator.
    */
    private byte m_tertiary = 0;
    
   /**
    * Hidden constructor.
    */
    protected Dialect() {
	}
	
    /**
     * Constructs with a <code>Parser</code>.
     */
    Dialect(Parser p) {
		m_parser = p;
    }

    /**
     * Constructs with an <code>OutputStream</code>.
     */
    Dialect(OutputStream os) {
		m_out = os;
    }
    
    // composition
    /**
     * Returns the message begin string.
     */
    String getMessageStart(StringBuffer dest) {
		throw new RuntimeException();
    }

    /**
     * Returns the message end string.
     */
    String getMessageEnd(StringBuffer dest) {
		throw new RuntimeException();
    }

    /**
     * Returns false if this is a not a starting-group interchange.
     */
    boolean isGroupStart(String segname) {
		throw new RuntimeException();
    }

    /**
     * Returns false if this is a not a closing-group interchange.
     */
    boolean isGroupEnd(String segname) {
		throw new RuntimeException();
    }

    /**
     * Returns false if the field used to decipher the syntax is part of this
     * segment (so needs to be processed after processing the current segment).
     */
    boolean isReset(StringBuffer field) {
	    // By default no segment holds a syntax field, so no reset is requested.
	    return false;
    }

   /**
    * Sets various state parameters during version handling.
    */
    int sniffVersion(StringBuffer field)
		throws IOException, InvalidFormatException {
   		// By default the parser state is returned unchanged. The other sniff methods do the same.
   		return m_parser.getState();
    }

   /**
    * Sets various state parameters during message handling.
    */
    int sniffMessage(StringBuffer field)
		throws IOException, InvalidFormatException {
   		return m_parser.getState();
    }

   /**
	* Sets various state parameters during section handling.
    */
    int sniffContent(StringBuffer field)
		throws IOException, InvalidFormatException {
   		return m_parser.getState();
    }

   /**
	* Sets various state parameters during message-ending handling.
    */
    int sniffClosing(StringBuffer field)
		throws IOException, InvalidFormatException {
   		return m_parser.getState();
    }
    
    /**
     * Returns the character which uniquely identifies a Dialect.
     */
    public char getCode() {
   		throw new RuntimeException();
    }

    /**
     * Returns the name that uniquely identifies a Dialect.
     */
    public String getName() {
   		throw new RuntimeException();
    }

   /**
    * Sets the segment end-of-line string.
    */
    public void setSegmentEol(String s) {
   		m_segmentEol = s;
    }

   /**
	* Sets the century as a two digit number.
    */
    public void setCentury(int c) {
    	m_century = c;
    }

   /**
	* Sets whether to emit the setup segment.
    */
    public void setEmitSetupSegment(boolean dosetup) {
    	m_dosetup = dosetup;
    }
    
	// <interactive>

    /**
     * Always returns true.
     */
    protected boolean supportsInteractive(String version) {
		return true;
    }

	/**
	 * Prepares for expanding a resource.
	 *
	 * @param is  the designated resource stream.
	 * @param xsb the holder of Properties.
     * @exception IOException thrown if the stream is not readable.
    */
    protected void expandSegmentSteps(InputStream is, Properties xsb)
		throws IOException {
		xsb.load(is);
	}

	/**
	 * Returns the name of the EANCOM version;  a <code>null</code> otherwise.
	 */
	public String getEANCOM() {
		return null;
	}
	
	/**
	 * Returns a list of the Message Variations
	 */
	public static String getVersions() {
		throw new RuntimeException();
	}

	/**
	 * Returns a list of the Messages of a specific version.
	 *
	 * @param	version		dialect and version hints
	 */
	public static String getMessages(String version) {
		throw new RuntimeException();
	}

	/**
	 * Writes an external reference schema to a named file.
	 *
	 * @param	filename	filename where to write schema.
	 * @param	schemalang	schema language.
	 * @param	source		message version
	 * @param	dest		message name
	 */
	public static String getSchema(String filename, int schemalang,
		String source, String dest) {
		throw new RuntimeException();
	}

	/**
	 * Writes an external reference schema to a <code>StreamResult</code>.
	 *
	 * @param	sr			destination stream.
	 * @param	schemalang	schema language.
	 * @param	minify		schema option flag.
	 * @param	annotate	schema option flag.
	 * @param	qualify		schema option flag.
	 * @param	source		message version
	 * @param	dest		message name
	 */
	public static void getSchema(StreamResult sr, int schemalang,
	boolean minify, boolean annotate, boolean qualify,
    String source, String dest)
        throws InvalidFormatException, IOException {
	}
	// </interactive>
	
	/**
	 * Sets an indicator for how many digits to interpret as being part of an
	 * element name.
	 */
	public void setTagDigits(int digits) {
		m_tagDigits = digits;
	}

    /**
     * Holds extra properties.
     */
    Properties getExtras() {
		return m_extras;
    }

    /**
     * Holds extra properties.
     */
    void setExtras(Properties extras) {
		m_extras = extras;
    }
    
    
   /**
    * Returns true when currently within a group.
    */
    protected boolean inGroup() {
		return m_ingroup;
    }

   /**
    * Moves to a group.
    */
    protected void setGroup(String segname)
		throws InvalidFormatException {
		// Groups cannot be nested. A second start without an end is an error.
		if (m_ingroup)
		throw m_parser.formatIFE(segname, null, null, 0,
            "A group start segment was seen within an existing group");
		m_ingroup = true;
    }

   /**
    * Leaves a group.
    */
    protected void unsetGroup(String segname)
		throws InvalidFormatException {
		// An end without a matching start is an error.
		if (!m_ingroup)
		throw m_parser.formatIFE(segname, null, null, 0,
            "A group end segment was seen when not in a group");
		m_ingroup = false;
    }

   /**
    * Returns a resource translation package.
    */
    public InputStream getResource(String prefix, String version, String name,
    boolean exceptionOnNull)
		throws InvalidFormatException {
		// Builds "prefix-version[-name].properties". For example, "XSB" and "004010" give
		// "XSB-004010.properties". The prefix needs at least two characters.
		StringBuffer sb = new StringBuffer(32);
		sb.append(prefix);
		sb.append('-');
		sb.append(version);
		if (name != null) {
	    	sb.append('-');
	    	sb.append(name);
		}
		sb.append(".properties");
		String s = sb.toString();
		InputStream r = getResource(s);
		if (r != null)
	    	return r;
		// Tables (second prefix letter 'T') fall back to the "ALL" release. That retry never
		// throws, so the error below always names the original version.
		if (prefix.charAt(1) == 'T' && !(version.equals("ALL")||version.equals("ADD")))
	    	r = getResource(prefix, "ALL", name, false);
		if (r != null || !exceptionOnNull)
			return r;

		String type = null;
		String test = null;
		switch (prefix.charAt(0)) {
		case 'E': type = "EDIFACT";    test = "ESH-30000.properties"; break;
		case 'H': type = "HL7";                                         break;
		case 'I': type = "IATA";       test = "ISB-051.properties";    break;
		case 'O': type = "ODETTE";                                      break;
		case 'T': type = "TRADACOMS";                                   break;
		case 'X': type = "X12";        test = "XSB-004010.properties"; break;
		}
	
		// A well-known resource of the same family is probed. If even that is missing, the whole
		// resource package is unreachable rather than just this entry. H, O and T prefixes have no
		// probe, so they get only the general message.
		if (test != null) {
	    	r = getResource(test);
	    	if (r == null)
				throw new InvalidFormatException(type +
		    	" resources not reachable. Check classpath for " + type +
		    	".jar");
	    	else
	        	try {
					r.close();
	        	} catch (IOException ioe) {
	        	}
		}
		sb = new StringBuffer(100);
		sb.append("No ");
		// An unrecognised first prefix letter leaves type null, so the message says "EDI".
		sb.append(type == null ? "EDI" : type);
		sb.append(' ');
		switch (prefix.charAt(1)) {
		case 'C': sb.append("composite"); break;
		case 'E': sb.append("element"); break;
		case 'G': sb.append("loop"); break;
		case 'M': sb.append("message"); break;
		case 'S': sb.append("segment"); break;
		case 'T': sb.append("table"); break;
		default: sb.append("object");
		}
		if (name != null) {
        	sb.append(" \"");
        	sb.append(name);
        	sb.append('"');
		}
		sb.append(" entry was found for release ");
		sb.append(version);
		sb.append(" (resource ");
		sb.append(s.substring(0, s.length()-11));
		sb.append(
            "). Likely the specific version is not recognized. Try disabling some of the validation options.");
		throw new InvalidFormatException(sb.toString());
    }

    /**
     * Returns a resource as a stream.
	 *
	 * @param s The resource name.
     */
    public InputStream getResource(String s) {
			// This lock is reentrant, so the nested getResource calls below can load the index
			// files while it is held.
			synchronized (Dialect.class) { // held while the index loads, so no thread sees it part-built
			if (s_tableIndex == null) {
	    		s_tableIndex = new Properties();
	    		InputStream is;
            try {
	        	s_tableIndex.load(is = getResource("EIO.properties"));
	        	is.close();
	        	s_tableIndex.load(is = getResource("IIO.properties"));
	        	is.close();
	        	s_tableIndex.load(is = getResource("XIO.properties"));
	        	is.close();
            } catch (IOException ioe) {
				ioe.printStackTrace();
            } catch (RuntimeException re) {
				// Because the index is reset to null, a later call tries the whole load again.
				s_tableIndex = null; // refused (licence): no index is kept
				throw re;
            }
			}
		}
		// A name longer than 15 characters with '-' at index 3 is a table resource, and it must be
		// listed in the index or null is returned. The stem drops ".properties", which is 11
		// characters. The index files themselves, such as "EIO.properties" at 14 characters, skip
		// this check.
		if (s.length() > 15 && s.charAt(3) == '-'
        && s_tableIndex.get(s.substring(0, s.length()-11)) == null) {
	    	return null;
		}
		InputStream r = null;
		// Search order: the loader that last succeeded, the adapter loader, the system loader,
		// then a file in the bin directory. Whichever loader finds the resource is remembered for
		// later calls.
		if (m_cl != null) {
	    	r = m_cl.getResourceAsStream(s);
	    	if (r != null)
				return r;
		}
		ClassLoader cl = StylusFileFactory.getAdapterClassLoader();
		if (cl != null)
	    	r = cl.getResourceAsStream(s);
		if (r != null) {
	    	m_cl = cl;
	    	return r;
		}
		cl = ClassLoader.getSystemClassLoader();
		if (cl != null)
	    	r = cl.getResourceAsStream(s);
		if (r != null) {
	    	m_cl = cl;
	    	return r;
		}
		try {
	    	return new FileInputStream(new File(
				StylusFileHelpers.getBinDir(), s));
		} catch (FileNotFoundException fnfe) {
	    	return null;
		}
    }

   /**
    * Tests various methods.
    */
    int test() {
		StreamResult sr = new StreamResult(new NullOutputStream());
		Method m;
		String ms;
		int errors;
		String old;
		int loop;
		try {
	    	Class c = getClass();
	    	m = c.getMethod("getVersions");
			String vs = (String)m.invoke(null, (Object[])null);
	    	m = c.getMethod("getMessages",
                new Class[] {String.class});
			ms = (String)m.invoke(null, new Object[] {vs});
	    	m = c.getMethod("getSchema",
                new Class[] {
					StreamResult.class,
					Flags.class,
					String.class,
					String.class});
	    	errors = 0;
	    	old = "";
			loop = 0;
		} catch (SecurityException se) {
	    	se.printStackTrace(System.err);
	    	return 1;
		} catch (IllegalArgumentException iae) {
            	iae.printStackTrace(System.err);
            	return 1;
		} catch (NoSuchMethodException nsme) {
	    	nsme.printStackTrace(System.err);
	    	return 1;
		} catch (IllegalAccessException iae) {
	    	iae.printStackTrace(System.err);
	    	return 1;
		} catch (InvocationTargetException ite) {
	    	ite.printStackTrace(System.err);
	    	return 1;
		}
	    // Each line reads "version=message=...". Stops after 50 failures and returns the failure
	    // count, or 1 if the reflective lookups fail.
	    while (ms != null && errors < 50) {
            int i = ms.indexOf('\n');
			String s = i==-1?ms:ms.substring(0, i);
			ms = i==-1?null:ms.substring(i+1);
            i = s.indexOf('=');
	    	String v = s.substring(0, i);
	    	if (!old.equals(v)) {
				if (old.length() > 0)
                    System.out.println();
				old = v;
                System.out.print(v);
				System.out.flush();
	    	}
			int flags = Schema.EDIXSD_XALAN_MODE | Schema.EDIXSD_ADD_COMMENTS |
				Schema.EDIXSD_EXPAND_ENUMS | Schema.EDIXSD_EDIFACT_SYNTAX_4;
			// Cycles through four flag sets so that successive messages exercise interactive and
			// long-name schema output.
			switch (loop++ % 4) {
			case 0:
				break;
			case 1:
				flags |= Schema.EDIXSD_INTERACTIVE;
				break;
			case 2:
				flags |= Schema.EDIXSD_INTERACTIVE;
				break;
			case 3:
				flags |= Schema.EDIXSD_INTERACTIVE | Schema.EDIXSD_LONG_NAMES;
				break;
			default:
			}
			Object[] args = {sr,
				new Flags(this instanceof X12 ? 'X' : 'E', flags),
				v, s.substring(i+1, s.indexOf('=', i+1))
			};
	    	try {
				m.invoke(null, args);
				System.out.write('.');
	    	} catch (Throwable t) {
				System.err.println('{' + s + '}');
				t.printStackTrace(System.err);
				System.out.println();
                ++errors;
	    	}
		}
        System.out.println();
		return errors;
	}
	
    static public char getSystemDecimal() {
		// Computed once and shared by all instances. Falls back to '.' when the default number
		// format is not a DecimalFormat.
		if (m_sysdec == 0) {
	    	NumberFormat nf = NumberFormat.getNumberInstance();
	    	DecimalFormatSymbols dfs = null;
	    	if (nf instanceof DecimalFormat)
				dfs = ((DecimalFormat)nf).getDecimalFormatSymbols();
	    	if (dfs != null)
		    	m_sysdec = dfs.getDecimalSeparator();
		}
		if (m_sysdec == 0)
	    	m_sysdec = '.';
		return m_sysdec;
    }

    // tokenizaiton
    /**
     * Returns true if the element has a component separator.
     * Separators preceded by the release character are skipped.
     */
    boolean hasComponents(StringBuffer element, int i) {
		char esc = m_parser.getReleaseCharacter();
		char comp = m_parser.getComponentSeparator();
		// A release character also skips the character after it, so an escaped separator never
		// counts.
		while (i < element.length()) {
	    	if (element.charAt(i) == esc)
				i += 2;
	    	else if (element.charAt(i) == comp)
				return true;
	    	else
				++i;
		}

		return false;
    }

   /**
    * Processes the next component.
    */
    int getNextComponent(StringBuffer element, StringBuffer tmp, int i) {
		char esc = m_parser.getReleaseCharacter();
		char comp = m_parser.getComponentSeparator();
		return getNextThing(element, tmp, i, esc, comp);
    }

    /**
     * Processes the next element.
     */
    int getNextElement(StringBuffer segment, StringBuffer tmp, int i) {
		char esc = m_parser.getReleaseCharacter();
		char sep = m_parser.getElementSeparator();
		return getNextThing(segment, tmp, i, esc, sep);
    }

    /**
     * Processes the next atom.
     */
    protected int getNextThing(StringBuffer segment, StringBuffer tmp, int i,
    char esc, char sep) {
		// Returns how many characters were consumed from i, not the length of tmp, and stops on
		// the separator without consuming it. For "AB?+C+D" with '?' and '+', starting at 0, tmp
		// becomes "AB+C" and 5 is returned.
		int base = i;
        if (tmp.length() > 0)
            tmp.delete(0, tmp.length());
		while (i < segment.length()) {
            // The escape character is only consumed when it is not the
            // last character and it is followed by the separator
            if (segment.charAt(i) == esc && i < segment.length()-1
            && segment.charAt(i+1) == sep)
                ++i;
            else if (segment.charAt(i) == sep)
                break;
            tmp.append(segment.charAt(i));
            ++i;
		}

		return i - base;
    }

// Override

    /**
     * <code>Dialect</code> classes which do not define their own form of
     * elements for messages must always return false from this method.
     */
    protected boolean isMessageElement(String tagname) {
		return false;
    }    
    
   /**
    * Sets the document.
    */
    public void startDocument() throws SAXException {
		m_depth = 0; // prepare
    }

   /**
    * Process the processing instruction.
    */
    public void processingInstruction(String name, String value)
		throws SAXException {
		StringBuffer e = new StringBuffer();
		// Instructions that are not EDI go to the superclass. An EDI instruction that was rejected
		// is raised as a SAXException.
		if (!doEDIPI(name, value, e)) {
	    	super.processingInstruction(name, value);
		} else if (e.length() > 0) {
	    	throw new SAXException(new InvalidFormatException(e.toString()));
		}
    }

   /**
    * Signals the start of an element in the document.
    */
    public void startElement(String nsURI, String localName,
    String qName, Attributes attributes) throws SAXException {
		m_chars = new StringBuffer();
		// stylus studio Message Type Target
		if (localName.startsWith("GROUP_") || isMessageElement(localName))
			return;
		
		// Depth 1 is the document element, 2 a segment, 3 an element and 4 a component.
		++m_depth;
		try {
	    	switch (m_depth) {
            case 1:
				try {
					m_out.write(startElement1(nsURI, localName, qName)
                        .getBytes(m_encoding));
				} catch (InvalidFormatException ife) {
					throw new SAXException(ife);
				}
				break;
            case 2:
				m_segname = localName;
				m_out.write(EDI.prefixOnly(m_segname).getBytes(m_encoding));
				// Element numbering restarts at 1 for each segment.
				m_ecount = 1;
				break;
            case 3:
				// A new element starts with no components and assumes plain text until a depth-4
				// child appears.
				m_scount = 1;
				m_third = true;
				m_forth = null;
				break;
	    	case 4:
        		m_third = false;
				break;
	    	}
		} catch (IOException ioe) {
	    	throw new SAXException(ioe);
		}
    }

   /**
    * Signals the end of an element in the document.
    */
    public void endElement(String nsURI, String localName, String qName)
		throws SAXException {
		// stylus studio Mesage Type Target
		if (localName.startsWith("GROUP_") || isMessageElement(localName)) {
			m_chars.delete(0, m_chars.length());
			return;
		}
		
		try {
	    	int ix;
	    	switch(m_depth) {
            case 2:
				// After the segment body comes its terminator byte, then the optional line ending.
				m_out.write(getSegment());
				if (m_segmentEol != null)
		    		m_out.write(m_segmentEol.getBytes(m_encoding));
				break;
            case 3:
				// When m_tagDigits is zero, the element number is whatever follows the last dot,
				// so "BGM.3" gives 3. Otherwise it is the digits right after the segment name:
				// with 2 digits, "BGM03" gives 3.
				if (m_tagDigits == 0)
		    		ix = Integer.parseInt(localName.substring(
                        localName.lastIndexOf('.') + 1));
				else
		    		ix = Integer.parseInt(localName.substring(
		        		m_segname.length(),
		        		m_segname.length() + m_tagDigits));
			// One element separator is written for each position up to ix, with m_ecount starting
			// at 1. BGM01 writes one, and a following BGM03 writes two, so the skipped element 02
			// stays as an empty field.
			while (m_ecount <= ix) {
		    	m_out.write(getElement());
		    	++m_ecount;
			}
			// m_third is still set only if no depth-4 child was seen, so the element's own text is
			// written. Otherwise the buffered components are written instead.
			if (m_third) {
		    	try {
					m_out.write(endElement3(
			    		nsURI, localName, qName, m_ecount)
						.getBytes(m_encoding));
		    	} catch (InvalidFormatException ife) {
					throw new SAXException(ife);
		    	}
			} else {
		    	// Each component in m_forth is preceded by a separator, including the first.
		    	// Dropping the leading one leaves the separators only between components.
		    	m_forth.deleteCharAt(0); //delete first separator in 4
		    	m_out.write(m_forth.toString().getBytes(m_encoding));
			}
			m_third = false;
			break;
            case 4:
				if (m_tagDigits == 0)
		    		ix = Integer.parseInt(localName.substring(
                        localName.lastIndexOf('.') + 1));
				else
		    		ix = Integer.parseInt(localName.substring(
		        		m_segname.length() + m_tagDigits,
		        		m_segname.length() + (m_tagDigits << 1)));
			if (m_forth == null)
		    	m_forth = new StringBuffer();
			// Skipped components are padded with empty fields the same way skipped elements are.
			while (m_scount <= ix) {
		    	m_forth.append((char)getComponent());
			++m_scount;
			}
	    	try {
				m_forth.append(
                    endElement4(nsURI, localName, qName, m_ecount, m_scount));
	    	} catch (InvalidFormatException ife) {
				throw new SAXException(ife);
	    	}
			break;
            default:
	    	}
            // The depth drops for every level, including 1 and deeper ones that write nothing.
            m_depth--;
			m_chars.delete(0, m_chars.length());
		} catch (IOException ioe) {
	    	throw new SAXException(ioe);
		}
    }

   /**
    * Signals character data in an element.
    */
    public void characters(char[] ach, int i, int j) throws SAXException {
		while (j-- > 0) {
	    	char ch = ach[i++];
	    	// Any data character equal to the segment, element or release symbol gets the release
	    	// character put before it. With '+' as element and '?' as release, "a+b" becomes
	    	// "a?+b". The component symbol is only checked once it has been set. These getters
	    	// assign defaults, so the first text seen fixes those symbols.
	    	if (ch == getSegment() || ch == getElement() ||
    		ch == getRelease() ||
    		(m_component != 0 && ch == getComponent()))
                m_chars.append((char)getRelease());
	    	m_chars.append(ch);
		}
    }

   /**
    * Processes the starting of the top-level element.
    */
    protected String startElement1(String nsURI, String localName,
    String qName) throws SAXException, IOException, InvalidFormatException {
		return "";
    }

   /**
    * Processes the ending of an element.
    */
    protected String endElement3(String nsURI, String localName,
    String qName, int elem)
		throws SAXException, IOException, InvalidFormatException {
		// By default the trimmed text of the element is written as is.
		return removeSpace(m_chars);
    }
    
   /**
    * Processes the ending of a component.
    */
    protected String endElement4(String nsURI, String localName,
    String qName, int elem, int comp)
		throws SAXException, IOException, InvalidFormatException {
		return removeSpace(m_chars);
    }
    
    /**
     * Each symbol getter picks a default on first use and keeps it. After that, an edi_ processing
     * instruction with a different value is rejected by doEDIPI.
     */
    protected byte getComponent() {
		if (m_component == 0)
	    	m_component = best('c');
		return m_component;
    }

    protected byte getElement() {
		if (m_element == 0)
	   		m_element = best('e');
		return m_element;
    }

    protected byte getDecimal() {
		if (m_decimal == 0)
	   		m_decimal = best('d');
		return m_decimal;
    }

    protected byte getRelease() {
		if (m_release == 0)
	   		m_release = best('r');
		return m_release;
    }

    protected byte getRepeat() {
		if (m_repeat == 0)
	   		m_repeat = best('p');
		return m_repeat;
    }

    protected byte getSegment() {
		if (m_segment == 0)
	   		m_segment = best('s');
		return m_segment;
    }

    protected byte getTertiary() {
		if (m_tertiary == 0)
	   		m_tertiary = best('t');
		return m_tertiary;
    }

    private void setComponent(byte c) {
		if (m_component == 0)
	   		m_component = best('c', c);
    }

    private void setElement(byte c) {
		if (m_element == 0)
	   		m_element = best('e', c);
    }

    private void setDecimal(byte c) {
		if (m_decimal == 0)
	   		m_decimal = best('d', c);
    }

    private void setRelease(byte c) {
		if (m_release == 0)
	   		m_release = best('r', c);
    }

    private void setRepeat(byte c) {
		if (m_repeat == 0)
	   		m_repeat = best('p', c);
    }

    private void setSegment(byte c) {
		if (m_segment == 0)
	   		m_segment = best('s', c);
    }

    private void setTertiary(byte c) {
		if (m_tertiary == 0)
	   		m_tertiary = best('t', c);
    }

    /**
     * A hinted symbol is accepted only if it differs from every symbol already held. Otherwise the
     * default from best(which) is used instead.
     */
    private byte best(char which, byte hint) {
		if (hint == m_component || hint == m_element ||
   		hint == m_decimal || hint == m_release || hint == m_repeat ||
   		hint == m_segment || hint == m_tertiary)
	        return best(which);
		return hint;
    }

    /**
     * Picks a default symbol: the first candidate in the list for this kind that no other symbol
     * already uses. Every symbol already assigned is removed from the list first, so two kinds
     * never end up sharing one character.
     */
    private byte best(char which) {
		StringBuffer sb;
		switch (which) {
	    case 'c':sb = new StringBuffer(":^;*+><");
            break;
        case 'd':
			// The locale decimal separator goes first, so it wins unless another symbol already
			// holds it.
			sb = new StringBuffer(9);
			sb.append(getSystemDecimal());
			sb.append(",.^_~'`:");
			break;
        case 'e':
			sb = new StringBuffer("+^|*:;!$");
			break;
	    case 'p':
			sb = new StringBuffer("~^&|:;'+");
			break;
	    case 'r':
			sb = new StringBuffer("?^\\/!&$%");
			break;
	    case 's':
			sb = new StringBuffer("'^~>*+:&");
			break;
	    case 't':
			sb = new StringBuffer("&^~|:;'+");
			break;
        default:
			sb = new StringBuffer("'^~>*+:&");
		}
		
		yank(sb, m_segment);
		yank(sb, m_element);
		yank(sb, m_release);
		yank(sb, m_component);
		yank(sb, m_decimal);
		yank(sb, m_repeat);
		yank(sb, m_tertiary);
		return (byte)sb.charAt(0);
    }

    private void yank(StringBuffer sb, byte c) {
		for (int i=0; i<sb.length(); ++i)
	    	if (sb.charAt(i) == (char)c)
				sb.deleteCharAt(i);
    }
    
    /**
     * Handle Stylus Studio PI.
     */
    protected boolean doEDIPI(String target, String data, StringBuffer error) {
		// Returns false for anything that is not a non-empty edi_ instruction, so the caller
		// passes it on. Returns true when the instruction was handled, with error left empty on
		// success.
		if (target == null || data == null ||
    	!target.startsWith("edi_") || data.length() == 0)
	    	return false;
		char m = ' ';
		// Each recognised target maps to the one-letter kind used by best() and the getters.
		if (target.equals("edi_segment")) m = 's';
		else if (target.equals("edi_release")) m = 'r';
		else if (target.equals("edi_element")) m = 'e';
		else if (target.equals("edi_component")) m = 'c';
		else if (target.equals("edi_repeat")) m = 'p';
		else if (target.equals("edi_decimal")) m = 'd';
		else if (target.equals("edi_tertiary")) m = 't';
		else return false;
		// Dropping the "edi_" prefix leaves the symbol's name, such as "segment", for use in error
		// text.
		byte b = (byte)decodeSymbol(
            target.substring(4), data, error);
		if (error.length() > 0)
	    	return true;
		// Conflicts are checked before any symbol is set, so a rejected instruction changes
		// nothing. Repeating the same value is allowed.
		switch (m) {
		case 's':
	    	if (m_segment != 0 && m_segment != b)
				error.append(
                    "The segment symbol has already been set");
	    	break;
		case 'e':
	    	if (m_element != 0 && m_element != b)
				error.append(
                    "The element symbol has already been set");
	    	break;
		case 'r':
	    	if (m_release != 0 && m_release != b)
				error.append(
                    "The release symbol has already been set");
	    	break;
		case 'c':
	    	if (m_component != 0 && m_component != b)
				error.append(
                    "The component symbol has already been set");
	    	break;
		case 'p':
	    	if (m_repeat != 0 && m_repeat != b)
				error.append(
                    "The repeat symbol has already been set");
	    	break;
		case 'd':
	    	if (m_decimal != 0 && m_decimal != b)
				error.append(
                    "The decimal symbol has already been set");
	    	break;
		case 't':
	    	if (m_tertiary != 0 && m_tertiary != b)
				error.append(
                    "The tertiary symbol has already been set");
	    	break;
		}
		if (error.length() > 0)
	    	return true;
		switch (m) {
		case 's':
	    	setSegment(b);
	    	break;
		case 'e':
	    	setElement(b);
	    	break;
		case 'r':
	    	setRelease(b);
	    	break;
		case 'c':
	    	setComponent(b);
	    	break;
		case 'p':
	    	setRepeat(b);
	    	break;
		case 'd':
	    	setDecimal(b);
	    	break;
		case 't':
	    	setTertiary(b);
	    	break;
		}
		return true;
    }

    /**
     * {name} is the name to describe the symbol (e.g. "segment").
     * {data} is the value of the symbol (e.g. "'").
     * {error} is where any error text can be placed.
     */
    static public int decodeSymbol(String name, String symbol,
    StringBuffer error) {
		int c;
		error.delete(0, error.length());
		c = -1;
		// Plain characters are scanned through, so the last one counts;
		// a recognised escape sequence ends the scan.
		scan:
		for (int i = 0; i < symbol.length(); i++) {
	    	c = symbol.charAt(i);
	    	if (c != '\\')
				continue;
			// A lone trailing backslash stays as the symbol itself.
			if (i == symbol.length() - 1)
	    		break;
			c = symbol.charAt(++i);
			switch (c) {
	        case 'f' : c = '\f'; break scan;
	        case 'n' : c = '\n'; break scan;
	        case 'r' : c = '\r'; break scan;
	        case 't' : c = '\t'; break scan;
	        case 'b' : c = '\b'; break scan;
	        case '\\':           break scan;
	        // The octal loop starts on the digit just read, so that digit is counted. The hex and
	        // decimal loops first skip the 'x' or '#'.
	        case '0' : case '1' : case '2' : case '3' :
	        case '4' : case '5' : case '6' : case '7' :
				c = 0;
				for ( ; i<symbol.length(); ++i) {
					char h = symbol.charAt(i);
	        		if (h < '0' || h > '7')
			    		break;
	        		c = c * 8 + h - '0';
				}
	    		break scan;
	        case 'x':
				c = 0;
				for (++i; i<symbol.length(); ++i) {
	    			char h = symbol.charAt(i);
	    			if (h >= '0' && h <= '9')
						h -= '0';
	    			else if (h >= 'A' && h <= 'F')
						h = (char)(h-'A'+10);
	    			else if (h >= 'a' && h <= 'f')
						h = (char)(h-'a'+10);
	    			else
						break;
                    c = c * 16 + h;
				}
				break scan;
	        case '#':
				c = 0;
				for (++i; i<symbol.length(); ++i) {
	    			char h = symbol.charAt(i);
	    			if (h < '0' || h > '9')
	        			break;
	    			c = c * 10 + h - '0';
				}
				break scan;
	        }
		}
		// Spaces, letters, digits and anything above 126 are rejected
		if ((c == ' ') ||
		(c >= '0' && c <= '9') ||
		(c >= 'A' && c <= 'Z') ||
		(c >= 'a' && c <= 'z') ||
		(c > 126)) { // beyond printable ASCII
	    	error.append('"');
	    	error.append(c);
	    	error.append("\" (\\u");
	    	error.append(Integer.toHexString(c));
	    	error.append(") not valid as a ");
	   		error.append(name);
	   		error.append(" symbol");
	   		// -1 is returned only together with error text. Callers must check error before using
	   		// the value.
	   		return -1;
		}
		return c;
    }

   /**
    * Remove leading and trailing whitespace from a string.
    * @param sb Text whose leading and trailing spaces are to be removed.
	* @return String containing trimmed text.
	*/
	protected String removeSpace(StringBuffer sb) {
	    int left = 0;           // 0-based char pos of first non-" " char
	    int right = sb.length() - 1; // 0-based char pos of last non-" " char

		// Scan from outside towards inside
		// looking for the first relevant char.
	    while (left <= right && " \n\r\t".indexOf(sb.charAt(left)) != -1)
       		++left;
       
	    // An all-whitespace buffer makes left pass right, which gives an empty string. "  ab \n"
	    // gives "ab".
	    while (left <= right && " \n\r\t".indexOf(sb.charAt(right)) != -1)
	       	--right;

	    return sb.substring(left, right+1);
	}

}

/* Local Variables: */
/* c-basic-offset:4 */
/* End: */
