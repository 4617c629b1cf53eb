package com.pelvinix.adapter.edi;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.XMLSerializer;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

//
// Top-level class for parsing EDIFACT formatted data.
//
public class EDIFACT extends Dialect {
    //
    // Constructors.
    //
    EDIFACT() {
	// V4 is assumed until an interchange header says otherwise, so instances made only for schema
	// or version lookup resolve "ET?" to the syntax 4 element types.
	super();
	m_v4 = true;
    }

    EDIFACT(Parser parser) {
	super(parser);
    }

    EDIFACT(OutputStream out) {
	super(out);
    }

    //
    // Information functions.
    //
    public char getCode() {
	return 'E';
    }

    public String getName() {
	return "EDIFACT";
    }

    public String getEANCOM() {
	return m_EANCOM;
    }

    //
    // Override superclass methods, to keep track of when we enter & leave
    // a group.
    //
    private char m_nix = ' ';                          // [IN] for this packet

    private String m_msg = null;	               // current message

    protected String getMessageStart(StringBuffer segment) {
	if (segment.length() < 4) return null;

        // Get the segment being processed.
        if (segment.charAt(0) != 'U') return null;
        if ("NI".indexOf(segment.charAt(1)) == -1) return null;
        if (segment.charAt(2) != 'H') return null;

	//
	// If this is a 'UNH' or 'UIH', look for the message type identifier.
	//
        if (segment.charAt(3) != m_parser.getElementSeparator()) return null;

	StringBuffer element = new StringBuffer();
	int ofs = 4;

	// Only UNH carries a message reference number before the message identifier, so the first
	// element is skipped for batch data.
	if (m_nix == 'N') ofs += m_parser.getNextElement(segment, element, ofs)+1;

	m_parser.getNextElement(segment, element, ofs);
	StringBuffer component = new StringBuffer();
	m_parser.getNextComponent(element, component, 0);
	m_msg = component.toString();
	return m_msg;
    }

    protected String getMessageEnd(StringBuffer segment) {
	if (segment.length() < 4) return null;

        // Get the segment being processed.
        if (segment.charAt(0) != 'U') return null;
        if (segment.charAt(1) != m_nix) return null;
        if (segment.charAt(2) != 'T') return null;
        if (segment.charAt(3) != m_parser.getElementSeparator()) return null;

	// Returns the identifier saved by the matching header and clears it; this gives null when no
	// header has been seen.
	String m = m_msg;
	m_msg = null;

	return m;
    }

    //
    // Check to see if this is a 'UNG' segment.
    //
    protected boolean isGroupStart(String segment) {
	if (segment.length() < 3) return false;
        if (segment.charAt(0) != 'U') return false;
        if (segment.charAt(1) != m_nix) return false;
        if (segment.charAt(1) != 'N') return false;
        if (segment.charAt(2) != 'G') return false;
	if (segment.length() == 3) return true;

	//
	// Otherwise the tag must be followed by an element separator.
	//
	if (segment.length() < 5) return false;

	if (segment.charAt (3) == m_parser.getElementSeparator())
	    return true;
	else
	    return false;
    }

    //
    // Check to see if this is a 'UNE' segment.
    //
    protected boolean isGroupEnd(String segment) {
	if (segment.length() < 3) return false;
        if (segment.charAt(0) != 'U') return false;
        if (segment.charAt(1) != m_nix) return false;
        if (segment.charAt(1) != 'N') return false;
        if (segment.charAt(2) != 'E') return false;
	if (segment.length() == 3) return true;

	//
	// Otherwise the tag must be followed by an element separator.
	//
	if (segment.length() < 5) return false;

	if (segment.charAt (3) == m_parser.getElementSeparator())
	    return true;
	else
	    return false;
    }

    //
    // Get an InputStream to read resources from.
    //
    // The "ET?" prefix selects the syntax version 3 or 4 tables.  Body
    // tables for groups, segments, elements & messages fall back to the
    // matching header tables when no body table is present.
    //
    private boolean m_v3 = false;
    private boolean m_v4 = false;

    public InputStream getResource(String prefix, String version,
			String suffix, boolean mandatory)
			throws InvalidFormatException {
	// Element type tables depend on the syntax version.
	if (prefix.equals("ET?")) {
	    if (m_v3) {
		return super.getResource("ET3", version, suffix, mandatory);
	    } else if (m_v4) {
		return super.getResource("ET4", version, suffix, mandatory);
	    }
	}

	// Try the body table, then the header table.
	if ("GSEM".indexOf(prefix.charAt(1)) != -1
	    && prefix.charAt(2) == 'B') {

	    InputStream is = super.getResource(prefix, version, suffix, false);
	    if (is != null) return is;

	    String header = new StringBuffer().append(prefix.substring(0, 2))
						.append('H')
						.append(prefix.substring(3))
						.toString();
	    is = super.getResource(header, version, suffix, false);
	    if (is != null) return is;
	}
      
	return super.getResource(prefix, version, suffix, mandatory);
    }

    //
    // Code page encoding tables.
    //
    protected static HashMap m_encoding0001 = new HashMap(13);
    protected static HashMap m_encoding0133 = new HashMap(9);

    protected static String lookupEncoding0001(String S0001) {
	return (String) m_encoding0001.get(S0001);
    }

    protected static String lookupEncoding0133(String S0133) {
	return (String) m_encoding0133.get(S0133);
    }

    //
    // Return the table version key for the current message version &
    // release number.  The older directories (88, 90 version 2, 902, 911,
    // 921, 932) map to fixed keys; all others are the version number
    // followed by the release number.
    //
    protected String getVerRel () {
	// Older directories map to fixed keys; for example release "88" gives "881". Any other pair is
	// version plus release, so "D" and "96A" give "D96A".
	if (m_parser.getMessageReleaseNumber().equals("88"))
	    return "881"; else

	if (m_parser.getMessageReleaseNumber().equals("90") &&
	    m_parser.getMessageVersionNumber().equals("2"))
	    return "902"; else

	if (m_parser.getMessageReleaseNumber().equals("902"))
	    return "902"; else

	if (m_parser.getMessageReleaseNumber().equals("911"))
	    return "911"; else

	if (m_parser.getMessageReleaseNumber().equals("921"))
	    return "921"; else

	if (m_parser.getMessageReleaseNumber().equals("932"))
	    return "932"; else

	    return new StringBuffer().append(m_parser.getMessageVersionNumber())
				    .append(m_parser.getMessageReleaseNumber())
				    .toString();
    }

    //
    // Return a comma separated list of EDIFACT version identifiers.
    //
    // The list holds the fixed older versions, followed by every "Dyyx"
    // directory (up to next year) for which a message table resource
    // can be found.
    //
    public static String getVersions () { return getVersions("EMB"); }

    protected static String getVersions (String messagePrefix) {
	EDIFACT edifact = new EDIFACT();

	StringBuffer list = new StringBuffer(100);
	StringBuffer file = new StringBuffer("D???");
	int stop = Calendar.getInstance().get(Calendar.YEAR)+1;

	list.append ("881,902,911,921,932,S93A");

	// Each year and step letter A to Y forms a "Dyys" name; 1990 step A gives "D90A" and 2003 step
	// B gives "D03B". Names with no message table are skipped silently.
	for (int year = 1990; year <= stop; year++) {
	    for (char step = 'A'; step < 'Z'; step++) {
		char c1 = (char) (((year-(year % 10))%100)/10 + '0');
		char c2 = (char) ((year % 10) + '0');
		char c3 = step;
		file.setCharAt(1, c1);
		file.setCharAt(2, c2);
		file.setCharAt(3, c3);

		try {
		    InputStream is = edifact.getResource (
				    messagePrefix, file.toString(), null,
				    false);
		    if (is != null) {
			// The list already starts with the fixed versions, so a comma is always added here.
			if (list.length() > 0) {
			    list.append(',');
			}
			list.append(file);

			is.close();
		    }
		} catch (InvalidFormatException ife) {
		} catch (IOException ioe) {
		}
	    }
	}

	return list.toString();
    }

    //
    // Return a list of all the available message types/subset/versions.
    //
    public static String getMessages (String versions) {
	return getMessages (new EDIFACT(), "EMB", versions);
    }

    protected static String
    getMessages (Dialect dialect, String messagePrefix, String versions)
    {
	StringBuffer list = new StringBuffer(1000);
	// Each comma-separated version is handled in turn. A version whose table cannot be read adds
	// nothing, and the rest still run.
	while (versions.length() > 0) {
	    String version;
	    if (versions.indexOf(',') == -1) {
		version = versions;
		versions = "";
	    } else {
		version = versions.substring(0, versions.indexOf(','));
		versions = versions.substring(versions.indexOf(',')+1);
	    }

	    TreeMap tm = new TreeMap();
	    try {
		InputStream is = dialect.getResource(messagePrefix, version, null, true);

		Properties p = new Properties();
		p.load(is);
		is.close();

		Enumeration e = p.propertyNames();
		while (e.hasMoreElements()) {
		    String key = (String) e.nextElement();
		    String value = p.getProperty(key);

		    // EANCOM message values carry a leading field before the first comma, which is dropped
		    // from the listing.
		    if (dialect instanceof EANCOM && value != null &&
			value.indexOf(',') != -1)
			value = value.substring(value.indexOf(',')+1);

		    key = new StringBuffer().append(version)
					    .append("=")
					    .append(key)
					    .toString();
		    // Each line reads "version=type=name". Lines are sorted by "version=type" within a
		    // version, and versions keep their input order.
		    tm.put(key, new StringBuffer().append(key)
						.append('=')
						.append(value)
						.toString());
		}
	    } catch (InvalidFormatException ife) {
	    } catch (IOException ioe) {
	    }

	    for (Iterator i = tm.values().iterator(); i.hasNext(); ) {
		if (list.length() > 0) {
		    list.append('\n');
		}
		list.append ((String) i.next());
	    }
	}

	return list.toString();
    }

    //
    // Create an XML-Schema document for this message version.
    //
    public static String
    getSchema (String file, int flags, String version, String message)
    {
	Flags f = new Flags('E', flags);
	FileOutputStream os = null;

	try {
	    // An empty string means success; otherwise the exception's message is returned, and the
	    // file stream is closed on both paths.
	    StreamResult sr = new StreamResult (os = new FileOutputStream (file));
	    sr.setSystemId (file);
	    getSchema (sr, f, version, message);
	    sr.getOutputStream().flush();
	    sr.getOutputStream().close();
	    return "";
	} catch (Exception e) {
	    if (os != null) try { os.close(); } catch (IOException ioe) {}
	    return e.getMessage();
	}
    }

    public static void getSchema (StreamResult sr, Flags flags,
				String version, String message)
				throws InvalidFormatException, IOException
    {
	//
	// Load in all the tables needed:
	//
	//    xmb -> message long name (documentation)
	//    xgb -> message structure
	//    xcb -> list of composites
	//    xeb -> list of elements
	//    xsb -> list of segments
	//
	EDIFACT edifact = new EDIFACT();
	InputStream is;
	String documentation = "";

	try {
	    is = edifact.getResource ("EMB", version, null, true);
	    Properties xmb = new Properties();
	    xmb.load (is);
	    is.close();
	    documentation = xmb.getProperty (message);
	} catch (InvalidFormatException ife) {
	}

	Properties xgb = new Properties();
	is = edifact.getResource ("EGB", version, message, true);
	xgb.load (is);
	is.close();

	String SG0 = xgb.getProperty ("$SG0");
	xgb.setProperty ("$SG0", SG0);
	
	Properties xsb = new Properties();
	is = edifact.getResource ("ESB", version, null, true);
	xsb.load (is);
	is.close();

	String header;
        // This is a substring test against the fixed list, plus any 199x directory other than
        // 1999: "D96A" gives 30000, "D99A" gives 40000 and "D03A" gives 40100.
        if ("881,902,911,921,932,S93A".indexOf(version) != -1 ||
	    (version.charAt(1) == '9' && version.charAt(2) != '9'))
	    header = "30000";
	else if ("D99A,D99B,D00A,D00B,D01A,D01B,D01C,D02A".indexOf(version) != -1)
	    header = "40000";
	else
	    header = "40100";

	flags.setEdifactGroups (header);
	is = edifact.getResource ("ESH", header, null, true);
	xsb.load (is);
	is.close();

	Properties xeb = new Properties();
	is = edifact.getResource ("EEH", header, null, true);
	xeb.load (is);
	is.close();

	is =  edifact.getResource ("EEB", version, null, true);
	xeb.load (is);
	is.close();

	Properties xcb = new Properties();
	is =  edifact.getResource ("ECB", version, null, false);
	if (is != null) {
	    xcb.load (is);
	    is.close();
	}

	//
	// 1.  Generate the XML-Schema header.
	//
	TreeSet st = new TreeSet();
	TreeSet et = new TreeSet();

	XMLWriter xw = new XMLSerializer (sr.getOutputStream());

	try {
	    Schema.getSchemaHeader (xw, "EDIFACT", flags, st, version, message,
		    		    documentation);

	    //
	    // 2.  Generate the top level 'xsd:sequence' (named "$SG0").
	    //
	    Schema.getSequence (xw, xgb, "$SG0", flags);
	    Schema.getSchemaMiddle (xw);

	    Schema.getGroup (xw, xgb, flags);
	    Schema.getComplexTypes (xw, xgb, xsb, xcb, xeb, st, et, flags);
	    // The header key's first digit picks the element type table, "ET3" or "ET4".
	    Schema.getSimpleTypes (xw, edifact, flags, et, xeb,
		    		"ET" + header.charAt(0), version);

	    //
	    // Finally, generate the footer.
	    //
	    Schema.getSchemaFooter (xw);
	} catch (SAXException saxe) {
	    // An IOException carried inside the SAX error is rethrown as itself; any other cause is
	    // wrapped with the SAX error kept as its cause.
	    if (saxe.getException() instanceof IOException) {
		throw (IOException) saxe.getException();
	    }

	    IOException ioe = new IOException (saxe.getMessage());
	    ioe.initCause (saxe);
	    throw ioe;
	}

	xw.flush();
    }

    //
    // Methods to convert EDIFACT to XML.
    //
    protected boolean isMessageElement(String localName) {
	// A message element name is exactly six ASCII capital letters, such as "CONTRL".
	if (localName == null || localName.length() != 6) return false;
	for (int i = 0; i < 6; i++) {
	    if (localName.charAt(i) < 'A' || localName.charAt(i) > 'Z')
		return false;
	}
	return true;
    }

    protected String startElement1 (String uri, String localName, String qName)
				throws SAXException, IOException,
				InvalidFormatException
    {
	// The UNA service string advice is emitted once, before the first element, in the order:
	// component, element, decimal mark, release character, a space, then the segment terminator.
	if (m_dosetup) {
	    m_dosetup = false;
	    StringBuffer sb = new StringBuffer(12);
	    sb.append ("UNA");
	    sb.append ((char) getComponent());
	    sb.append ((char) getElement());
	    sb.append ((char) getDecimal());
	    sb.append ((char) getRelease());
	    sb.append (' ');
	    sb.append ((char) getSegment());
	    if (m_segmentEol != null) sb.append (m_segmentEol);
	    return sb.toString();
	}

	return "";
    }

    protected String endElement4(String uri, String localName, String qName,
		int ecount, int scount) throws SAXException, IOException,
		InvalidFormatException
    {
	String value;
	String encoding;
	String reference;

	if (localName.equals("UNB0101")) {
	    value = removeSpace (m_chars);
	    encoding = lookupEncoding0001 (value);
	    reference = "http://www.pelvinix.com/edifact/40100/0001.htm";
	} else if (localName.equals("UNB0104")) {
	    value = removeSpace (m_chars);
	    encoding = lookupEncoding0133 (value);
	    reference = "http://www.pelvinix.com/edifact/40100/0133.htm";
	} else {
	    return super.endElement4 (uri, localName, qName, ecount, scount);
	}

	if (encoding == null) {
	    throw new SAXException(
		new StringBuffer().append ("Element ")
				.append (localName)
				.append (" has a character encoding value of \"")
				.append (value)
				.append ("\" which this adapter does not understand.")
				.append (System.getProperty ("line.separator"))
				.append ("See ")
				.append (reference)
				.append (" for details.")
				.toString());
	}

	// An empty mapping means the current encoding is kept; an unknown code fails the conversion
	// instead.
	if (encoding.length() > 0) m_encoding = encoding;

	return value;
    }

    //
    // Derived classes can get a non-null value for this
    // member variable, if they can determine which
    // edition of the EANCOM standards is being used.
    // If this ends up being a non-null value, sniffMessage()
    // resets the tables to force a reload of the table
    // properties files.
    //
    protected String m_EANCOM = null;

    //
    // Code table entries.
    //
    static {
	m_encoding0001.put ("UNOA", "");
	m_encoding0001.put ("UNOB", "");
	m_encoding0001.put ("UNOC", "iso8859-1");		// ISO latin 1
	m_encoding0001.put ("UNOD", "iso8859-2");		// ISO latin 2
	m_encoding0001.put ("UNOE", "iso8859-5");		// ISO latin/cyrillic
	m_encoding0001.put ("UNOF", "iso8859-7");		// ISO latin/Greek
	m_encoding0001.put ("UNOG", "iso8859-3");		// ISO latin 3
	m_encoding0001.put ("UNOH", "iso8859-4");		// ISO latin 4
	m_encoding0001.put ("UNOI", "iso8859-6");		// ISO latin/arabic
	m_encoding0001.put ("UNOJ", "iso8859-8");		// ISO latin/hebrew
	m_encoding0001.put ("UNOK", "iso8859-9");		// ISO latin 5
	m_encoding0001.put ("UNOX", "iso-2022-jp");
	m_encoding0001.put ("UNOY", "utf-8");

	m_encoding0133.put ("1", "");
	m_encoding0133.put ("2", "");
	m_encoding0133.put ("4", "windows-850");
	m_encoding0133.put ("5", "ucs-2");
	m_encoding0133.put ("6", "ucs-4");
	m_encoding0133.put ("7", "utf-8");
	m_encoding0133.put ("8", "utf-16");
	m_encoding0133.put ("ZZZ", "");				// Mutually agreed code
    }

    //
    // See if the segment being processed is the start of an EDIFACT
    // interchange.  Returns one of the following values:
    //
    // <ul>
    // <li>1 -- start of an EDIFACT interchange</li>
    // <li>2 -- start of a message</li>
    // <li>3 -- start of segment content</li>
    // </ul>
    //
    int sniffVersion (StringBuffer segment)
			throws IOException, InvalidFormatException
    {
	// Segments shorter than nine characters are reported as the start of an interchange.
	if (segment.length() < 9) return 1;
	if (segment.charAt(0) != 'U') return 3;

	//
	// Ignore segments which are not 'UNA' or 'UNB'.
	//
	if (segment.charAt(1) == 'I' && segment.charAt(2) != 'B')
	    return 3;
	if (segment.charAt(1) == 'N') {
	    if (segment.charAt(2) == 'A')
		return 1;
	    else if (segment.charAt(2) == 'H')
		return 2;
	    else if (segment.charAt(2) != 'B') return 3;
	}

	if (segment.charAt(3) != m_parser.getElementSeparator())
	    return 3;

	//
	// Start of an EDIFACT interchange.  Get the setup information.
	//
	m_nix = segment.charAt(1);
	// The interactive check runs only once a message release is known; before the first message,
	// UIB passes through.
	if (m_nix == 'I' && m_parser.getMessageReleaseNumber() != null &&
	    !supportsInteractive(getVerRel())) {
	    throw new InvalidFormatException (
		new StringBuffer()
		    .append("Interactive (UIB) segments not supported in ")
		    .append("version ")
		    .append(getVerRel())
		    .append(" of the standard.")
		    .toString());
	}

	String seg = segment.substring(0, 3);

	StringBuffer element = new StringBuffer();
	getNextElement (segment, element, 4);

	//
	// Syntax Identifier (S001).
	//
	StringBuffer component = new StringBuffer();
	getNextComponent (element, component, 0);

	String s = component.toString();
	String e = lookupEncoding0001(s);

	if (e == null) {
	    throw m_parser.formatIFE(seg, null, s, 4,
					new StringBuffer()
					.append("Unknown Syntax identifier")
					.append(" value \"")
					.append(s)
					.append('"')
					.toString());
	} else if (e.length() > 0)
	    m_parser.setEncoding(e);
	else if (m_parser.getEncoding() == null)
	    m_parser.setEncoding("ISO-8859-1");

	//
	// Syntax Version Number (0002).
	//
	getNextComponent (element, component, 5);
	m_parser.setSyntaxVersion(component.toString());

	m_v3 = m_parser.getSyntaxVersion().equals("3") ||
	       m_parser.getSyntaxVersion().equals("2") ||
	       m_parser.getSyntaxVersion().equals("1");
	m_v4 = m_parser.getSyntaxVersion().equals("4");

	// Interactive headers need syntax 4, so a UIB with syntax 1 to 3 ends in the unrecognized
	// syntax version error below.
	if (m_v3 && segment.charAt(1) == 'I') m_v3 = false;

	if (!m_v3 && !m_v4) {
	    throw m_parser.formatIFE(seg, null,
				m_parser.getSyntaxVersion(),
				5, "Unrecognized EDIFACT syntax version");
	}

	// The version component starts at offset 5, after a four-character syntax identifier and its
	// separator, so the next component starts at its length plus 6; for "UNOC:4:..." that is 7.
	int pos = component.length() + 6;

	//
	// Service code list directory version number.
	//
	if (pos < element.length()) {
	    getNextComponent (element, component, pos);
	    m_parser.setSystemVersion (component.toString());
	    pos += component.length() + 1;
	}

	//
	// Character encoding (0133).
	//
	if (pos < element.length()) {
	    getNextComponent (element, component, pos);

	    s = component.toString();
	    if (s.length() > 0) {
		e = lookupEncoding0133(s);

		if (e == null) {
		    throw m_parser.formatIFE(seg, null,
						s, pos,
						new StringBuffer()
						.append("Unrecognized")
						.append(" character encoding")
						.append(" value \"")
						.append(s)
						.append('"')
						.toString());
		} else if (e.length() > 0)
		    m_parser.setEncoding(e);
	    }

	    pos += component.length() + 1;
	}

	//
	// Syntax release number.
	//
	if (pos < element.length()) {
	    getNextComponent (element, component, pos);
	    m_parser.setSyntaxRelease (component.toString());
	}

	if (m_parser.getEncoding().length() > 0) {
	    m_parser.switchEncoding();
	}

	//
	// Base header segments on the syntax version/release, and set
	// the table version to a default value now.
	//
	m_parser.setHeaderSegments ("30000");
	String eh = "30000";
	m_parser.setTableVersion ("04B");

	if (m_v4) {
	    // For syntax 4, release 1 selects the 40100 headers, and release 0 or any other value
	    // selects 40000; syntax 1 to 3 keeps 30000.
	    switch (AdapterBase.toInteger(m_parser.getSyntaxRelease(), 10)) {
		case 1:
		    m_parser.setHeaderSegments ("40100");
		    eh = "40100";
		    break;

		case 0:
		default:
		    m_parser.setHeaderSegments ("40000");
		    eh = "40000";
		    break;
	    }
	}

	//
	// Load the header segment descriptions.
	//
	InputStream is = getResource ("ESH", m_parser.getHeaderSegments(),
				null, m_parser.getValidate());
	if (is != null) {
	    m_parser.loadSegments (is);
	    is.close();
	}

	//
	// Load the header element description.
	//
	is = getResource ("EEH", eh, null, m_parser.getValidate());
	if (is != null) {
	    m_parser.loadElements (is);
	    is.close();
	}

	//
	// Load the header composite elements (if present).
	//
	is = getResource ("ECH", eh, null, false);
	if (is != null) {
	    m_parser.loadComposites (is);
	    is.close();
	}

	return 2;
    }

    //
    // See if the segment being processed is the start of an EDIFACT
    // message.  Returns 3 (start of segment content), or the current
    // state for group header & trailer segments.
    //
    int sniffMessage (StringBuffer segment)
		throws IOException, InvalidFormatException
    {
	if (segment.length() < 9) return 3;
	if (segment.charAt(0) != 'U') return 3;

	// The first header or group segment fixes 'N' or 'I' for the interchange when no UNB or UIB
	// has set it; later segments with the other letter are ordinary content.
	if (m_nix == ' ') {
	    if (segment.charAt(1) != 'I' && segment.charAt(1) != 'N')
		return 3;

	    m_nix = segment.charAt(1);
	    if (m_nix == 'I' && !supportsInteractive(getVerRel())) {
		throw new InvalidFormatException (
		    new StringBuffer()
			.append("Interactive (UIH|UIT) segments not")
			.append(" supported in version ")
			.append(getVerRel())
			.append(" of the standard.")
			.toString());
	    }
	} else if (segment.charAt(1) != m_nix) {
	    return 3;
	}

	if (segment.charAt(1) == 'I' && m_v3) {
	    throw new InvalidFormatException (
		new StringBuffer()
		    .append("Interactive (UIH|UIT) segments not")
		    .append(" supported in syntax version ")
		    .append(m_parser.getSyntaxVersion())
		    .append(" of the standard.")
		    .toString());
	}

	if (segment.charAt(3) != m_parser.getElementSeparator())
	    return 3;

	//
	// Check for 'xxG' & 'xxE' segments.
	//
	if (segment.charAt(2) == 'G') {
	    setGroup(segment.substring(0, 3));
	    return m_parser.getState();
	} else if (segment.charAt(2) == 'E') {
	    unsetGroup(segment.substring(0, 3));
	    return m_parser.getState();
	}

	//
	// See if this is a 'xxH' segment.
	//
	if (segment.charAt(2) != 'H') return 3;

	//
	// Start of a new message, get the message information.
	//
	StringBuffer element = new StringBuffer();
	StringBuffer component = new StringBuffer();

	int epos = 4;
	getNextElement (segment, element, epos);

	//
	// Skip the message reference number.
	//
	if (segment.charAt(1) == 'N') {
	    epos += element.length()+1;
	    getNextElement (segment, element, epos);
	}

	//
	// Message type identifier.
	//
	int cpos = 0;
	getNextComponent (element, component, cpos);

	String de0065 = component.toString();
	m_parser.setMessageType (de0065);

	cpos += component.length()+1;
	getNextComponent (element, component, cpos);

	//
	// Message version number.
	//
	String de0052 = component.toString();
	m_parser.setMessageVersionNumber (de0052);
	cpos += component.length()+1;
	getNextComponent (element, component, cpos);

	//
	// Message release number.
	//
	String de0054 = component.toString();
	m_parser.setMessageReleaseNumber (de0054);
	cpos += component.length()+1;

	//
	// Controlling agency (0051), association assigned code (0057)
	// & code list version number (0110).
	//
	String de0051 = null;
	String de0057 = null;
	String de0110 = null;

	// In interactive V4 headers, the component after the release is skipped before 0051 and 0057
	// are read; each read is guarded because those components are optional.
	if (m_v4 && segment.charAt(1) == 'I') {
	    if (cpos < element.length()) {
		getNextComponent (element, component, cpos);
		cpos += component.length()+1;
	    }

	    if (cpos < element.length()) {
		getNextComponent (element, component, cpos);
		de0051 = component.toString();
		cpos += component.length()+1;
	    }

	    if (cpos < element.length()) {
		getNextComponent (element, component, cpos);
		de0057 = component.toString();
		cpos += component.length()+1;
	    }
	}

	if ((m_v3 || m_v4) && segment.charAt(1) == 'N') {
	    getNextComponent (element, component, cpos);
	    de0051 = component.toString();
	    cpos += component.length()+1;
	    getNextComponent (element, component, cpos);
	    de0057 = component.toString();
	    cpos += component.length()+1;

	    //
	    // Code list version number, d/e 0110 (V4 only).
	    //
	    if (m_v4) {
		getNextComponent (element, component, cpos);
		if (cpos < element.length()) {
		    de0110 = component.toString();
		    m_parser.setCodeListVersionNumber (de0110);
		}
	    }
	}

	//
	// Detect EANCOM messages from the controlling agency & the
	// association assigned code.
	//
	if (getCode() == 'E' && de0052.equals("D") && de0051 != null &&
		(de0051.equals("UN") || de0051.equals("EN")) &&
		de0057 != null && de0057.startsWith("EAN")) {
	    if (de0054.equals("01B")) {
		m_EANCOM = "2002";
	    } else if (de0054.equals("96A")) {
		m_EANCOM = "2001";

		//
		// Compare the edition number to the standard cutoff for the
		// 2001 release.
		//
		Properties p = new Properties();
		InputStream is = getResource ("EMN", "2001", null, false);
		if (is != null) {
		    p.load(is);
		    is.close();

		    String get = (String) p.get (de0065);
		    if (get != null && get.indexOf(',') != -1) {
			get = get.substring (0, get.indexOf(','));
		    }

		    // The cutoff is the part of the table value before any comma, and the edition is the
		    // digits after "EAN" in 0057; "EAN008" gives 8. Editions below the cutoff are treated
		    // as the 1997 release.
		    int cutoff = AdapterBase.toInteger(get, 10);
		    int actual = AdapterBase.toInteger(de0057.substring(3), 10);

		    if (actual < cutoff) {
			m_EANCOM = "1997";
		    }
		}
	    }
	}

	//
	// Reset the tables.
	//
	if (!getVerRel().equals(m_parser.getTableVersion()) ||
	    getEANCOM() != null) {
	    m_parser.resetTables();
	    m_parser.setTableVersion(getVerRel());
	}

	//
	// If a 'CONTRL', 'AUTACK', or 'KEYMAN' message, use the service
	// message (header) tables.
	//
	String header = null;
	// CONTRL, AUTACK and KEYMAN take their tables from the header sets: version 3 or lower gives
	// 30000 and version 4 gives 40000 or 40100 by release. The table version then becomes the 0110
	// code list, or a fixed default when 0110 is absent. A version 4 message with any other
	// release leaves header null and uses the body tables.
	if ("CONTRL,AUTACK,KEYMAN".indexOf(m_parser.getMessageType()) != -1) {
	    int v = AdapterBase.toInteger(de0052, 10);
	    int r = AdapterBase.toInteger(de0054, 10);
	    String codelist = de0110;

	    if (v <= 3) {
		header = "30000";
		if (codelist == null) codelist = "06A";
	    } else if (v == 4 && r == 0) {
		header = "40000";
		if (codelist == null) codelist = "02A";
	    } else if (v == 4 && r == 1) {
		header = "40100";
		if (codelist == null) codelist = "06A";
	    }

	    m_parser.resetTables();
	    m_parser.setTableVersion (codelist);
	}

	//
	// Load the message names.
	//
	InputStream is;
	if (header != null) {
	    is = getResource (new StringBuffer().append(getCode()).append("MH")
						.toString(),
		    header, null, m_parser.getValidate());
	} else {
	    is = getResource (new StringBuffer().append(getCode()).append("MB")
						.toString(),
		    getVerRel(), null, m_parser.getValidate());
	}

	if (is != null) {
	    Properties p = new Properties();
	    p.load(is);
	    is.close();
	    m_parser.setMessageName (p.getProperty (m_parser.getMessageType()));
	}

	//
	// Load the segment descriptions.
	//
	if (header != null) {
	    is = getResource (new StringBuffer().append(getCode()).append("SH")
						.toString(),
					header, null, m_parser.getValidate());
	} else {
	    is = getResource (new StringBuffer().append(getCode()).append("SB")
						.toString(),
					getVerRel(), null, m_parser.getValidate());
	}

	if (is != null) {
	    //
	    // Get current versions of the standard header segments.  
	    //
	    InputStream ish = null;
	    // The current header segment version is loaded first, unless a service message already
	    // loads that same header version through the stream above.
	    if (header == null || !header.equals(m_parser.getHeaderSegments())) {
		ish = getResource (new StringBuffer().append(getCode()).append("SH")
						.toString(),
				    m_parser.getHeaderSegments(),
				    null, m_parser.getValidate());
	    }

	    // Header segments go into the emptied segment table before the message's own segments.
	    m_parser.resetSegments();
	    if (ish != null) m_parser.loadSegments(ish);

	    Properties p = new Properties();
	    expandSegmentSteps(is, p);
	    m_parser.loadSegments(p);

	    is.close();
	    if (ish != null) ish.close();
	}

	//
	// Load the element descriptions.
	//
	if (header != null) {
	    is = getResource (new StringBuffer().append(getCode()).append("EH")
						.toString(),
				    header, null, m_parser.getValidate());
	    if (is != null) {
		m_parser.loadElements (is);
		is.close();
	    }

	    //
	    // Load the composite descriptions.
	    //
	    is = getResource (new StringBuffer().append(getCode()).append("CH")
						.toString(),
				    header, null, false);
	    if (is != null) {
		m_parser.loadComposites (is);
		is.close();
	    }
	} else {
	    is = getResource (new StringBuffer().append(getCode()).append("EB")
						.toString(),
				    getVerRel(), null, m_parser.getValidate());
	    if (is != null) {
		m_parser.loadElements (is);
		is.close();
	    }

	    //
	    // Load the composite descriptions.
	    //
	    is = getResource (new StringBuffer().append(getCode()).append("CB")
						.toString(),
				getVerRel(),
				null, false);
	    if (is != null) {
		m_parser.loadComposites (is);
		is.close();
	    }
	}

	//
	// Load the message description.
	//
	Properties gb = null;
	if (header != null) {
	    is = getResource (new StringBuffer().append(getCode()).append("GH")
						.toString(),
				    header, m_parser.getMessageType(),
				    m_parser.getValidate());
	} else {
	    is = getResource (new StringBuffer().append(getCode()).append("GB")
						.toString(),
				    getVerRel(),
				    m_parser.getMessageType(),
				    m_parser.getValidate());
	}

	if (is != null) {
	    gb = new Properties();
	    gb.load(is);
	    is.close();

	    // "@GOTO" sends the message structure to another version's table, which is always
	    // required. The key is removed first so that it does not remain after the target's entries
	    // are merged over the current ones.
	    String copy = gb.getProperty ("@GOTO");
	    if (copy != null) {
		is = getResource (new StringBuffer().append(getCode())
						    .append(header == null ? "GB" : "GH")
		                    .toString(),
		            copy.trim(),
				    m_parser.getMessageType(), true);
		gb.remove("@GOTO");
		gb.load(is);
		is.close();
	    }
	}

	m_parser.loadMessage (gb);

	return 3;
    }

    //
    // See if the segment being processed is the end of an EDIFACT
    // message.  Returns one of the following values:
    //
    // <ul>
    // <li>2 -- start of a message</li>
    // <li>3 -- start of segment content</li>
    // </ul>
    //
    int sniffContent (StringBuffer segment)
			throws IOException, InvalidFormatException {
	if (segment.length() < 7) return 3;
	if (segment.charAt(0) != 'U') return 3;
	if (segment.charAt(1) != m_nix) return 3;
	if (segment.charAt(2) != 'T') return 3;
	if (segment.charAt(3) != m_parser.getElementSeparator()) return 3;

	//
	// End of the message; clear the message type & name.
	//
	m_parser.setMessageType (null);
	m_parser.setMessageName (null);

	return 2;
    }
    
    //
    // See if the segment is an 'xxE' trailer.  Returns either the current
    // state (if not 'xxE'), or 2 to indicate the start of an EDIFACT 
    // message.
    //
    int sniffClosing (StringBuffer segment)
			throws IOException, InvalidFormatException {
	// The segment must have at least three characters; any segment other than a trailer keeps the
	// current state.
	if (segment.charAt(2) == 'E') {
	    unsetGroup(segment.substring(0, 3));
	    return 2;
	} else {
	    return m_parser.getState();
	}
    }
}
