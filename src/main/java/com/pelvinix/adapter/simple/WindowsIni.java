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
 * Turns an INI file into XML as <ini>, with a <section name="..."> per bracketed header and a <key
 * name="...">value</key> per assignment; comment lines become XML comments. IniHandler writes that
 * XML back out as INI text.
 */
public class WindowsIni extends AdapterBase {

    /** Get a short URL prefix name for this adapter. */
    public String getUrlName() {
        return "WinIni";
    }

    /** Get a descriptive name for this adapter. */
    public String getDescription() {
        return "Windows .ini File";
    }

    /** Get the file extensions handled by this adapter. */
    public String getExtensions() {
        return "ini";
    }

    protected void toXML(InputSource is, XMLWriter xw)
        throws IOException, InvalidFormatException, SAXException {
        if (xw == null)
            return;

        // Get a reader for the input source
        BufferedReader br;
        if ( is.getCharacterStream() != null ) {
          // Get a reader from the character stream
          br = new BufferedReader(is.getCharacterStream());
        } else {
          // An empty encoding string counts as no encoding. Without a character stream or an
          // encoding, bytes are read as ISO-8859-1, which is the same charset IniHandler writes.
          if ( is.getEncoding() != null && is.getEncoding().length() != 0 ) {
            // Get a reader from the byte stream
            br = new BufferedReader(
                           new InputStreamReader(is.getByteStream(), is.getEncoding()));
          } else {
            // Default to ISO-8859-1 if no encoding available
            br = new BufferedReader(
                           new InputStreamReader(is.getByteStream(), "ISO-8859-1"));          
          }
        }

        // Process file a line at a time and output XML serialization of INI file
        String line;
        // Only spaces and tabs count as leading white space. Other blank characters make a line
        // non-empty.
        int    pos; // start position of line (after white space)
        boolean  in_section = false;
        xw.startElement("ini");
        // A key that comes before any section header is emitted directly under <ini>.
        while ( (line = br.readLine()) != null ) {
          // Find start of line
          for ( pos = 0 ; pos < line.length() ; ++pos )
              if ( line.charAt(pos) != ' ' && line.charAt(pos) != '\t' )
                  break;

          // Empty lines (may be white space)
          if ( pos == line.length() )
            continue;

          // Comment?
          if ( line.charAt(pos) == ';' ) {
            // Output comment
            xw.comment(line.substring(pos+1));
            continue;
          }

          // Section?
          if ( line.charAt(pos) == '[' && line.lastIndexOf(']') > pos ) {
            // Close existing section
            if ( in_section )
              xw.endElement();

            // Extract name of section
            line = line.substring(pos+1);
            // The name runs up to the last ']' on the line, so "[a]b]" gives "a]b". Text after
            // that bracket is dropped.
            line = line.substring(0,line.lastIndexOf(']'));

            // Make new <section> element
            xw.startElement("section");
            xw.attribute("name",line);
            // Stays true from the first header to the end, so every later header closes the
            // section before it.
            in_section = true;
            continue;
          }

          // Not empty, comment, or section, so must be a key
          if ( line.indexOf('=') == -1 ) {
            // Invalid - no = sign found, treat as comment
            xw.comment(line);
            // The whole line, including leading white space, becomes a comment. Writing it back
            // out adds ';', so the line is a real INI comment after a round trip.
            continue;
          }
          
          // Find segments of INI line
          String value = line.substring(pos);
          // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". Spaces around '='
          // are kept: "k = v" gives name "k " and value " v".
          value = value.substring(value.indexOf('=')+1);
          String name = line.substring(pos);
          name = name.substring(0,name.indexOf('='));
          xw.startElement("key");
          xw.attribute("name",name);
          xw.characters(value);
          xw.endElement();
        }

        // Close open section, then close ini element
        if ( in_section )
          xw.endElement();
        // Closes <ini>. All section elements must already be closed at this point.
        xw.endElement();
        xw.flush();
    }

    /** Get handler for converting XML back to the native format. */
    protected ContentHandler getHandler() {
        return new IniHandler();
    }

    // -----------------------------------
    // Inner class for parsing from SAX 2.0
    // -----------------------------------
    private class IniHandler extends AdapterHandler {

        private Writer m_out;
        /**
         * True only between the start and end of a named <key>. Character data outside that span
         * is discarded.
         */
        private boolean m_inKey;
        /**
         * Set once a key has been written and cleared by a comment. While it is set, each section
         * header is preceded by a blank line.
         */
        private boolean m_blanks;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            try {
                m_out = getWriter("ISO-8859-1");
            } catch (UnsupportedEncodingException uee) {
                // Should never happen
                throw new RuntimeException(uee);
            }
            m_inKey = false;
            m_blanks = false;
        }

        @Override
        public void comment(char[] ch, int start, int length)
            throws SAXException
        {
            try {
                // Write ini file line
                m_out.write(';');
                m_out.write(ch, start, length);
                m_out.write(getEndOfLine());
                m_blanks = false;
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts)
            throws SAXException {
            // On entry to element, we're not in a key
            m_inKey = false;

            try {
                String name;
                // Elements without a name attribute write nothing, and that includes <ini> itself.
                // A key without a name also drops its value, because m_inKey stays false.
                if ((name = atts.getValue("name")) != null) {
                    if (qName.equals("section")) {
                        if ( m_blanks )
                          m_out.write(getEndOfLine());
                        m_out.write("[" + name + "]");
                        m_out.write(getEndOfLine());
                    } else if (qName.equals("key")) {
                        m_inKey = true;
                        m_out.write(name + "=");
                        m_blanks = true;
                    }
                }
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName,
                               String qName) throws SAXException {
            try {
                // The line end is written only for a key that opened with a name, so nameless keys
                // add no empty lines.
                if ( qName.equals("key") && m_inKey )
                  m_out.write(getEndOfLine());
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            }
            m_inKey = false;
        }

        @Override
        public void characters(char[] ch, int start, int length)
            throws SAXException {
            if ( m_inKey ) {
              try {
                m_out.write(ch, start, length);
              } catch (IOException ioe) {
                throw new SAXException(ioe);
              }
            }
        }

        @Override
        public void endDocument() throws SAXException {
            try {
                m_out.flush();
            } catch (IOException ioe) {
                throw new SAXException(ioe);
            } finally {
                // Runs even if the flush fails, so the end of SAX input is always signalled.
                setInputFromSAXFinished();
            }
        }
    }

    /**
     * Return the XSD representing the XML produced by this adapter from its
     * native format.
     */
    @Override
    public String getXSD() {
      StringWriter sw = new StringWriter(200);
      PrintWriter  pw = new PrintWriter(sw);

      pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
      pw.println("\t<xsd:element name=\"ini\">");
      pw.println("\t\t<xsd:complexType>");
      pw.println("\t\t\t<xsd:sequence>");
      pw.println("\t\t\t\t<xsd:element name=\"section\" minOccurs=\"0\" maxOccurs=\"unbounded\">");
      pw.println("\t\t\t\t\t<xsd:complexType>");
      pw.println("\t\t\t\t\t\t<xsd:sequence>");
      pw.println("\t\t\t\t\t\t\t<xsd:element name=\"key\" minOccurs=\"0\" maxOccurs=\"unbounded\">");
      pw.println("\t\t\t\t\t\t\t\t<xsd:complexType>");
      pw.println("\t\t\t\t\t\t\t\t\t<xsd:simpleContent>");
      pw.println("\t\t\t\t\t\t\t\t\t\t<xsd:extension base=\"xsd:string\">");
      pw.println("\t\t\t\t\t\t\t\t\t\t\t<xsd:attribute name=\"name\" use=\"optional\" type=\"xsd:string\"/>");
      pw.println("\t\t\t\t\t\t\t\t\t\t</xsd:extension>");
      pw.println("\t\t\t\t\t\t\t\t\t</xsd:simpleContent>");
      pw.println("\t\t\t\t\t\t\t\t</xsd:complexType>");
      pw.println("\t\t\t\t\t\t\t</xsd:element>");
      pw.println("\t\t\t\t\t\t</xsd:sequence>");
      pw.println("\t\t\t\t\t</xsd:complexType>");
      pw.println("\t\t\t\t</xsd:element>");
      pw.println("\t\t\t</xsd:sequence>");
      pw.println("\t\t\t<xsd:attribute name=\"name\" use=\"optional\" type=\"xsd:string\"/>");
      pw.println("\t\t</xsd:complexType>");
      pw.println("\t</xsd:element>");
      pw.println("</xsd:schema>");

      pw.flush();
      return sw.toString();
    }

}
