package com.pelvinix.adapter.edi;

import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.XMLSerializer;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * Manages ANSI X.12 syntax as the EDI parser and serializer.
 */

public class X12 extends Dialect {
    X12() {
        super();
    }

    X12(Parser sr) {
        super(sr);
    }

    X12(OutputStream out) {
        super(out);
    }

    /**
     * Gets the single-character code for this dialect.
     */

    public char getCode() {
        return 'X';
    }

    /**
     * Gets the textual name for this dialect.
     */

    public String getName() {
        return "X12";
    }

    /**
     * Opens a input stream for a resource for this dialect's implementation. When
     * the exact version is not found, the first six characters of the version are
     * tried, and for a version of the form 00nn000 the matching 00nn10 release.
     *
     * @param prefix    The subdirectory. Typically "XMB", "XSB", "XEB", or other
     *                   acronyms for the dialect's database tables.
     * @param version   The version directory.
     * @param suffix    The filename.
     * @param mandatory Set the true to throw an exception if the file is not
     *                   found, or false return null.
     * @exception InvalidFormatException Thrown when the file is missing and is
     *                                   mandatory.
     */

    public InputStream getResource(String prefix, String version, String suffix, boolean mandatory) throws InvalidFormatException {
        // return immediately when we have a match

        InputStream is = super.getResource(prefix, version, suffix, false);
        // Every lookup before the last is non-mandatory, so only the final exact-version retry can
        // throw. That retry also makes a total miss return null rather than a fallback stream.
        if (is != null) {
            return is;
        }

        // try the first six characters of a longer version

        if (version.length() > 6) {
            is = super.getResource(prefix, version.substring(0, 6), suffix, false);
            if (is != null) {
                return is;
            }
        }

        // if we have a raw six-digit version then try its "10" release,
        // e.g. 004010 for 004000

        if (version.length() == 6 && version.startsWith("00") && version.endsWith("000")) {
            is = super.getResource(prefix, version.substring(0, 4) + "10", suffix, false);
            // For example 004000 is served from 004010. A longer version such as 0040102 has
            // already tried 004010 above.
            if (is != null) {
                return is;
            }
        }

        // return last miss without an exception unless mandatory was set

        return super.getResource(prefix, version, suffix, mandatory);
    }

    private String m_msg = null;

    String getMessageStart(StringBuffer segment) {
        if (segment.length() < 3) {
            return null;
        }
        // Comparing the third character with the element separator keeps segments such as STX from
        // matching ST.
        if (segment.charAt(0) == 'S' && segment.charAt(1) == 'T' && segment.charAt(2) == m_parser.getElementSeparator()) {
            StringBuffer element = new StringBuffer();
            // ST01 starts right after "ST" and the separator, at offset 3.
            m_parser.getNextElement(segment, element, 3);
            // Kept so that the matching SE can report the same name, e.g. TS_850.
            m_msg = "TS_" + element.toString();
            return m_msg;
        } else {
            return null;
        }
    }

    String getMessageEnd(StringBuffer segment) {
        if (segment.length() < 3) {
            return null;
        }
        if (segment.charAt(0) == 'S' && segment.charAt(1) == 'E' && segment.charAt(2) == m_parser.getElementSeparator()) {
            // The name is handed back once and then cleared. An SE without a preceding ST returns
            // null.
            String m = m_msg;
            m_msg = null;
            return m;
        } else {
            return null;
        }

    }

    boolean isReset(StringBuffer segment) {
        // Both IEA and GE need at least four characters here, so a GE plus separator of length 3
        // is not a reset.
        if (segment.length() < 4) {
            return false;
        }
        if (segment.charAt(0) == 'I' && segment.charAt(1) == 'E' && segment.charAt(2) == 'A' && segment.charAt(3) == m_parser.getElementSeparator()
            || segment.charAt(0) == 'G' && segment.charAt(1) == 'E' && segment.charAt(2) == m_parser.getElementSeparator()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Determines if a full segment is a group start such as GS.
     *
     * @param segment The partial or complete segment.
     */

    protected boolean isGroupStart(String segment) {
        if (segment.length() < 2) {
            return false;
        }

        if (segment.charAt(0) != 'G') {
            return false;
        }

        if (segment.charAt(1) != 'S') {
            return false;
        }

        // A bare "GS" counts as a group start, while "GS" plus one character is rejected. Longer
        // text needs the element separator in third place.
        if (segment.length() == 2) {
            return true;
        }

        if (segment.length() < 4) {
            return false;
        }

        if (segment.charAt(2) == m_parser.getElementSeparator()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if a full segment is a group end such as GE.
     *
     * @param segment The partial or complete segment.
     */

    protected boolean isGroupEnd(String segment) {
        if (segment.length() < 2) {
            return false;
        }

        if (segment.charAt(0) != 'G') {
            return false;
        }

        if (segment.charAt(1) != 'E') {
            return false;
        }

        // Same rule as for group starts: a bare GE matches, and three characters never do.
        if (segment.length() == 2) {
            return true;
        }

        if (segment.length() < 4) {
            return false;
        }

        if (segment.charAt(2) == m_parser.getElementSeparator()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Gets the supported versions. The list is searched to infer what X12 versions
     * are supported based on the existence of XMB tables. The years searched
     * range from 2002 to the current year plus 1.
     * 
     * @return A comma-separated list of supported versions.
     */
    public static String getVersions() {
        X12 x12 = new X12();
        StringBuffer list = new StringBuffer(100);
        // The pattern is three year digits, two release digits and one trailing digit. Year 2004,
        // step 1 and fix 0 give 004010.
        StringBuffer file = new StringBuffer("??????");
        // The upper bound is the next calendar year, so tables for an upcoming release are also
        // found.
        int stop = Calendar.getInstance().get(Calendar.YEAR) + 1;

        for (int year = 2002; year <= stop; ++year) {
            String s = Integer.toString(year);
            file.setCharAt(0, s.charAt(1));
            file.setCharAt(1, s.charAt(2));
            file.setCharAt(2, s.charAt(3));

            // The count covers every empty release of the year, not only consecutive ones, and a
            // release with tables does not reset it. The fifth empty one ends the year.
            int limit = 5; // stop after five releases without tables
            for (char step = 0; step < 100; ++step) {
                // Adding 100 forces two digits, so step 7 yields "07".
                s = Integer.toString(step + 100);
                file.setCharAt(3, s.charAt(1));
                file.setCharAt(4, s.charAt(2));

                StringBuffer sublist = new StringBuffer();
                for (char fix = '0'; fix <= '9'; ++fix) {
                    file.setCharAt(5, fix);
                    try {
                        // This goes through the overriding getResource, so a pattern such as
                        // 004000 is listed whenever 004010 tables exist. Missing or unreadable
                        // tables are skipped silently.
                        InputStream is = x12.getResource("XMB", file.toString(), null, false);
                        if (is != null) {
                            is.close();
                            if (sublist.length() > 0) {
                                sublist.append(',');
                            }
                            sublist.append(file.toString());
                        }
                    } catch (InvalidFormatException ife) {
                    } catch (IOException ioe) {
                    }
                }

                if (sublist.length() == 0) {
                    if (--limit == 0) {
                        break;
                    }
                } else {

                    if (list.length() > 0) {
                        list.append(',');
                    }
                    list.append(sublist);
                }

            }
        }

        return list.toString();
    }

    /**
     * Gets the available versions and messages. The cross-product of versions and
     * messages is calculated from the supported versions to determine the available
     * schemas.
     * 
     * @param versions A comma-separated list of the versions.
     * @return The versions, message types, and names, one per line. Each line has
     *         the form version=MessageType=name.
     */

    public static String getMessages(String versions) {
        X12 x12 = new X12();
        StringBuffer list = new StringBuffer(1000);

        // An empty string yields an empty result. Versions are handled in list order.
        while (versions.length() > 0) {

            String version;
            if (versions.indexOf(',') == -1) {
                version = versions;
                versions = "";
            } else {
                version = versions.substring(0, versions.indexOf(','));
                versions = versions.substring(versions.indexOf(',') + 1);
            }
            // The TreeMap sorts the lines of one version by key, e.g. 004010=810 before
            // 004010=850. Versions keep their given order.
            TreeMap tm = new TreeMap();

            // A version whose XMB table is missing or unreadable contributes no lines and raises
            // no error.
            try {
                InputStream is = x12.getResource("XMB", version, null, true);
                Properties p = new Properties();
                p.load(is);
                is.close();

                Enumeration e = p.propertyNames();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = p.getProperty(key);
                    key = version + "=" + key;
                    tm.put(key, key + '=' + value);
                }
            } catch (InvalidFormatException ife) {
            } catch (IOException ioe) {
            }

            Iterator i = tm.values().iterator();
            while (i.hasNext()) {
                // Lines are joined by newlines, with none at the end.
                if (list.length() > 0) {
                    list.append('\n');
                }
                list.append((String) i.next());
            }
        }

        return list.toString();
    }

    /**
     * Gets a schema from the X12 dictionary.
     * <p/>
     * The schema is written to the file indicated by "file".
     *
     * @param file    The output file name.
     * @param flags   The switches controlling the schema content and structure.
     * @param version The EDI version and release.
     * @param message The message type.
     * @return An empty string on success, otherwise the error message.
     */

    public static String getSchema(String file, int flags, String version, String message) {

        // Returns "" on success, otherwise the exception message, which is null for exceptions
        // created without one.
        Flags f = new Flags('X', flags);
        FileOutputStream os = null;
        try {
            StreamResult sr = new StreamResult(os = new FileOutputStream(file));
            sr.setSystemId(file);

            getSchema(sr, f, version, message);
            sr.getOutputStream().flush();
            sr.getOutputStream().close();
            return "";
        } catch (Exception e) {
            // The stream is closed on failure too. On success it is closed through the
            // StreamResult, which wraps the same stream.
            if (os != null) try { os.close(); } catch (IOException ioe) {}
            return e.getMessage();
        }
    }

    /**
     * Gets a schema from the X12 metadata. The schema text is written to the output
     * object. The stream is flushed but not closed.
     *
     * @param sr      The primed streaming XML output sink.
     * @param flags   The switches controlling the schema content and structure.
     * @param version The EDI version and release.
     * @param message The message type.
     * @throws InvalidFormatException When an X12 table is missing or
     *                                malformed or an invalid version and release is provided.
     */

    public static void getSchema(StreamResult sr, Flags flags, String version, String message) throws InvalidFormatException, IOException {
        X12 x12 = new X12();
        StringBuffer file = new StringBuffer();
        file.append("XMB-");
        file.append(version);

        // get the message documentation from the XMB table

        String documentation = "";
        // documentation stays "" only when the XMB table is missing. If the table loads but lacks
        // the message, getProperty gives null.
        try {
            InputStream is = x12.getResource("XMB", version, null, true);
            Properties xmb = new Properties();
            xmb.load(is);
            is.close();
            documentation = xmb.getProperty(message);
        } catch (InvalidFormatException ife) {
        }

        // load message tables

        InputStream is = x12.getResource("XGB", version, message, true);
        Properties xgb = new Properties();
        xgb.load(is);
        is.close();
        String SG0 = xgb.getProperty("$SG0");

        xgb.setProperty("$SG0", SG0);

        // load all the other tables

        file.setCharAt(1, 'S');
        file.delete(10, 14);

        is = x12.getResource("XSB", version, null, true);
        Properties xsb = new Properties();
        xsb.load(is);
        is.close();

        Properties xeb = new Properties();
        file.setCharAt(1, 'E');
        is = x12.getResource("XEB", version, null, true);
        xeb.load(is);
        is.close();

        // The composite table is optional; without it xcb stays empty.
        Properties xcb = new Properties();
        is = x12.getResource("XCB", version, null, false);
        if (is != null) {
            xcb.load(is);
            is.close();
        }

        TreeSet st = new TreeSet();
        TreeSet et = new TreeSet();

        XMLWriter xw = new XMLSerializer(sr.getOutputStream());
        try {

            // write the schema as a series of nodes

            Schema.getSchemaHeader(xw, "X12", flags, st, version, message, documentation);
            Schema.getSequence(xw, xgb, "$SG0", flags);

            Schema.getSchemaMiddle(xw);

            Schema.getGroup(xw, xgb, flags);
            Schema.getComplexTypes(xw, xgb, xsb, xcb, xeb, st, et, flags);
            Schema.getSimpleTypes(xw, x12, flags, et, xeb, "XTB", version);

            Schema.getSchemaFooter(xw);

        } catch (SAXException saxe) {
            // An IOException wrapped in the SAXException is rethrown unchanged. Anything else
            // becomes an IOException with the SAXException as its cause, so callers only see
            // IOException or InvalidFormatException.
            if (saxe.getException() instanceof IOException) {
                throw (IOException) saxe.getException();
            } else {
                IOException ioe = new IOException(saxe.getMessage());
                ioe.initCause(saxe);
                throw ioe;
            }

        }

        xw.flush();
    }

    private String m_version = null; // X12 version
    private Paired m_scales = new Paired(); // X12 element scales
    private Paired m_minimums = new Paired(); // X12 element minimum widths

    /**
     * Determines if the text corresponds to a message envelope, i.e. a TS_nnn
     * element for an ST transaction set.
     *
     * @param localName The XML tag in the document.
     */

    protected boolean isMessageElement(String localName) {
        // Only TS_ followed by exactly three digits matches, e.g. TS_850. TS_85 and TS_8500 do
        // not.
        if (localName == null || localName.length() != 6) {
            return false;
        }
        if (!localName.startsWith("TS_")) {
            return false;
        }
        for (int i = 3; i < 6; ++i) {
            if (localName.charAt(i) < '0' || localName.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a segment starting field without any children. On first use, loads
     * the minimum widths of the ISA fields. Returns an empty string.
     */

    protected String startElement1(String uri, String localName, String qName) throws SAXException, IOException, InvalidFormatException {

        // Runs once per instance. The keys use the segment name and the one-based element number,
        // matching the lookup in endElement3.
        if (m_dosetup) {
            m_dosetup = false;

            // load oddly padded fields (others are OK)

            m_minimums.add("ISA.1", 2);
            m_minimums.add("ISA.2", 10);
            m_minimums.add("ISA.3", 2);
            m_minimums.add("ISA.4", 10);
            m_minimums.add("ISA.5", 2);
            m_minimums.add("ISA.6", 15);
            m_minimums.add("ISA.7", 2);
            m_minimums.add("ISA.8", 15);
            m_minimums.add("ISA.9", 6);
            m_minimums.add("ISA.10", 4);
            m_minimums.add("ISA.11", 1);
            m_minimums.add("ISA.12", 5);
            // The negative width left-pads ISA13 to nine characters, so "1" becomes eight blanks
            // followed by 1.
            m_minimums.add("ISA.13", -9); // left-padded
            m_minimums.add("ISA.14", 1);
            m_minimums.add("ISA.15", 1);
            m_minimums.add("ISA.16", 1);

        }
        return "";
    }

    /**
     * Handles an element field.
     *
     * @param ecount The one-based position of the element inside its segment plus one.
     */

    public String endElement3(String uri, String localName, String qName, int ecount) throws SAXException, IOException, InvalidFormatException {

        /*
         * Set the repeat separator, the version and the component separator from the
         * ISA segment. The version loads the tables used for scales and minimum widths.
         * 
         * When a field has a scale, the decimal point is moved right by that number of
         * places. Fields with a minimum width are padded with blanks.
         */

        boolean isa = (m_segname != null && m_segname.equals("ISA"));
        // ecount is one past the one-based position, so ecount 14 in ISA gives the key ISA.13.
        int scaler = (m_scales == null) ? 0 : m_scales.value(m_segname + '.' + (ecount - 1));
        int minima = (m_minimums == null) ? 0 : m_minimums.value(m_segname + '.' + (ecount - 1));

        // ISA11 is the repetition separator from version 00402 on, and the letter U before it
        if (isa && localName.equals("ISA11") && !m_chars.toString().equals("U")) {
            // The letter U falls through to the padding branch below, with width 1. Any other
            // value is registered as the repeat separator, and the configured repeat character is
            // written instead of the input.
            StringBuffer e = new StringBuffer();
            doEDIPI("edi_repeat", m_chars.toString(), e);
            if (e.length() > 0) {
                throw new SAXException(new InvalidFormatException(e.toString()));
            }
            return Character.toString((char) getRepeat());

        } else if (isa && localName.equals("ISA12")) {
            // ISA12 and ISA16 are handled before scaling and padding, so their ISA minimum widths
            // are never applied.
            m_version = m_chars.toString();

            // load the segment and element description tables

            Properties pXSB = new Properties();
            Properties pXEB = new Properties();
            // Tables are loaded when ISA12 is seen, so scales and table widths apply only to
            // fields handled after it.
            loadTables(m_version, pXSB, pXEB);

            // create maps of segments and elements when we want to
            // enforce given scales or minimum field widths

            buildRuntimeTables(pXSB, pXEB);
            return m_version;

        } else if (isa && localName.equals("ISA16")) {
            StringBuffer e = new StringBuffer();
            doEDIPI("edi_component", m_chars.toString(), e);
            if (e.length() > 0) {
                throw new SAXException(new InvalidFormatException(e.toString()));
            }
            return Character.toString((char) getComponent());

        } else if (scaler == 0 && minima == 0) {
            // Fields with neither a scale nor a minimum width get the default handling.
            return super.endElement3(uri, localName, qName, ecount);

        } else {

            String cooked = m_chars.toString();
            if (scaler != 0) {
                // The text must be a plain decimal number, or BigDecimal throws
                // NumberFormatException. For example "12.5" with scale 2 becomes "1250".
                cooked = new BigDecimal(cooked).movePointRight(scaler).toString();
            }
            // Padding comes after scaling, so the width counts the scaled text.
            if (minima != 0) {
                cooked = padder(cooked, minima);
            }
            return cooked;
        }
    }

    /**
     * Handles a component field.
     *
     * @param ecount The position of the composite field inside its segment plus one.
     * @param scount The position of the component field inside its composite plus one.
     */

    public String endElement4(String uri, String localName, String qName, int ecount, int scount) throws SAXException, IOException, InvalidFormatException {
        // Component keys add the one-based component position. With ecount 3 and scount 2, the key
        // is the segment name followed by ".2.1".
        int scaler = (m_scales == null) ? 0 : m_scales.value(m_segname + '.' + (ecount - 1) + '.' + (scount - 1));
        int minima = (m_minimums == null) ? 0 : m_minimums.value(m_segname + '.' + (ecount - 1) + '.' + (scount - 1));

        if (scaler == 0 && minima == 0) {
            return super.endElement4(uri, localName, qName, ecount, scount);

        } else {

            // adjust
            String cooked = m_chars.toString();
            if (scaler != 0) {
                cooked = new BigDecimal(cooked).movePointRight(scaler).toString();
            }
            if (minima != 0) {
                cooked = padder(cooked, minima);
            }
            return cooked;
        }
    }

    /**
     * Pads a value with blanks to a given minimum width. The width is assumed to
     * measured in characters.
     * 
     * @param input The input data.
     * @param padding The width. Set the value negative to left-pad the field (as
     *                   in a number)
     */

    private String padder(String input, int padding) {
        // The width counts characters, and longer input is returned unchanged, never cut. "AB"
        // with 4 gives "AB  ", and "7" with -3 gives "  7".
        boolean leftPad = padding < 0;
        if (leftPad) {
            padding = -padding;
        }
        while (input.length() < padding) {
            if (leftPad) {
                input = " " + input;
            } else {
                input = input + " ";
            }
        }
        return input;
    }

    /**
     * Loads the element and segment description tables. The XEB and XSB tables from
     * the X12 resource subdirectory are used. A five-character version gets a
     * trailing "0" appended, so 00403 becomes 004030.
     * 
     * @param version The X12 version and release.
     * @param pXSB The segment table (XSB) picked from the version directory.
     * @param pXEB The element table (XEB) picked from the version directory.
     */

    private void loadTables(String version, Properties pXSB, Properties pXEB) throws InvalidFormatException, IOException {
        // ISA12 carries five characters but the tables use six, so 00401 becomes 004010. Both
        // tables are mandatory here.
        if (version.length() == 5) {
            version = version + '0';
        }

        InputStream is = getResource("XEB", version, null, true);
        pXEB.load(is);
        is.close();

        is = getResource("XSB", version, null, true);
        pXSB.load(is);
        is.close();

    }

    /**
     * Builds the runtime tables for scale and padding needed in the X12 processing.
     * 
     * @param pXSB The segment table loaded from the XSB files.
     * @param pXEB The element table loaded from the XEB file.
     */

    private void buildRuntimeTables(Properties pXSB, Properties pXEB) throws IOException {

        /*
         * Separate maps are used for scales and minimum widths. The minimum width of
         * numeric fields is stored negative so that they are left-padded.
         */

        Enumeration ee = pXEB.keys();
        Paired s = new Paired(); // use element name with scale
        Paired m = new Paired(); // use element name with min width

        while (ee.hasMoreElements()) {
            String ke = (String) ee.nextElement();
            String ve = pXEB.getProperty(ke);

            // extract scale and minimum length from the XEB table

            if (ve.charAt(0) == 'r' || ((ve.charAt(0) == 'n') && ve.charAt(1) >= '0' && ve.charAt(1) <= '9')) {

                // Only values starting with r, or with n followed by a digit, are parsed. The
                // first number after the letter is the scale and the next is the minimum width.
                // "n2,3,10" gives scale 2 and width 3, and "r,1,10" gives neither, because a zero
                // scale and widths below 2 are not recorded.
                int n = 0;
                int i = 1;
                while (i < ve.length() && ve.charAt(i) != ',') {
                    n = n * 10 + ve.charAt(i) - '0';
                    ++i;
                }
                if (n > 0) {
                    s.add(ke, n);
                }

                n = 0;
                ++i;
                while (i < ve.length() && ve.charAt(i) != ',') {
                    n = n * 10 + ve.charAt(i) - '0';
                    ++i;
                }
                if (n > 1) {
                    if (ve.charAt(0) != 'n' && ve.charAt(0) != 'r') {
                        m.add(ke, n);
                    } else {
                        // Only r and n values reach this point, so every stored width is negative
                        // and those fields are left-padded.
                        m.add(ke, -n); // write sign for later processing
                    }
                }
            }
        }

        // store segment positions with scale or padding

        buildRuntimeSegmentMap(s, pXSB, m_scales);
        buildRuntimeSegmentMap(m, pXSB, m_minimums);
    }

    /**
     * Add segment and element sequence numbers to runtime maps. The appropriate
     * maps for scale and padding are set.
     * 
     * @param p The map of element names to scale or padding.
     * @param pXSB The XSB table for segment-level element lists.
     * @param runtime The runtime value of the scale or padding map. It records the
     *                location of segment fields where scale or padding are needed.
     */

    private void buildRuntimeSegmentMap(Paired p, Properties pXSB, Paired runtime) {
        Enumeration es = pXSB.keys();
        while (es.hasMoreElements()) {
            String ks = (String) es.nextElement();
            // Keys without a dot, or with the dot before index 2, are skipped. So are keys ending
            // in a dot and a single 0 or capital letter, such as ".D".
            int ix = ks.lastIndexOf('.');

            // skip short names or missed elements (e.g. .D)

            if (ix < 2) {
                continue;
            }
            if (ix == ks.length() - 2) {
                char e = ks.charAt(ix + 1);
                if (e == '0' || (e >= 'A' && e <= 'Z')) {
                    continue;
                }
            }

            // skip if no element requires scaling or padding
            // slow but needed for searching the multiple-element spec strings

            String vs = pXSB.getProperty(ks);
            // Element entries begin after the requirement marker. They are comma-separated, and
            // each element name ends with a colon.
            ix = EDI.indexMarker(vs); // get requirement field

            boolean found = false;
            for (int ee = 0; ee < p.size() && !found; ++ee) {
                // The trailing colon, and the leading comma for later entries, keep a name from
                // matching a longer one. "12:" does not match "123:", and ",23:" does not match
                // "123:".
                String test = p.key(ee) + ':';

                if (vs.substring(ix + 1).startsWith(test)) {
                    found = true;
                } else if (vs.indexOf(',' + test, ix + test.length() + 1) != -1) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }

            // A list without commas holds a single element, so the segment key itself becomes the
            // runtime key.
            if (vs.indexOf(',') == -1) {
                // single element: key is the segment key itself
                runtime.add(ks, p.value(vs.substring(ix + 1, vs.indexOf(':'))));

            } else {

                // multiple elements: key is the segment key plus the element position

                boolean copy = true;
                // Colons are counted to get the one-based position, and only the characters before
                // each colon form the name. With "A:x,B:y" and B in the map, the key is ks plus
                // ".2".
                StringBuffer sb = new StringBuffer();
                int s = 0; // element counter
                for (int i = ix + 1; i < vs.length(); ++i) {
                    char c = vs.charAt(i);
                    switch (c) {
                        case ':':
                            ++s; // element counter
                            if (p.contains(sb.toString())) {
                                runtime.add(ks + '.' + s, p.value(sb.toString()));
                            }
                            copy = false;
                            break;
                        case ',':
                            copy = true;
                            sb.delete(0, sb.length());
                            break;
                        default:
                            if (copy) {
                                sb.append(c);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks for an ISA interchange header. When found, the syntax version is taken
     * from it and the segment, element and composite tables are loaded.
     *
     * @param segment The entire segment.
     * @return The nesting level: 2 for an ISA segment, otherwise 3.
     * @throws InvalidFormatException When the ISA segment has the wrong length.
     */

    int sniffVersion(StringBuffer segment) throws IOException, InvalidFormatException {
        if (segment.length() < 4) {
            return 3;
        }
        if ((segment.charAt(0) == 'I') && (segment.charAt(1) == 'S') && (segment.charAt(2) == 'A')) {
            // A complete ISA is 105 characters without its terminator. The message counts the
            // terminator, hence the added one. Any other length would shift the fixed offsets read
            // below.
            if (segment.length() != 105) {
                throw new InvalidFormatException("ISA segment must be exactly 106 characters but appears to be " + (segment.length() + 1));
            }

            // ISA is fixed width, so ISA12, the five-character version, always sits at offsets 84
            // to 88. For example 00401 gives the table version 004010.
            m_parser.setSyntaxVersion(segment.substring(84, 89));
            m_parser.setTableVersion(m_parser.getSyntaxVersion() + '0');

            // Segment and element tables are mandatory only when validating. The composite table
            // is always optional, and nothing is loaded when it is absent.
            InputStream is = getResource("XSB", m_parser.getTableVersion(), null, m_parser.getValidate());
            if (is != null) {
                m_parser.loadSegments(is);
                is.close();
            }

            is = getResource("XEB", m_parser.getTableVersion(), null, m_parser.getValidate());
            if (is != null) {
                m_parser.loadElements(is);
                is.close();
            }

            is = getResource("XCB", m_parser.getTableVersion(), null, false);
            if (is != null) {
                m_parser.loadComposites(is);
                is.close();
            }

            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Checks for a GS group header. The release in GS08 is recorded and, when it
     * differs from the table version, the tables for that release are loaded.
     *
     * @param segment The entire segment.
     * @return The nesting level: 1 for a short segment, 3 when not a GS segment,
     *         otherwise 4.
     */

    int sniffMessage(StringBuffer segment) throws IOException, InvalidFormatException {
        if (segment.length() < 4) {
            return 1;
        }

        // look for GS header
        if (segment.charAt(0) != 'G') {
            return 3;
        }
        if (segment.charAt(1) != 'S') {
            return 3;
        }
        if (segment.charAt(2) != m_parser.getElementSeparator()) {
            return 3;
        }

        // get the version and release
        int epos = 3;
        int eidx = 1;
        StringBuffer element = new StringBuffer();

        // Each step skips one element and one separator, so eidx 8 is GS08.
        while (epos < segment.length()) {
            getNextElement(segment, element, epos);

            switch (eidx) {
                case 8:
                    m_parser.setMessageReleaseNumber(element.toString());
                    // Tables are reloaded only when GS08 names a release other than the current
                    // table version. GS08 is used as is, e.g. 004010, without the "0" appended to
                    // the ISA version.
                    if (!m_parser.getMessageReleaseNumber().equals(m_parser.getTableVersion())) {
                        m_parser.setTableVersion(m_parser.getMessageReleaseNumber());

                        InputStream is = getResource("XSB", m_parser.getTableVersion(), null, m_parser.getValidate());
                        if (is != null) {
                            m_parser.loadSegments(is);
                            is.close();
                        }

                        is = getResource("XEB", m_parser.getTableVersion(), null, m_parser.getValidate());
                        if (is != null) {
                            m_parser.loadElements(is);
                            is.close();
                        }

                        is = getResource("XCB", m_parser.getTableVersion(), null, false);
                        if (is != null) {
                            m_parser.loadComposites(is);
                            is.close();
                        }

                    }
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                default:
                    break;
            }

            epos += element.length() + 1;
            ++eidx;
        }

        // when a release was found, record the syntax version and the release

        if (m_parser.getMessageReleaseNumber() != null) {
            m_parser.setMessageVersionNumber(m_parser.getSyntaxVersion());
            m_parser.setSyntaxRelease(m_parser.getMessageReleaseNumber());
        }

        return 4;
    }

    /**
     * Checks for a GE group trailer. When found, the message type, name and
     * message table are cleared.
     *
     * @param segment The entire segment.
     * @return The nesting level: 1 for a short segment, 4 after an SE, otherwise 3.
     */

    int sniffContent(StringBuffer segment) throws IOException, InvalidFormatException {
        if (segment.length() < 4) {
            return 1;
        }

        // an SE trailer ends the transaction set: await the next ST or GE
        if (segment.charAt(0) == 'S' && segment.charAt(1) == 'E' && segment.charAt(2) == m_parser.getElementSeparator()) {
            // The SE test comes first, so a transaction set trailer returns 4 without touching the
            // message state.
            return 4;
        }

        // look for GE trailer
        if (segment.charAt(0) != 'G') {
            return 3;
        }
        if (segment.charAt(1) != 'E') {
            return 3;
        }
        if (segment.charAt(2) != m_parser.getElementSeparator()) {
            return 3;
        }

        // On GE the message type, name and table are all cleared, so the next group does not
        // inherit the previous transaction set's table.
        m_parser.setMessageType(null);
        m_parser.setMessageName(null);

        // clear the message table

        m_parser.loadMessage(null);

        return 3;

    }

    /**
     * Checks for an ST transaction set header. When found, the message type and
     * name are set and the message table is loaded.
     *
     * @param segment The entire segment.
     * @return The nesting level: 1 for a short segment, 2 after a GE, 3 for an
     *         ST segment, otherwise 4.
     */

    int sniffClosing(StringBuffer segment) throws IOException, InvalidFormatException {
        if (segment.length() < 2) {
            return 1;
        }
        // a GE trailer ends the group: clear the message and await the next GS
        if (segment.charAt(0) == 'G' && segment.charAt(1) == 'E') {
            // Only the first two letters are checked here. sniffContent clears the message state
            // only for a GE of at least four characters with the separator third, but 2 is
            // returned either way.
            sniffContent(segment);
            return 2;
        }
        if (segment.length() < 7) {
            return 4;
        }

        // look for ST header
        if (segment.charAt(0) != 'S') {
            return 4;
        }
        if (segment.charAt(1) != 'T') {
            return 4;
        }
        if (segment.charAt(2) != m_parser.getElementSeparator()) {
            return 4;
        }
        // ST01 must be three digits followed by the separator, e.g. ST*850*, which is why seven
        // characters are required.
        if (segment.charAt(3) < '0' || segment.charAt(3) > '9') {
            return 4;
        }
        if (segment.charAt(4) < '0' || segment.charAt(4) > '9') {
            return 4;
        }
        if (segment.charAt(5) < '0' || segment.charAt(5) > '9') {
            return 4;
        }
        // check element terminator exists
        if (segment.charAt(6) != m_parser.getElementSeparator()) {
            return 4;
        }

        m_parser.setMessageType(segment.substring(3, 6));

        // get the message name from the XMB table

        InputStream is = getResource("XMB", m_parser.getTableVersion(), null, m_parser.getValidate());
        // The name comes from the XMB of the table version, while the XGB below is looked up by
        // the GS08 release number.
        Properties p = new Properties();
        if (is != null) {
            p.load(is);
            m_parser.setMessageName(p.getProperty(m_parser.getMessageType()));
            is.close();
        }

        // load the message table (XGB) for the release and message type

        is = getResource("XGB", m_parser.getMessageReleaseNumber(), m_parser.getMessageType(), m_parser.getValidate());
        Properties gb = null;
        if (is != null) {
            gb = new Properties();
            gb.load(is);
            is.close();
        }
        // Without validation a missing XGB passes null, which clears any previous message table.
        m_parser.loadMessage(gb);

        return 3;
    }

}
