/*
 * Converts delimited text to and from XML. toXML picks a Reader and calls readRow for each line,
 * and readRow splits the line into values while handling quotes, escapes and collapsing. toXML
 * then writes table, row and value elements, naming the values from an optional header line. The
 * reverse direction is TabHandler, which tracks element depth, gathers the text of each value
 * element and writes each row as a line, quoting values so they read back unchanged. Both
 * directions read the same parameters, with the fields as defaults.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.EmptyFileException;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adapter for reading and writing separated values, such as tab-separated
 * files; {@link CommaSepValue} is the same with commas.
 *
 * <p>The XML has one &lt;row&gt; for each line and one element for each value:
 * &lt;column&gt;, or the field name from the first line when <code>first=yes</code>.</p>
 *
 * <pre>
 * &lt;table&gt;
 *   &lt;row&gt;
 *     &lt;column&gt;Juva&lt;/column&gt;
 *     &lt;column&gt;42&lt;/column&gt;
 *   &lt;/row&gt;
 * &lt;/table&gt;
 * </pre>
 *
 * A value may be quoted with one of the quote characters, and then holds
 * separators and line ends; the escape character, or a doubled quote when
 * <code>double=yes</code>, puts a quote inside it.
 */
public class TabSepValue extends AdapterBase {

    /** the separator characters */
    protected String m_separators;

    /** whether the first line holds the field names */
    protected boolean m_first;

    /** whether consecutive separators count as one */
    protected boolean m_collapse;

    public TabSepValue() {
        m_separators = "\t";
        m_first = false;
        m_collapse = false;
    }

    public String getUrlName() {
        return "TAB";
    }

    public String getDescription() {
        return "Tab-Separated Values";
    }

    public String getExtensions() {
        return "tab,tsv";
    }

    public static String getParametersList() {
        // Each entry is name|type|label|default, appended to the base adapter's list with a
        // newline between entries.
        String s = AdapterBase.getParametersList();
        if (s.length() > 0) s += "\n";
        s += "sep|character|Separator|%09";
        s += "\n";
        s += "first|boolean|First row contains field names|no";
        s += "\n";
        s += "escape|character|Escape character|\\";
        s += "\n";
        s += "quotes|character|Quote characters|\"\'";
        s += "\n";
        s += "number|boolean|Number rows and columns|no";
        s += "\n";
        s += "collapse|boolean|Collapse consecutive separators|no";
        s += "\n";
        s += "double|boolean|Doubling embedded quote escapes it|no";
        return s;
    }

    private String getParam(String name, String value) {
        // Only null takes the default. An empty string is returned as given, so an empty sep,
        // quotes or escape turns that feature off in toXML.
        String s = getAdapterParam(name);
        return s == null ? value : s;
    }

    private boolean getParam(String name, boolean value) {
        // Unlike the String form, an empty value also falls back to the default.
        String s = getAdapterParam(name);
        return isEmpty(s) ? value : isTrue(s);
    }

    private String getEncoding() {
        String encoding = getAdapterParam("encoding");
        return isEmpty(encoding) ? "utf-8" : encoding;
    }

    protected void toXML(InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException {
        if (xw == null) {
            return;
        }

        String separators = getParam("sep", m_separators);
        String quotes = getParam("quotes", "\"'");
        String escape = getParam("escape", "\\");
        boolean first = getParam("first", m_first);
        boolean collapse = getParam("collapse", m_collapse);
        boolean twice = getParam("double", false);
        boolean number = getParam("number", false);

        Reader r;
        // A character stream is used as given. Otherwise the byte stream is decoded with the
        // source's own encoding, then with the encoding parameter, then with UTF-8.
        if (is.getCharacterStream() != null) {
            r = is.getCharacterStream();
        } else if (is.getEncoding() != null && is.getEncoding().length() != 0) {
            r = new InputStreamReader(is.getByteStream(), is.getEncoding());
        } else {
            r = new InputStreamReader(is.getByteStream(), getEncoding());
        }
        // The pushback buffer holds one char, which is enough because each unread here follows a
        // single read.
        PushbackReader pr = new PushbackReader(r);

        // One char is peeked so that empty input fails before any element is written. It is pushed
        // back so the first row stays intact.
        int c = pr.read();
        if (c == -1) {
            throw new EmptyFileException("Cannot convert empty file");
        }
        pr.unread(c);

        xw.startElement("table");

        ArrayList names = null;
        ArrayList values;
        int row = 0;
        while ((values = readRow(pr, separators, quotes, escape, collapse, twice)) != null) {
            // With first=yes the first line becomes the names, made into valid XML names by
            // fixNCName, and no row is written for it.
            if (first && names == null) {
                names = new ArrayList();
                for (int i = 0; i < values.size(); i++) {
                    names.add(fixNCName((String) values.get(i)));
                }
                continue;
            }
            xw.startElement("row");
            if (number) {
                // Only data rows are counted, so with first=yes the second line of the input is
                // row 1.
                xw.attribute("row", Integer.toString(++row));
            }
            for (int i = 0; i < values.size(); i++) {
                xw.startElement(names != null && i < names.size() ? (String) names.get(i) : "column");
                if (number) {
                    xw.attribute("column", Integer.toString(i + 1));
                }
                xw.characters((String) values.get(i));
                xw.endElement();
            }
            xw.endElement(); // row
        }

        xw.endElement(); // table
        xw.flush();
    }

    /**
     * Reads the values of one line; returns null at the end of the input.
     * CR, LF or CRLF ends a line, except inside quotes.
     */
    private ArrayList readRow(PushbackReader pr, String separators, String quotes, String escape,
                              boolean collapse, boolean twice) throws IOException {
        // End of input at the start of a line means no more rows, so a final line break adds no
        // empty row.
        int c = pr.read();
        if (c == -1) {
            return null;
        }
        ArrayList values = new ArrayList();
        StringBuffer value = new StringBuffer();
        char quote = 0;           // the open quote, if any
        boolean started = false;  // the value has a quote or characters
        boolean afterSep = false; // the last character was a separator
        for (; c != -1; c = pr.read()) {
            // The escape char makes the next char literal anywhere, even a separator, quote or
            // line end. An escape as the last char of input falls through and is handled as an
            // ordinary char.
            if (escape.length() > 0 && c == escape.charAt(0)) {
                int next = pr.read();
                if (next != -1) {
                    value.append((char) next);
                    started = true;
                    afterSep = false;
                    continue;
                }
            }
            if (quote != 0) {
                // Inside quotes every char but the open quote is kept, including separators, CR
                // and LF, so one value may span lines.
                if (c != quote) {
                    value.append((char) c);
                    continue;
                }
                int next = pr.read();
                // With double=yes a doubled quote stays in the value as one quote, so "a""b" reads
                // as a"b. Otherwise the next char is pushed back and the quote closes. started
                // stays true, so a later quote in the same value is literal.
                if (twice && next == quote) {
                    value.append(quote);
                    continue;
                }
                if (next != -1) {
                    pr.unread(next);
                }
                quote = 0;
            } else if (separators.indexOf(c) != -1) {
                // With collapse, a separator right after another adds no value: a, two tabs, then
                // b gives a and b instead of a, empty, b. A leading separator still adds an empty
                // first value because afterSep starts false.
                if (!(collapse && afterSep)) {
                    values.add(value.toString());
                    value.setLength(0);
                }
                started = false;
                afterSep = true;
            } else if (c == '\r' || c == '\n') {
                // CR, LF and CRLF each end the line. After a CR the next char is pushed back
                // unless it is the LF of a CRLF.
                if (c == '\r') {
                    int next = pr.read();
                    if (next != -1 && next != '\n') {
                        pr.unread(next);
                    }
                }
                break;
            } else if (!started && quotes.indexOf(c) != -1) {
                quote = (char) c;
                started = true;
                afterSep = false;
            } else {
                value.append((char) c);
                started = true;
                afterSep = false;
            }
        }
        // The last value is always added, so an empty line gives a row with one empty value.
        values.add(value.toString());
        return values;
    }

    protected ContentHandler getHandler() throws Exception {
        return new TabHandler();
    }

    /**
     * Depth 1 is the table, 2 a row and 3 a value. Deeper elements change no state, so their text
     * is added to the enclosing value.
     */
    private class TabHandler extends AdapterHandler {

        private Writer m_out;
        private int m_depth = 0;
        private char m_separator;
        private String m_needQuotes;
        private char m_quote;
        private String m_escape;
        private boolean m_double;
        private boolean m_header;
        private ArrayList m_names = null;
        private ArrayList m_values = null;
        private StringBuffer m_value = null;

        public void startDocument() throws SAXException {
            String separators = getParam("sep", m_separators);
            String quotes = getParam("quotes", "\"'");
            // Writing uses only the first separator and the first quote char, with tab and double
            // quote when those parameters are empty.
            m_separator = separators.length() > 0 ? separators.charAt(0) : '\t';
            m_quote = quotes.length() > 0 ? quotes.charAt(0) : '"';
            m_escape = getParam("escape", "\\");
            m_double = getParam("double", false);
            m_header = getParam("first", m_first);
            // A value is quoted when it holds any separator, quote or escape char, CR or LF, so
            // that toXML reads it back as one value.
            m_needQuotes = separators + quotes + m_escape + "\r\n";
            try {
                m_out = getWriter(getEncoding());
            } catch (UnsupportedEncodingException uee) {
                throw new SAXException(uee);
            }
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            m_depth++;
            switch (m_depth) {
            case 2:  // row
                m_values = new ArrayList();
                if (m_header) {
                    m_names = new ArrayList();
                }
                break;
            case 3:  // value
                m_value = new StringBuffer();
                if (m_names != null) {
                    m_names.add(qName);
                }
            }
        }

        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            switch (m_depth) {
            case 2:  // row
                try {
                    if (m_names != null) {
                        // The names line is written once, before the first row's values, and
                        // m_header is cleared so later rows collect no names.
                        writeLine(m_names);
                        m_names = null;
                        m_header = false;
                    }
                    writeLine(m_values);
                } catch (IOException ioe) {
                    throw new SAXException(ioe);
                }
                m_values = null;
                break;
            case 3:  // value
                m_values.add(m_value.toString());
                m_value = null;
                break;
            }
            m_depth--;
        }

        public void characters(char[] ch, int start, int length) {
            // Text outside a value element, such as indentation between rows, is ignored.
            if (m_value != null) {
                m_value.append(ch, start, length);
            }
        }

        public void endDocument() throws SAXException {
            try {
                m_out.flush();
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            } finally {
                // This runs in finally so the input is marked finished even when the flush fails.
                setInputFromSAXFinished();
            }
        }

        private void writeLine(ArrayList values) throws IOException {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    m_out.write(m_separator);
                }
                writeValue((String) values.get(i));
            }
            m_out.write(getEndOfLine());
        }

        private void writeValue(String value) throws IOException {
            boolean quoted = false;
            for (int i = 0; i < value.length() && !quoted; i++) {
                quoted = m_needQuotes.indexOf(value.charAt(i)) != -1;
            }
            if (!quoted) {
                m_out.write(value);
                return;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(m_quote);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == m_quote) {
                    // A quote in the value is doubled when double=yes or there is no escape char;
                    // otherwise the escape comes before it. An escape char is doubled. With the
                    // defaults, say "hi" is written as "say \"hi\"".
                    sb.append(m_double || m_escape.length() == 0 ? m_quote : m_escape.charAt(0));
                } else if (m_escape.length() > 0 && c == m_escape.charAt(0)) {
                    sb.append(c);
                }
                sb.append(c);
            }
            sb.append(m_quote);
            m_out.write(sb.toString());
        }
    }
}
