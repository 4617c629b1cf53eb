/*
 * Converts between binary data and XML text holding one number per byte, in a base from 2 to 36.
 * toXML writes each input byte as a number, either zero-padded to a fixed width or, when a
 * separator is set, unpadded with separators, and breaks lines after 64 columns. BinaryHandler
 * reads such text back as a SAX handler and rebuilds the bytes digit by digit into the adapter's
 * output stream.
 */
package com.pelvinix.adapter.simple;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Binary extends AdapterBase
{
	public String getUrlName() { return "Binary"; }
	public String getDescription() { return "Encoding of a binary file as a sequence of digits in a base from 2 to 36"; }
	public String getExtensions() { return "bin,gif,png,ico,bmp"; }
	/**
	 * Each line adds one parameter with fields separated by '|'. The base entry's 16, 2 and 36
	 * match the fallback and the range that toXML and the handler apply.
	 */
	public static String getParametersList() {
		String s = AdapterBase.getParametersList();
		if (s.length() > 0) s += "\n";
		s += "base|integer|Base|16|2|36";
		s += "\nwrap|boolean|Wrap lines|yes";
		s += "\nspace|string|Byte separator|";
		return s;
	}
	protected void toXML(InputSource is, XMLWriter xw) throws IOException, InvalidFormatException, SAXException {
		if (xw == null) return;
	
		// toInteger gives 0 for a missing or non-numeric value, so those cases also fall back to
		// 16.
		int bs = toInteger(getAdapterParam("base"));
		if (bs < 2 || bs > 36) bs = 16;
		char bt = 0;
		String t = getAdapterParam("space");
		// With no space parameter there is no separator. A value longer than two chars whose first
		// and last chars match gives the char before the last, so "'-'" gives '-'. An empty value
		// gives a blank; any other value gives its first char.
		if (t != null) {
			if (t.length() > 2 && t.charAt(0) == t.charAt(t.length()-1)) bt = t.charAt(t.length()-2);
			else bt = (t.length() == 0)? ' ' : t.charAt(0);
		}
		// Wrapping is on when the parameter is absent or empty, and off for any other value that
		// is not true.
		boolean wrap = isEmpty(getAdapterParam("wrap")) || isTrue(getAdapterParam("wrap"));
	
		xw.startElement("file");
		xw.attribute("base", Integer.toString(bs));
		// Without a separator, every number is padded to the width of 255 in the base: 2 digits in
		// base 16, 3 in base 10, 8 in base 2. With a separator there is no padding.
		int len = (bt > 0)? 0 : convert(bs, 255, 0).length();
	
		int r, columns;
		byte buf[] = new byte[chunk];
		for (r=-1, columns=0; (r = is.getByteStream().read(buf)) >= 1; ) {
			for (int i=0; i<r; ++i) {
				int c = (buf[i] + 256) & 255;
				// A separator goes before every number except the first on a line, and it counts
				// as a column.
				if (columns > 0 && bt != 0) {
					xw.characters(Character.toString(bt));
					++columns;
				}
	
				t = convert(bs, c, len);
				xw.characters(t);
				columns += t.length();
				// For example, in base 16 with no separator each byte takes 2 columns, so a line
				// ends after 32 bytes.
				if (columns >= 64 && wrap) {
					xw.characters(getEndOfLine());
					columns = 0;
				}
			}
		}
	
		// Ends the last line when it is only partly filled.
		if (columns > 0) xw.characters(getEndOfLine());
		xw.endElement();
		xw.flush();
	}

	/**
	 * Integer.toString gives lowercase digits, matching m_chr in the handler; convert(16, 10, 2)
	 * gives "0a".
	 */
	private	static	String	convert(int bs, int b, int len) {
		StringBuffer s = new StringBuffer(Integer.toString(b, bs));
		while (s.length() < len) s.insert(0, '0');
		return s.toString();
	}

	/**
	 * Bytes read per call in toXML.
	 */
	private	static	final	int	chunk = 1024;

	/**
	 * Returns 0 for null or unparsable text; surrounding blanks are trimmed first.
	 */
	private	static int toInteger(String str) {
		if (str == null) return 0;
		int num = 0;
		try { num = Integer.parseInt(str.trim()); } catch (NumberFormatException nfe) { num = 0; }
		return num;
	}

	protected ContentHandler getHandler() { return new BinaryHandler(); }

	private	class BinaryHandler extends AdapterHandler {
		private	int m_count = 0;
		private	int m_base = 0;
		private	int m_byte = 0;
		private	int m_len = 0;
		private	final String m_chr = "0123456789abcdefghijklmnopqrstuvwxyz";
		/**
		 * The base is fixed at the first element seen, taken from its base attribute, then the
		 * adapter parameter, then 16. m_len is the padded width that toXML would use.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			if (m_base == 0) {
				m_base = toInteger(atts.getValue("base"));
				if (m_base < 2 || m_base > 36) m_base = toInteger(Binary.this.getAdapterParam("base"));
				if (m_base < 2 || m_base > 36) m_base = 16;
				m_len = convert(m_base, 255, 0).length();
			}
		}
	
		/**
		 * State is kept in fields, so a number split across characters calls still decodes. A char
		 * that is not a digit of the base ends the current number. A byte is written once m_len
		 * digits are read, or when such a char follows at least one digit. For example, in base 16
		 * the text "ff 5 a" writes 255 once "ff" fills the width and writes 5 at the following
		 * blank, while "a" waits for more input or endDocument.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			for (int p=start; length-- > 0; ++p) {
	
				int nb = m_chr.indexOf(Character.toLowerCase(ch[p]));
				if (nb >= m_base) nb = -1;
				if (nb >= 0) { m_byte = m_byte * m_base + nb; ++m_count; }
				if (m_count == m_len || (m_count > 0 && nb == -1)) {
					try {
						Binary.this.getOutputStream().write((byte)m_byte);
					} catch (IOException ioe) {
						throw new SAXException(ioe);
					}
					m_byte = 0;
					m_count = 0;
				}
			}
		}
		/**
		 * The finally block reports completion even when writing the pending byte or the parent's
		 * endDocument fails.
		 */
		public void endDocument() throws SAXException {
			try {
				if (m_count > 0) Binary.this.getOutputStream().write((byte)m_byte);	// the last number, unpadded
				super.endDocument();
			} catch (IOException ioe) {
				throw new SAXException(ioe);
			} finally {
				Binary.this.setInputFromSAXFinished();
			}
		}
	}
	/**
	 * Describes the file element as string content with an optional base attribute from 2 to 36.
	 */
	public String getXSD() {
		StringWriter sw = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(sw);
		pw.println("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		pw.println("\t<xsd:element name=\"file\">");
		pw.println("\t\t<xsd:complexType>");
		pw.println("\t\t\t<xsd:simpleContent>");
		pw.println("\t\t\t\t<xsd:extension base=\"xsd:string\">");
		pw.println("\t\t\t\t\t<xsd:attribute name=\"base\" use=\"optional\">");
		pw.println("\t\t\t\t\t\t<xsd:simpleType>");
		pw.println("\t\t\t\t\t\t\t<xsd:restriction base=\"xsd:integer\">");
		pw.println("\t\t\t\t\t\t\t\t<xsd:minInclusive value=\"2\"/>");
		pw.println("\t\t\t\t\t\t\t\t<xsd:maxInclusive value=\"36\"/>");
		pw.println("\t\t\t\t\t\t\t</xsd:restriction>");
		pw.println("\t\t\t\t\t\t</xsd:simpleType>");
		pw.println("\t\t\t\t\t</xsd:attribute>");
		pw.println("\t\t\t\t</xsd:extension>");
		pw.println("\t\t\t</xsd:simpleContent>");
		pw.println("\t\t</xsd:complexType>");
		pw.println("\t</xsd:element>");
		pw.println("</xsd:schema>");
		pw.flush();
		return sw.toString();
	}
}
