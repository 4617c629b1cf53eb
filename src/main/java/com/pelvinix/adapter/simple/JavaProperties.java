/*
 * Reads a Java .properties text stream line by line and writes each key/value pair as a property
 * element inside a properties root, with comment lines carried over as XML comments.
 * PropertiesHandler runs the other way: it receives SAX events and writes name=value lines in
 * ISO-8859-1. Parsing first joins backslash-continued lines, then splits the key at the first
 * unescaped colon, equals sign or blank, and only then unescapes both halves with decode. On
 * output, encode escapes control characters, separators and non-ASCII characters so the written
 * file can be parsed again by toXML.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An adapter to convert a text file in the standard Java .properties
 * format into XML.
 */
public class JavaProperties extends AdapterBase {

    /**
     * These characters are skipped as indentation and also end a key; a line holding only these is
     * dropped.
     */
    private static final String WHITESPACE = "\t\n\f\r ";

    public String getUrlName() {
        return "JavaProps";
    }

    public String getDescription() {
        return "Java .properties File";
    }

    public String getExtensions() {
        return "properties";
    }

    /**
     * A null writer makes the call a no-op, so the input is not even read.
     */
    protected void toXML(InputSource is, XMLWriter xw)
    throws IOException, InvalidFormatException, SAXException {
        if (xw == null)
            return;

        // The reader is chosen in this order: a supplied character stream, then the InputSource's
        // declared encoding, and otherwise ISO-8859-1, the encoding java.util.Properties uses for
        // this format.
        BufferedReader br;
        if (is.getCharacterStream() != null)
            br = new BufferedReader(is.getCharacterStream());
        else if (is.getEncoding() != null && is.getEncoding().length() != 0)
            br = new BufferedReader(
                new InputStreamReader(is.getByteStream(), is.getEncoding()));
        else
            br = new BufferedReader(
                new InputStreamReader(is.getByteStream(), "iso-8859-1"));

        xw.startElement("properties");
        while (true) {
            String line = br.readLine();
            if (line == null)
                break;
            if (line.length() == 0)
                continue;

            int len = line.length();
            int keyStart;
            for (keyStart = 0; keyStart < len; keyStart++)
                if (WHITESPACE.indexOf(line.charAt(keyStart)) == -1)
                    break;
            if (keyStart == len)
                continue;

            // The comment text is everything after the marker, so an indented "# hi" becomes the
            // comment " hi".
            char firstChar = line.charAt(keyStart);
            if ((firstChar == '#') || (firstChar == '!')) {
                xw.comment(line.substring(keyStart + 1));
                continue;
            }

            boolean cont;
            int i;
            // A line continues only when it ends in an odd number of backslashes, because cont
            // toggles once per trailing backslash: two backslashes leave a literal backslash,
            // three continue the line.
            while (true) {
                cont = false;
                for (i = line.length() - 1; i >= 0; i--) {
                    if (line.charAt(i) != '\\') {
                        break;
                    }
                    cont = !cont;
                }
                if (!cont)
                    break;

                String next = br.readLine();
                if (next == null)
                    next = "";      // the file ends: only the last backslash goes
                for (i = 0; i < next.length(); i++)
                    if (WHITESPACE.indexOf(next.charAt(i)) == -1)
                        break;
                // Leading blanks of the continuation line are dropped before joining, so "x=1,\"
                // followed by "   2" gives "x=1,2".
                next = next.substring(i, next.length());
                // At this point len still holds the length of the current joined line, so len - 1
                // cuts exactly the one backslash that marked the continuation. len is refreshed
                // right after for the next pass and for the key scan.
                line = line.substring(0, len - 1) + next;
                len = line.length();
            }
            int keyEnd;
            // The extra increment skips an escaped character, so "a\:b=c" gives the key a\:b
            // (decoded later to a:b) and the value c.
            for (keyEnd = keyStart; keyEnd < len; keyEnd++) {
                char c = line.charAt(keyEnd);
                if (c == '\\')
                    keyEnd++;
                else if ((c == ':') || (c == '=') ||
                    (WHITESPACE.indexOf(c) != -1))
                    break;
            }
            int valueStart;
            for (valueStart = keyEnd; valueStart < len; valueStart++)
                if (WHITESPACE.indexOf(line.charAt(valueStart)) == -1)
                    break;
            // At most one ':' or '=' is taken as the separator, with blanks skipped before and
            // after it, so "k = = v" yields the value "= v".
            if (valueStart < len)
                if (line.charAt(valueStart) == ':' ||
                    line.charAt(valueStart) == '=')
                    valueStart++;
            for (; valueStart < len; valueStart++)
                if (WHITESPACE.indexOf(line.charAt(valueStart)) == -1)
                    break;

            String key = line.substring(keyStart, keyEnd);
            // When the key runs to the end of the line there is no value, so a bare "key" gives an
            // empty value.
            String value = (keyEnd < len) ? line.substring(valueStart, len) : "";

            // Unescaping only after the split keeps escaped separators inside the key.
            key = decode(key);
            value = decode(value);

            xw.startElement("property");
            xw.attribute("name", key);
            xw.characters(value);
            xw.endElement();
        }

        xw.endElement();
    }

    protected ContentHandler getHandler() {
        return new PropertiesHandler();
    }

    /**
     * Rebuilds a .properties file from SAX events: the name and text of each property element are
     * collected and written as one escaped name=value line when the element ends.
     */
    private class PropertiesHandler extends AdapterHandler {
        private Writer m_out;
        /**
         * m_value is non-null only inside a property element, so characters outside one, such as
         * whitespace between elements, are ignored.
         */
        private String m_name = "";
        private StringBuffer m_value = null;

        public void startDocument() throws SAXException {
            try {
                m_out = getWriter("ISO-8859-1");
            } catch (UnsupportedEncodingException uee) {
                throw new SAXException(uee);
            }
        }

        public void comment(char[] ch, int start, int length)
        throws SAXException {
            try {
                // Comments are written raw after a '#', which mirrors toXML stripping the marker.
                m_out.write("#");
                m_out.write(ch, start, length);
                m_out.write(getEndOfLine());
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
            if (!qName.equals("property"))
                return;

            m_name = atts.getValue("name");
            m_value = new StringBuffer();
        }

        public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException {
            if (!qName.equals("property"))
                return;
            // A property with a missing or empty name attribute produces no line, and its text is
            // discarded.
            if (m_name == null || m_name.length() == 0 || m_value == null)
                return;

            try {
                m_out.write(encode(m_name, true));
                m_out.write('=');
                m_out.write(encode(m_value.toString(), false));
                m_out.write(getEndOfLine());
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            }

            // Resetting here keeps text that follows this element out of the next property.
            m_name = "";
            m_value = null;
        }

        public void characters(char[] ch, int start, int length) {
            if (m_value == null)
                return;
            m_value.append(ch, start, length);
        }

        public void endDocument() throws SAXException {
            try {
                m_out.flush();
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            } finally {
                // Kept in finally so the completion signal is given even when flushing fails.
                setInputFromSAXFinished();
            }
        }
    }

    private String decode(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len);

        int x = 0;
        while (x < len) {
            char c = s.charAt(x++);
            if (c != '\\') {
                sb.append(c);
                continue;
            }

            c = s.charAt(x++);
            switch (c) {
                case 't':
                    sb.append('\t');
                    break;

                case 'r':
                    sb.append('\r');
                    break;

                case 'n':
                    sb.append('\n');
                    break;

                case 'f':
                    sb.append('\f');
                    break;

                case 'u':
                    int value = 0;

                    for (int i = 0; i < 4; i++) {
                        // The four digits are folded four bits at a time: 0, 0, 4, 1 build 0, 0, 4
                        // and then 4*16+1 = 65, which is 'A'. A non-hex digit throws
                        // IllegalArgumentException.
                        c = s.charAt(x++);
                        if (c >= '0' && c <= '9')
                            value = (value << 4) + c - '0';
                        else if (c >= 'A' && c <= 'F')
                            value = (value << 4) + (c - 'A') + 10;
                        else if (c >= 'a' && c <= 'f')
                            value = (value << 4) + (c - 'a') + 10;
                        else
                            throw new IllegalArgumentException("Malformed \\uXXXX character");
                    }
                    sb.append((char)value);
                    break;

                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Escapes one key (escapeSpace true) or one value (false). Backslash and the four control
     * characters always get backslash forms. Separators, comment markers and spaces are escaped
     * only in keys, except a leading space, which is escaped in values too so it survives the
     * blank skipping in toXML.
     */
    private String encode(String s, boolean escapeSpace) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len * 2);

        Charset cs = Charset.forName("US-ASCII");
        CharsetEncoder ce = cs.newEncoder();

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append('\\');
                    sb.append(c);
                    break;

                case '\t':
                    sb.append('\\');
                    sb.append('t');
                    break;

                case '\n':
                    sb.append('\\');
                    sb.append('n');
                    break;

                case '\f':
                    sb.append('\\');
                    sb.append('f');
                    break;

                case '\r':
                    sb.append('\\');
                    sb.append('r');
                    break;

                case ':':
                case '=':
                case '#':
                case '!':
                    if (escapeSpace)
                        sb.append('\\');
                    sb.append(c);
                    break;

                case ' ':
                    if (i == 0 || escapeSpace)
                        sb.append('\\');
                    sb.append(' ');
                    break;

                default:
                    if (! ce.canEncode(c)) {
                        sb.append('\\');
                        sb.append('u');
                        sb.append("0123456789abcdef".charAt((c >> 12) & 0x0f));
                        sb.append("0123456789abcdef".charAt((c >> 8) & 0x0f));
                        sb.append("0123456789abcdef".charAt((c >> 4) & 0x0f));
                        sb.append("0123456789abcdef".charAt(c & 0x0f));
                    }else {
                        sb.append(c);
                    }
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Returns an XML Schema for toXML's output: a properties root holding any number of string
     * property elements, each with an optional name attribute.
     */
    public String getXSD() {
        StringWriter sw = new StringWriter(200);
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        pw.println("\t<xsd:element name=\"properties\">");
        pw.println("\t\t<xsd:complexType>");
        pw.println("\t\t\t<xsd:sequence>");
        pw.println("\t\t\t\t<xsd:element name=\"property\" minOccurs=\"0\" maxOccurs=\"unbounded\">");
        pw.println("\t\t\t\t\t<xsd:complexType>");
        pw.println("\t\t\t\t\t\t<xsd:simpleContent>");
        pw.println("\t\t\t\t\t\t\t<xsd:extension base=\"xsd:string\">");
        pw.println("\t\t\t\t\t\t\t\t<xsd:attribute name=\"name\" use=\"optional\" type=\"xsd:string\"/>");
        pw.println("\t\t\t\t\t\t\t</xsd:extension>");
        pw.println("\t\t\t\t\t\t</xsd:simpleContent>");
        pw.println("\t\t\t\t\t</xsd:complexType>");
        pw.println("\t\t\t\t</xsd:element>");
        pw.println("\t\t\t</xsd:sequence>");
        pw.println("\t\t</xsd:complexType>");
        pw.println("\t</xsd:element>");
        pw.println("</xsd:schema>");

        pw.flush();
        return sw.toString();
    }
}
