package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adapter for reading a Progress .d data dump as XML.
 *
 * <p>This adapter does not require a grammar.</p>
 *
 * <p>The XML generated has the following structure:</p>
 *
 * <pre>
 * &lt;!ELEMENT table (row*,trailer?)&gt;
 * &lt;!ELEMENT row (column*)&gt;
 * &lt;!ATTLIST column
 *      unknown (&quot;yes&quot;) #IMPLIED
 *      default (&quot;yes&quot;) #IMPLIED &gt;
 * &lt;!ELEMENT column (#PCDATA)&gt;
 * &lt;!ELEMENT trailer EMPTY&gt;
 *
 * &lt;table&gt;
 *   &lt;row&gt;
 *     &lt;column&gt;Juva&lt;/column&gt;
 *     &lt;column&gt;42&lt;/column&gt;
 *     &lt;column default=&quot;yes&quot;&gt;-&lt;/column&gt;
 *   &lt;/row&gt;
 *   &lt;trailer size=&quot;1707&quot; Time=&quot;08:23:21&quot;/&gt;
 * &lt;/table&gt;
 * </pre>
 *
 * The trailer gets one attribute for each key=value line following the data.
 * &lt;column&gt; elements holding the unknown value ('?' in Progress) have the attribute
 * unknown="yes", those holding '-' have the attribute default="yes".
 *
 * <p>Escaped and octal encoded characters are resolved to their regular character representation</p>.
 */
public class ProgressDotD extends AdapterBase {

    public String getUrlName() {
        return "DotD";
    }

    public String getDescription() {
        return "Progress .d Data Dump";
    }

    public String getExtensions() {
        return "d";
    }

    protected void toXML(InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException {
        if (xw == null) {
            return;
        }

        BufferedReader br;
        if (is.getCharacterStream() != null) {
            br = new BufferedReader(is.getCharacterStream());
        } else {
            if (is.getEncoding() != null && is.getEncoding().length() != 0) {
                br = new BufferedReader(new InputStreamReader(is.getByteStream(), is.getEncoding()));
            } else {
                br = new BufferedReader(new InputStreamReader(is.getByteStream()));
            }
        }

        String lf = System.getProperty("line.separator");

        xw.startElement("table");

        StringBuffer field = null;
        boolean getmore = true;
        String line;
        while(getmore && (line = br.readLine()) != null && !line.equals(".") && !(line.length() > 0 && line.charAt(0) == '\u0000')) {
            if (line.indexOf(0) != -1) {
                // Stop at DOS EOF marker
                line = line.substring(0, line.indexOf(0));
                getmore = false;
            }

            char quote = 0;

            xw.startElement("row");

            int pos = 0;
            while (true) {
                if (pos >= line.length()) {
                    if (quote == 0) {
                        writeField(xw, field);
                        xw.endElement(); // row
                        field = null;
                        break;
                    }

                    // Quoted field continues on the next line
                    line = getmore ? br.readLine() : null;
                    if (line != null && line.length() > 0 && line.charAt(0) == '\u0000') {
                        line = null;
                        getmore = false;
                    } else if (line != null && line.length() > 0 && line.indexOf(0) != -1) {
                        // Stop at DOS EOF marker
                        line = line.substring(0, line.indexOf(0));
                        getmore = false;
                    }
                    if (line == null || line.equals(".")) {
                        writeField(xw, field);
                        field = null;
                        xw.endElement(); // row
                        break;
                    }
                    pos = 0;
                    line = lf+line;
                }

                char c = line.charAt(pos);
                char c1 = pos == line.length()-1 ? 0 : line.charAt(pos+1);
                if ((c == ' ' || c == '\t') && quote == 0) {
                    if (field != null) {
                        writeField(xw, field);
                        field = null;
                    }
                } else {
                    if (field == null) {
                        field = new StringBuffer();
                    }
                    if ((c == '"' || c == '\'') && c1 == c && c == quote) {
                        // escaped quote within quoted string
                        field.append(c);
                        pos++;
                    } else if (c == '\\' || c == '~') {
                        switch(c1) {
                        case 'n':
                            field.append('\n');
                            break;
                        case 'r':
                            field.append('\r');
                            break;
                        case 'f':
                            field.append('\f');
                            break;
                        case 'b':
                            field.append('\b');
                            break;
                        case 'E':
                            field.append((char) 27);
                            break;
                        case 't':
                            field.append('\t');
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                            // Octal escape
                            char c2 = pos+2 >= line.length() ? 0 : line.charAt(pos + 2);
                            char c3 = pos+3 >= line.length() ? 0 : line.charAt(pos + 3);
                            if (c2 >= '0' && c2 <= '7' && c3 >= '0' && c3 <= '7') {
                                int ia = (c1-'0')*64+(c2-'0')*8+(c3-'0');
                                field.append((char)ia);
                                pos += 2;
                            } else {
                                // Not a valid octal escape, keep the digit
                                field.append(c1);
                            }
                            break;
                        default:
                            // others are not escapes
                            field.append(c1);
                            break;
                        }
                        // skip the escaped character
                        pos++;
                    } else if (quote == 0 && (c == '"' || c == '\'')) {
                        quote = c;
                        field.append(c);    // writeField drops the quotes again; a quoted ? or - stays plain text
                    } else if (quote == c) {
                        quote = 0;
                        field.append(c);
                    } else {
                        field.append(c);
                    }
                }
                pos++;
            }
        }

        if (getmore) {
            // Check for trailer
            boolean trailer = false;
            while((line = br.readLine()) != null && !line.equals(".")) {
                if (line.indexOf('=') == -1) {
                    continue;
                }
                if (!trailer) {
                    xw.startElement("trailer");
                    trailer = true;
                }
                String key = line.substring(0, line.indexOf('='));
                String value = line.substring(line.indexOf('=')+1);
                xw.attribute(key, value);
            }

            if (trailer) {
                xw.endElement();
            }
        }

        xw.endElement(); // table
        xw.flush();
    }

    private void writeField(XMLWriter xw, StringBuffer field) throws IOException, SAXException {
        if (field == null) {
            return;
        }

        xw.startElement("column");
        if (field.toString().equals("?")) {
            xw.attribute("unknown", "yes");
        }
        if (field.toString().equals("-")) {
            xw.attribute("default", "yes");
        }
        int length = field.length();
        if (length > 1 && field.charAt(0) == field.charAt(length-1) && (field.charAt(0) == '"' || field.charAt(0) == '\'')) {
            xw.characters(field.substring(1, length-1));
        } else {
            xw.characters(field.toString());
        }
        xw.endElement();
    }

    protected ContentHandler getHandler() {
        return new DotDHandler();
    }

    private class DotDHandler extends AdapterHandler {
        private Writer m_out;
        private int m_column = -1;
        private int m_depth = 0;
        private long m_bytes = 0;
        private StringBuffer m_value = null;
        private boolean m_needspace = false;
        private StringBuffer m_trailer = new StringBuffer();

        private String m_lf = System.getProperty("line.separator");

        public void startDocument() throws SAXException {
            try {
                m_out = getWriter("ISO-8859-1");
            }
            catch (UnsupportedEncodingException uee) {
                throw new SAXException(uee);
            }
        }

        public void startElement(String uri,
                                 String local,
                                 String qName,
                                 Attributes atts) throws SAXException {
            if (qName.equals("trailer")) {
                for(int i=0; i<atts.getLength(); i++) {
                    m_trailer.append(atts.getQName(i)).append('=').append(atts.getValue(i)).append(m_lf);
                }
                return;
            }

            m_depth++;
            if (m_depth == 2) {
                m_column = -1;
            }
            if (m_depth == 3) {
                m_column++;
                m_value = new StringBuffer(0);
            }
        }

        public void endElement(String uri,
                               String local,
                               String qName) throws SAXException {
            if (qName.equals("trailer")) {
                return;
            }

            m_depth--;
            if (m_depth == 2) {
                StringBuffer output = new StringBuffer(m_value.length());
                if (m_needspace) {
                    output.append(' ');
                }

                // Always write quotes around empty fields and fields containing blanks, tabs, line breaks or quotes.
                boolean quote = m_value.length() == 0;
                if (!quote) {
                    quote = m_value.indexOf(" ") != -1;
                }
                if (!quote) {
                    quote = m_value.indexOf("\t") != -1;
                }
                for (int i=0; !quote && i<m_value.length(); i++) {
                    quote = "\r\n\"'".indexOf(m_value.charAt(i)) != -1;
                }
                if (quote) {
                    output.append('"');
                }

                // Value, with double quotes and the escapes \ and ~ doubled
                for(int i=0; i<m_value.length(); i++) {
                    char c = m_value.charAt(i);
                    output.append(c);
                    if (c == '"' || c == '\\' || c == '~') {
                        output.append(c);
                    }
                }

                if (quote) {
                    output.append('"');
                }

                try {
                    m_bytes += output.length();
                    m_out.write(output.toString());
                }
                catch(IOException ioe) {
                    throw new SAXException(ioe);
                }

                m_needspace = true;
                m_value = null;
            }

            if (m_depth == 1) {
                m_needspace = false;
                try {
                    m_bytes += m_lf.length();
                    m_out.write(m_lf);
                }
                catch(IOException ioe) {
                    throw new SAXException(ioe);
                }
            }
        }

        public void characters(char[] text,
                               int start,
                               int length) throws SAXException {

            if (m_value != null) {
                m_value.append(text, start, length);
            }
        }

        public void endDocument() throws SAXException {
            try {
                if (m_trailer != null) {
                    // The body is written from endElement for each row
                    // Write trailer
                    m_out.write('.');
                    m_out.write(m_lf);
                    m_bytes = m_bytes + m_lf.length() + 1;
                    m_out.write("PSC");                            // PSC section
                    m_out.write(getEndOfLine());
                    m_out.write(m_trailer.toString());
                    m_out.write('.');
                    m_out.write(getEndOfLine());
                    m_out.write(String.format("%010d", m_bytes));
                    m_out.write(getEndOfLine());
                }

                m_out.flush();
            }
            catch(IOException ioe) {
                throw new SAXException(ioe);
            }
            finally {
                setInputFromSAXFinished();
            }
        }
    }
}
