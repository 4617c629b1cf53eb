/*
 * Turns step-by-step XMLWriter calls into SAX events on a ContentHandler, so code written against
 * XMLWriter can feed a SAX pipeline instead of a byte stream. After startElement the start tag is
 * held back so that attribute calls can still add to it. The next characters, comment,
 * startElement or endElement call sends it first through element(). Two parallel stacks track the
 * open element names and the xmlns prefixes declared on each. startDocument is sent when the first
 * element opens and endDocument when the outermost one closes.
 */
package com.pelvinix.adapter.io;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class XMLSplicer implements XMLWriter
{
	private	ContentHandler	m_ch;
	private	LexicalHandler	m_lh = null;
	private	DTDHandler	m_dh = null;

	/**
	 * Lexical and DTD events go to the same object when it implements those interfaces. Otherwise
	 * comment and dtd throw, and notation does nothing.
	 */
	public XMLSplicer(ContentHandler ch) {
		m_ch = ch;
		if (ch instanceof LexicalHandler) {
			m_lh = (LexicalHandler)ch;
		}
		if (ch instanceof DTDHandler) {
			m_dh = (DTDHandler)ch;
		}
	}

	public void lexical(LexicalHandler lh) { m_lh = lh; }
	public ContentHandler content() { return m_ch; }
	public LexicalHandler lexical() { return m_lh; }

	/**
	 * Only valid while a start tag is pending, that is, right after startElement. An "xmlns" or
	 * "xmlns:p" attribute becomes a prefix mapping for this element instead of an attribute:
	 * "xmlns" maps the empty prefix and "xmlns:p" maps "p".
	 */
	public void attribute(String name, String value) throws SAXException {
		if (!m_element) {
			throw new SAXException("Cannot insert an attribute here");
		}
		if (name.equals("xmlns")) {
			((Map)m_xmlns.peek()).put("", value);
		} else if (name.startsWith("xmlns:")) {
			((Map)m_xmlns.peek()).put(name.substring(6), value);
		} else {
			m_attrs.addAttribute(name, value);
		}
	}
	/**
	 * These output settings have no effect here because the output is SAX events, not bytes.
	 */
	public void bom(boolean value) { }
	public void characters(String content) throws SAXException {
		element();
		if (content == null || content.length() == 0) return;
		m_ch.characters(content.toCharArray(), 0, content.length());
	}
	private	char[] m_many = null;
	/**
	 * The same char array is reused across calls and is only grown when a longer buffer arrives,
	 * so the handler is given a shared array.
	 */
	public void characters(StringBuffer content) throws SAXException {
		element();
		if (content == null || content.length() == 0) return;
		if (m_many == null || m_many.length < content.length()) {
			m_many = new char[content.length()];
		}
		content.getChars(0, content.length(), m_many, 0);
		m_ch.characters(m_many, 0, content.length());
	}
	public void close() throws SAXException {
		leave(0);
	}
	/**
	 * Any pending start tag is sent before the check, so it still goes out even when this call
	 * throws.
	 */
	public void comment(String content) throws SAXException {
		element();
		if (m_lh == null) {
			throw new SAXException("No LexicalHandler has been registered to receive comment events");
		}
		m_lh.comment(content.toCharArray(), 0, content.length());
	}
	public void encoding(String encoding) throws UnsupportedEncodingException { }
	/**
	 * A pending start tag is sent first, so an element with no content still produces a start
	 * event before its end. Prefix mappings declared on the element are ended after its end event,
	 * and closing the last open element ends the document.
	 */
	public void endElement() throws SAXException {
		element();
		String element = (String)m_stack.pop();
		m_ch.endElement((m_uri == null)? "" : m_uri, element, qName(element));
		for (Iterator i=((Map)m_xmlns.pop()).keySet().iterator(); i.hasNext(); ) {
			m_ch.endPrefixMapping((String)i.next());
		}
	
		if (m_stack.size() == 0) {
			if (m_uri != null) {
				m_ch.endPrefixMapping((m_prefix == null)? "" : m_prefix);
			}
			m_ch.endDocument();
		}
	}
	public void flush() { }
	/**
	 * Closes elements until only remain stay open; close passes 0 to close everything and end the
	 * document.
	 */
	public void leave(int remain) throws SAXException {
		while (m_stack.size() > remain) endElement();
	}
	public void notation(String name, String publicId, String systemId) throws SAXException {
		if (m_dh != null) {
			m_dh.notationDecl(name, publicId, systemId);
		}
	}
	/**
	 * Closes at most pop elements and stops early once none are open.
	 */
	public void pop(int pop) throws SAXException {
		for (int i=0; i<pop && m_stack.size()>0; i++) endElement();
	}
	public void processingInstruction(String target, String data) throws SAXException {
		m_ch.processingInstruction(target, data);
	}
	public void indent(boolean indent, int level, char blank, String newline) { }
	/**
	 * A null or empty URI clears the namespace, and a prefix is kept only together with a URI.
	 * With no prefix, the URI is the default namespace. The values apply to every element started
	 * or ended afterwards.
	 */
	public void namespace(String namespace, String uri) throws SAXException {
		m_uri = (uri == null || uri.length() == 0)? null : uri;
		m_prefix = (namespace == null || namespace.length() == 0 || m_uri == null)? null : namespace;
	}
	public int size() {
		return m_stack.size();
	}
	/**
	 * Only an empty start/end DTD pair is produced, with no declarations inside.
	 */
	public void dtd(String name, String publicId, String systemId) throws SAXException {
		if (m_lh == null) {
			throw new SAXException("No LexicalHandler has been registered to receive startDTD events");
		}
		m_lh.startDTD(name, publicId, systemId);
		m_lh.endDTD();
	}
	/**
	 * Each element gets a fresh prefix map, so endElement ends only the mappings declared on that
	 * element.
	 */
	public void startElement(String element) throws SAXException {
		if (m_stack.size() == 0) {
			// -- Start the document if necessary
			m_ch.startDocument();
			if (m_uri != null) {
				m_ch.startPrefixMapping((m_prefix == null)? "" : m_prefix, m_uri);
			}
		}
	
		element();
		m_element = true;
		m_attrs = new AttributeSet(m_prefix, m_uri);
		m_stack.push(element);
		m_xmlns.push(new HashMap());
	}
	public void version(String version) throws SAXException { }

	/**
	 * Sends the held-back start tag, preceded by startPrefixMapping for each xmlns attribute
	 * collected on it. Does nothing when no start tag is pending.
	 */
	private	void element() throws SAXException {
		if (!m_element) return;
	
		Map m = (Map)m_xmlns.peek();
		for (Iterator i=m.keySet().iterator(); i.hasNext(); ) {
			String p = (String)i.next();
			m_ch.startPrefixMapping(p, (String)m.get(p));
		}
		m_ch.startElement((m_uri == null)? "" : m_uri,
				(String)m_stack.peek(),
				qName((String)m_stack.peek()),
				m_attrs);
		m_element = false;
		m_attrs = null;
	}

	/**
	 * For example, prefix "p" and element "row" give "p:row".
	 */
	private	String qName(String element) {
		return (m_prefix == null)? element : m_prefix + ':' + element;
	}

	/**
	 * True while a start tag is pending; m_attrs holds its attributes then and is null otherwise.
	 */
	private	boolean	m_element = false;
	private	Stack	m_stack = new Stack();
	private	Stack	m_xmlns = new Stack();
	private	String	m_uri = null;
	private	String	m_prefix = null;
	private	AttributeSet	m_attrs = null;
}
