/*
 * Converts a Windows Write file into HTML-shaped XML. It checks the 128-byte header, reads a
 * text-end offset from header bytes 0x0E to 0x11, then turns each byte up to that offset into
 * text. A form feed starts a new page div and a line break ends the current paragraph. getHandler
 * returns null, so no conversion back from XML is offered, and getXSD describes the
 * html/body/div/p/hr shape that toXML writes.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WindowsWrite extends AdapterBase {

    /** Get a descriptive name for this adapter. */
    public String getDescription() {
        return "Windows Write";
    }

    /** Get the file extensions handled by this adapter. */
    public String getExtensions() {
        return "wri";
    }

    /** Get a short URL prefix name for this adapter. */
    public String getUrlName() {
        return "WinWrite";
    }

    /**
     * Maps a signed byte to 0..255, e.g. byte -66 gives (-66 + 256) & 0xFF = 190 = 0xBE.
     */
    private int unsigned(byte b) {
        return (b + 256) & 0x00FF;
    }

    protected void toXML(InputSource is, XMLWriter xw)
        throws IOException, InvalidFormatException, SAXException {
        if (xw == null)
            return;

        // Get the bytes from the input source
        InputStream in = is.getByteStream();

        // Read header block
        byte[] header = new byte[128];
        // The whole header must be read; a short file is rejected before any XML is written.
        if (fullRead(in,header,0,header.length) != header.length)
            throw new InvalidFormatException("File is shorter than file header alone should be");
        // The first byte must be 0x31 or 0x32 and the second byte must be 0xBE.
        if (unsigned(header[0]) < 0x31
            || unsigned(header[0]) > 0x32
            || unsigned(header[1]) != 0xBE)
            throw new InvalidFormatException("File header marker isn't correct for a Windows Write file");
        // The offset is assembled little-endian, e.g. bytes 00 02 00 00 give 0x200 = 512; a top
        // byte of 0x80 or more makes it negative, which the check below rejects.
        int end = unsigned(header[0x0E]);
        end |= unsigned(header[0x0F]) << 8;
        end |= unsigned(header[0x10]) << 16;
        end |= unsigned(header[0x11]) << 24;

        // Parse data in file
        int pos = 128;
        if (end < pos)
            throw new InvalidFormatException("End of text pointer points before start of text");
        int  c;
        boolean  m_page = false;
        boolean  m_para = false;
        xw.startElement("html");
        xw.startElement("body");
        while ( pos < end ) {
          c = in.read();
          ++pos;
          switch ( c ) {
          // This break only leaves the switch; pos still advances, so past the stream end the loop
          // runs on without output until it reaches end.
          case -1: // EOF
            break;
          // The open paragraph is closed before its page div, then an empty hr marks the break;
          // the next text opens a fresh div.
          case 12: // FF
            if ( m_para )
              xw.endElement();
            m_para = false;
            if ( m_page )
              xw.endElement();
            m_page = false;
            xw.startElement("hr");
            xw.endElement();
            break;
          // A CR LF pair ends the paragraph once, because m_para is already false at the LF, so
          // blank lines add no empty p.
          case 13: // CR
          case 10: // LF
            if ( m_para )
              xw.endElement();
            m_para = false;
            break; 
          // div and p are opened lazily. The byte is cast straight to a char, so 0xE9 becomes
          // U+00E9.
          default:
            if ( ! m_page )
              xw.startElement("div");
            m_page = true;
            if ( ! m_para )
              xw.startElement("p");
            m_para = true;
            xw.characters(Character.toString((char)c));
          }
        }
        // Elements close innermost first: p, then div, then body and html.
        if ( m_para )
          xw.endElement();
        if ( m_page )
          xw.endElement();
        xw.endElement();
        xw.endElement();
        xw.flush();
    }

    /** No handler: this adapter does not convert XML back to the native format. */
    protected ContentHandler getHandler() {
        return null;
    }

    /**
     * Return the XSD representing the XML produced by this adapter from its
     * native format.
     */
    @Override
    public String getXSD() {
      StringWriter sw = new StringWriter(2000);
      PrintWriter  pw = new PrintWriter(sw);

      pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
      pw.println("	<xsd:element name=\"html\">");
      pw.println("		<xsd:complexType>");
      pw.println("			<xsd:sequence>");
      pw.println("				<xsd:element name=\"body\">");
      pw.println("					<xsd:complexType>");
      // Body holds div and hr elements in any order and number, matching how form feeds interleave
      // with text.
      pw.println("						<xsd:choice maxOccurs=\"unbounded\" minOccurs=\"0\">");
      pw.println("							<xsd:element name=\"div\">");
      pw.println("								<xsd:complexType>");
      pw.println("									<xsd:sequence>");
      pw.println("										<xsd:element name=\"p\" maxOccurs=\"unbounded\">");
      pw.println("											<xsd:simpleType>");
      pw.println("												<xsd:restriction base=\"xsd:string\"/>");
      pw.println("											</xsd:simpleType>");
      pw.println("										</xsd:element>");
      pw.println("									</xsd:sequence>");
      pw.println("								</xsd:complexType>");
      pw.println("							</xsd:element>");
      pw.println("							<xsd:element name=\"hr\" minOccurs=\"0\" maxOccurs=\"1\"/>");
      pw.println("						</xsd:choice>");
      pw.println("					</xsd:complexType>");
      pw.println("				</xsd:element>");
      pw.println("			</xsd:sequence>");
      pw.println("		</xsd:complexType>");
      pw.println("	</xsd:element>");
      pw.println("</xsd:schema>");

      pw.flush();
      return sw.toString();
    }

}
