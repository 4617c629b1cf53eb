/*
 * Turns each text line into an element under a root element, taking both element names from
 * adapter parameters, and splits a line further at embedded form feeds. LineHandler reverses this
 * by writing the text of every child of the root as one output line. On the way in, control
 * characters other than tab, newline and carriage return are dropped.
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

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An adapter to convert a file with lines separated by EOLs and
 * possibly form-feeds into simple XML.
 */
public class Line extends AdapterBase {

    public String getUrlName() {
        return "Line";
    }

    public String getDescription() {
        return "Whole-line Text";
    }

    public String getExtensions() {
        return "txt,prn";
    }

    /**
     * Appends this adapter's root and line parameters to the base list, one newline-separated
     * entry each with pipe-separated fields. The joining newline is added only when the base list
     * is non-empty.
     */
    public static String getParametersList() {
        String s = AdapterBase.getParametersList();
        if (s.length()>0)
            s += "\n";
        s += "root|name|Root element name|root" +
            "\nline|name|Line element name|row";
        return s;
    }

    protected void toXML(InputSource is, XMLWriter xw)
    throws IOException, InvalidFormatException, SAXException {
        if (xw == null)
            return;

        BufferedReader br;
        String encoding = getAdapterParam("encoding");
        String root = getAdapterParam("root");
        String line = getAdapterParam("line");

        // The reader is chosen in this order: the supplied character stream, then the InputSource
        // encoding, then the "encoding" adapter parameter, and finally the platform default
        // charset.
        if (is.getCharacterStream() != null)
            br = new BufferedReader(is.getCharacterStream());
        else if (is.getEncoding() != null && is.getEncoding().length()>0)
            br = new BufferedReader(
                new InputStreamReader(is.getByteStream(), is.getEncoding()));
        else if (encoding != null && encoding.length()>0)
            br = new BufferedReader(
                new InputStreamReader(is.getByteStream(), encoding));
        else
            br = new BufferedReader(
                new InputStreamReader(is.getByteStream()));

        // Missing or empty names fall back to root and line, and both are passed through fixNCName
        // before being used as element names.
        if (root == null || root.length()==0)
            root = "root";
        if (line == null || line.length()==0)
            line = "line";
        root = fixNCName(root);
        line = fixNCName(line);

        xw.startElement(root);
        xw.flush();

        StringBuffer sb = new StringBuffer(100);
        while (true) {
            String text = br.readLine();
            if (text == null)
                break;
            // One buffer is reused for every line and cleared before each one.
            sb.delete(0, sb.length());
            for (int i=0; i<text.length(); i++) {
                char c = text.charAt(i);
                // "a\fb" yields two elements, a and b, while "a\f" yields only a, because a form
                // feed in the last position is dropped instead of starting an empty element; other
                // control characters are simply dropped.
                if (c == '\t' || c == '\n' || c == '\r' || c >= ' ') {
                    sb.append(c);
                } else if (c == '\f' && i < (text.length() - 1)) {
                    xw.startElement(line);
                    xw.characters(sb);
                    xw.endElement();
                    sb.delete(0, sb.length());
                }
            }

            // Every line read, even an empty one, produces an element, so blank lines survive as
            // empty elements.
            xw.startElement(line);
            xw.characters(sb);
            xw.endElement();
        }

        xw.endElement();
        xw.flush();
    }

    protected ContentHandler getHandler() {
        return new LineHandler();
    }

    /**
     * Writes the text of the elements nested in the root, one output line per child of the root,
     * in the charset named by the "encoding" adapter parameter.
     */
    private class LineHandler extends AdapterHandler {
        private Writer m_out;
        /**
         * Element nesting depth: 1 inside the root, 2 or more inside a line element.
         */
        private int m_depth = 0;

        public void startDocument() throws SAXException {
            try {
                m_out = getWriter(getAdapterParam("encoding"));
            } catch (UnsupportedEncodingException uee) {
                throw new SAXException(uee);
            }
        }

        public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
            m_depth++;
        }

        public void endElement(String namespaceURI,
            String localName, String qName) throws SAXException {
            // After the decrement, depth 1 means a direct child of the root just closed, so its
            // line is ended; closing the root itself (depth 0) writes nothing.
            if (--m_depth == 1) {
                try {
                    m_out.write(getEndOfLine());
                } catch (IOException ioe) {
                    throw new SAXException(ioe);
                }
            }
        }

        public void characters(char[] ch, int start, int length)
        throws SAXException {
            // Text lying directly under the root, such as indentation between elements, is not
            // written.
            if (m_depth > 1) {
                try {
                    m_out.write(ch, start, length);
                } catch (IOException ioe) {
                    throw new SAXException(ioe);
                }
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
            // Handled as ordinary text, so whitespace inside line elements is kept even when a
            // parser reports it as ignorable.
            characters(ch, start, length);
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

    /**
     * Describes only the default names: a root element with any number of string line elements.
     * Custom root or line parameters are not reflected.
     */
    public String getXSD() {
        StringWriter sw = new StringWriter(200);
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        pw.println("\t<xsd:element name=\"root\">");
        pw.println("\t\t<xsd:complexType>");
        pw.println("\t\t\t<xsd:sequence maxOccurs=\"unbounded\" minOccurs=\"0\">");
        pw.println("\t\t\t\t<xsd:element name=\"line\">");
        pw.println("\t\t\t\t\t<xsd:simpleType>");
        pw.println("\t\t\t\t\t\t<xsd:restriction base=\"xsd:string\"/>");
        pw.println("\t\t\t\t\t</xsd:simpleType>");
        pw.println("\t\t\t\t</xsd:element>");
        pw.println("\t\t\t</xsd:sequence>");
        pw.println("\t\t</xsd:complexType>");
        pw.println("\t</xsd:element>");
        pw.println("</xsd:schema>");

        pw.flush();
        return sw.toString();
    }
}
