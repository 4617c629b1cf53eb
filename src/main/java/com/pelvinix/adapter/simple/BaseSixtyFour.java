/*
 * Converts between binary data and XML that holds its Base64 text. toXML encodes the input bytes
 * into fixed-size character rows, then joins the rows into a single characters call inside one
 * file element. Base64Handler does the reverse as a SAX handler: it decodes text found inside
 * elements into the adapter's result stream.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import net.iharder.Base64;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BaseSixtyFour extends AdapterBase
{
	public String getUrlName() { return "Base-64"; }
	public String getDescription() { return "Base-64 encoding of a binary file as documented in RFC 1341"; }
	public String getExtensions() { return "b64,gif,png,ico,bmp"; }
	/**
	 * Nothing is written when no writer is given. The length attribute needs both the "len"
	 * parameter and a file stream, because the size is read from the file channel.
	 */
	protected void toXML(InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException {
		if (xw == null) return;
	
		InputStream		bis = is.getByteStream();
		Base64.InputStream	b64is = new Base64.InputStream(bis, Base64.ENCODE);
		xw.startElement("file");
		if (bis instanceof FileInputStream && isTrue(getAdapterParam("len"))) {
			xw.attribute("length", Long.toString(((FileInputStream)bis).getChannel().size()));
		}
	
		int size, total=0, col=0;
		char[] eol = getEndOfLine().toCharArray();
		List list = new LinkedList();
		char[] row = new char[chunk];
		list.add(row);
		char c;
		byte[] bb = new byte[500];
	
		while ((size = b64is.read(bb)) >= 1) {
	
			for (int i=0; i<size; ++i) {
				// The mask turns a signed byte into 0..255; for example, -1 becomes 255.
				switch (c = (char)((bb[i]+256) & 255)) {
					case '\t':	case '\r':
					case ' ':	// -- Filter out white space
						break;
					// Each newline from the encoder is replaced by the adapter's end-of-line
					// characters. For example, with a two-character end of line and chunk 1000, a
					// row at column 998 still takes it and ends exactly full.
					case '\n':
						// -- Create a new buffer if string is too big
						if (col > chunk-eol.length) {
							// total counts the kept characters so the final buffer is sized once.
							// A row closed early by a newline adds its filled length, while a full
							// row adds chunk.
							total += col;
							row = new char[chunk];
							col = 0;
							list.add(row);
						}
						System.arraycopy(eol, 0, row, col, eol.length);
						col += eol.length;
						break;
					default:
						if (col == chunk) {
							total += chunk;
							row = new char[chunk];
							col = 0;
							list.add(row);
						}
						row[col++] = c;
				}
			}
		}
	
		// Empty input leaves total at 0, so the file element stays empty.
		total += col;
		if (total > 0) {
			StringBuffer sb = new StringBuffer(total);
			for (Iterator i=list.iterator(); i.hasNext(); ) {
				// -- Only the filled part of each row is appended
				char[] r = (char[])i.next();
				// New rows are zero-filled, so the first zero char marks where a row's data stops.
				int n = 0;
				while (n < r.length && r[n] != 0) n++;
				sb.append(r, 0, n);
			}
			list = null;
			xw.characters(sb);
		}
	
		xw.endElement();
		xw.flush();
	}

	protected ContentHandler getHandler() { return new Base64Handler(); }

	/**
	 * m_depth counts open elements, so text outside every element is ignored. Text inside is
	 * turned into UTF-8 bytes and written to a decoding Base64 stream on the result output.
	 */
	private	class Base64Handler extends AdapterHandler {
		private	Base64.OutputStream	m_out;
		private	int	m_depth = 0;
	
		public Base64Handler() { super();
			m_out = new Base64.OutputStream(BaseSixtyFour.this.m_result.getOutputStream(), Base64.DECODE);
		}
	
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException { ++m_depth; }
		public void endElement(String uri, String localName, String qName) throws SAXException { --m_depth; }
	
		public void characters(char[] chars, int start, int length) throws SAXException {
			try {
				if (m_depth > 0) m_out.write(new String(chars, start, length).getBytes(encoding));
			} catch (IOException ioe) {
				throw new SAXException(ioe);
			}
		}
	
		/**
		 * The finally block reports completion even when the parent's endDocument throws.
		 */
		public void endDocument() throws SAXException {
			try {
				super.endDocument();
			} finally {
				BaseSixtyFour.this.setInputFromSAXFinished();
			}
		}
	}
	/**
	 * Describes the file element with an optional length attribute that must be at least zero.
	 */
	public String getXSD() {
		StringWriter sw = new StringWriter(400);
		PrintWriter pw = new PrintWriter(sw);
		pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		pw.println("\t\t<xsd:element name=\"file\">");
		pw.println("\t\t\t<xsd:complexType>");
		pw.println("\t\t\t\t<xsd:attribute name=\"length\" use=\"optional\">");
		pw.println("\t\t\t\t\t<xsd:simpleType>");
		pw.println("\t\t\t\t\t\t<xsd:restriction base=\"xsd:long\">");
		pw.println("\t\t\t\t\t\t\t<xsd:minInclusive value=\"0\"/>");
		pw.println("\t\t\t\t\t\t</xsd:restriction>");
		pw.println("\t\t\t\t\t</xsd:simpleType>");
		pw.println("\t\t\t\t</xsd:attribute>");
		pw.println("\t\t\t</xsd:complexType>");
		pw.println("\t\t</xsd:element>");
		pw.println("\t</xsd:schema>");
		pw.flush();
		return sw.toString();
	}

	/**
	 * Row size, in characters, of the buffers built in toXML.
	 */
	private	static	final	int	chunk = 1000;
	private	static	final	String	encoding = "utf-8";
}
