/*
 * Converts between Pyx, a line-per-event text form of an XML tree, and XML in both directions.
 * toXML reads lines and turns each one into an XMLWriter call chosen by its first character, and
 * unescape reverses the backslash escapes that the handler writes. PyxHandler takes SAX events and
 * writes one Pyx line per event. Its m_text flag tracks an unfinished '-' text line, which has to
 * be ended before any other event is written. The "encoding" adapter parameter selects the output
 * charset, and on input it is used only when the InputSource supplies neither a character stream
 * nor an encoding.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>Pyx file format for representing an XML syntax tree.
 *   This adapter does not require a grammar.
 * </p>
 *
 * <p>Examples for Pyx content:<br>
 * <pre>
 * (paragraph
 * -Ain
 * (emph
 * -cient
 * )emph
 * -parole!
 * )paragraph
 * </pre>
 *</p>
 */
public class Pyx extends AdapterBase {

    /**
     * Returns "Pyx".
     */
    public String getUrlName() {
        return "Pyx";
    }

    /**
     * Returns Description of this adapter ("Pyx format").
     */
    public String getDescription() {
        return "Pyx format";
    }

    /**
     * Returns "pyx".
     */
    public String getExtensions() {
        return "pyx";
    }

    /**
     * Creates an XML tree from a Pyx file.
     */
    protected void toXML(InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException {
        // With no writer there is nothing to emit, so the input is never opened or read.
        if(xw == null)
            return;

        xw.indent(false,0,'\t',null);

        // open input stream
        String encoding = getAdapterParam("encoding");
        BufferedReader br;
        // The reader is chosen in this order: the character stream, then the InputSource encoding,
        // then the "encoding" parameter, and last the platform default charset.
        if (is.getCharacterStream()!=null) {
            br=new BufferedReader(is.getCharacterStream());
        }
        else if (is.getEncoding()!=null && is.getEncoding().length()>0){
            br=new BufferedReader(new InputStreamReader(is.getByteStream(),is.getEncoding()));
        }
        else if (encoding != null && encoding.length() > 0) {
            br=new BufferedReader(new InputStreamReader(is.getByteStream(),encoding));
        }
        else {
            br=new BufferedReader(new InputStreamReader(is.getByteStream()));
        }

        // read Pyx file
        int row = 0;
        String line;
        while((line = br.readLine()) != null) {
            // Blank lines are counted too, so error messages report the physical line number.
            row++;
            if (line.length() == 0)
                continue;

            switch(line.charAt(0)) {
            case '(':
                // The element name is the rest of the line, taken without unescaping.
                xw.startElement(line.substring(1));
                break;

            case ')':
                // The name after ')' is ignored and the innermost open element is closed, so
                // mismatched names are not detected here.
                xw.endElement();
                break;

            case '-':
                xw.characters(unescape(line.substring(1)));
                break;

            case '?':
                int i = line.indexOf(' ');
                // Index 0 holds '?', so i < 1 catches only a line with no space at all (indexOf
                // returns -1); "?pi some data" gives target "pi" and data "some data".
                if (i < 1) {
                    throw new InvalidFormatException("Missing target in PI in line "+row);
                }
                xw.processingInstruction(line.substring(1, i), unescape(line.substring(i+1)));
                break;

            case 'A':
                // Reuses the i declared in the PI case, because both cases share the switch's
                // scope.
                i = line.indexOf(' ');
                if (i < 1) {
                    throw new InvalidFormatException("Missing attribute name in line "+row);
                }
                // Only the first space splits the line, so "Atitle a b" gives name "title" and
                // value "a b".
                xw.attribute(line.substring(1, i), unescape(line.substring(i+1)));
                break;

            default:
                // Any other leading character, including a space or tab, rejects the whole input.
                throw new InvalidFormatException("Unknown Pyx event in line "+row);
            }
        }
        xw.flush();
    }

    // Reads back the \n, \t and \\ escapes of text, an attribute value or PI data.
    private static String unescape(String s) {
        // "\n" and "\t" become a newline and a tab, and "\\" becomes one backslash. Any other
        // escaped character keeps its backslash, so "\x" stays "\x", and a lone trailing backslash
        // is copied unchanged.
        StringBuffer sb = new StringBuffer(s.length());
        for(int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && (i+1) < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
                else if (c != '\\') sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // XML -> Pyx filter, see ContentHandler interface definition
    protected ContentHandler getHandler() {
        return new PyxHandler();
    }

    private class PyxHandler extends AdapterHandler {

        private BufferedWriter m_out;

        public void startDocument()
            throws SAXException
        {
            try {
                // Buffered output that reaches the underlying writer only when endDocument flushes
                // it or the buffer fills.
                m_out = new BufferedWriter(getWriter(getAdapterParam("encoding")));
            }
            catch(UnsupportedEncodingException uee) {
                throw new SAXException(uee);
            }
        }

        public void startElement(String namespaceURI,
                                 String localName,
                                 String qName,
                                 Attributes atts)
            throws SAXException
        {
            try {
                // Ends a pending text line so that the '(' event starts on a line of its own.
                if (m_text) {
                    m_out.write(getEndOfLine());
                    m_text = false;
                }

                m_out.write('(');
                // Writes the local name, not qName, so namespace prefixes are not written out.
                m_out.write(localName);
                m_out.write(getEndOfLine());

                for(int i=0; i<atts.getLength(); i++) {
                    m_out.write('A');
                    m_out.write(atts.getLocalName(i));
                    m_out.write(' ');
                    // Backslashes are doubled before newlines are escaped, so the backslash added
                    // for "\n" is not doubled again; tabs are written raw and read back unchanged.
                    m_out.write(atts.getValue(i).replace("\\", "\\\\").replace("\n", "\\n"));
                    m_out.write(getEndOfLine());
                }
            } catch(IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        /**
         * True while a '-' line has been started but its end of line has not yet been written.
         */
        private boolean m_text = false;

        public void endElement(String namespaceURI,
                               String localName,
                               String qName)
            throws SAXException
        {
            try {
                if (m_text) {
                    m_out.write(getEndOfLine());
                    m_text = false;
                }

                m_out.write(')');
                m_out.write(localName);
                m_out.write(getEndOfLine());
            } catch(IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        public void characters(char[] ch,
                               int start,
                               int length)
            throws SAXException
        {
            try {
                // Text can arrive over several calls, and m_text lets consecutive chunks join the
                // same '-' line. A newline writes the "\n" escape and ends the line, so "a\nb"
                // becomes the lines "-a\n" and "-b".
                for(; length>0; length--) {
                    if (!m_text) {
                        m_out.write('-');
                        m_text = true;
                    }

                    char c = ch[start++];
                    switch(c) {
                    case '\t':
                        m_out.write("\\t");
                        break;
                    case '\n':
                        m_out.write("\\n");
                        m_out.write(getEndOfLine());
                        m_text = false;
                        break;
                    case '\\':
                        m_out.write("\\\\");
                        break;
                    default:
                        m_out.write(c);
                        break;
                    }
                }
            } catch(IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        /**
         * Ignorable whitespace is dropped, so it does not survive a round trip through Pyx.
         */
        public void ignorableWhitespace(char[] ch,
                                        int start,
                                        int length)
            throws SAXException
        {
            // Ignore whitespace
        }

        public void processingInstruction(String target,
                                          String data)
            throws SAXException
        {
            try {
                if (m_text) {
                    m_out.write(getEndOfLine());
                    m_text = false;
                }

                m_out.write('?');
                m_out.write(target);
                m_out.write(' ');
                // PI data gets the same backslash and newline escaping as attribute values.
                m_out.write(data.replace("\\", "\\\\").replace("\n", "\\n"));
                m_out.write(getEndOfLine());
            } catch(IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        public void endDocument()
            throws SAXException
        {
            try {
                // Ends a text line still left open after the last element.
                if (m_text) {
                    m_out.write(getEndOfLine());
                    m_text = false;
                }
            } catch(IOException ioe) {
                throw new SAXException(ioe);
            }

            try {
                m_out.flush();
            } catch(IOException ioe) {
                throw new SAXException(ioe);
            }
            finally {
                // Placed in finally so the adapter is notified even when the flush fails.
                setInputFromSAXFinished();
            }
        }
    }
}
