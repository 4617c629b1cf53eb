/*
 * Declares the calls used to write an XML document one event at a time. Elements are opened by
 * name and closed innermost first, with attributes, text, comments and declarations in between.
 * XMLSplicer carries them out as SAX events.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.SAXException;

public interface XMLWriter
{
	/**
	 * XMLSplicer ignores indent, encoding, bom and version.
	 */
	public void indent(boolean newlines, int indent, char blank, String newline);
	public void close() throws IOException, SAXException;
	public void flush() throws IOException;
	public void comment(String text) throws IOException, SAXException;
	public void notation(String name, String publicID, String systemID) throws IOException, SAXException;
	public void attribute(String name, String value) throws IOException, SAXException;
	public void dtd(String name, String publicID, String systemID) throws IOException, SAXException;
	public void startElement(String name) throws IOException, SAXException;
	public void endElement() throws IOException, SAXException;
	/**
	 * In XMLSplicer, size is the count of open elements, pop closes up to that many, and leave
	 * closes down to the given depth.
	 */
	public int size();
	public void pop(int pop) throws IOException, SAXException;
	public void leave(int level) throws IOException, SAXException;
	public void characters(String data) throws IOException, SAXException;
	public void characters(StringBuffer data) throws IOException, SAXException;
	public void namespace(String prefix, String uri) throws IOException, SAXException;
	public void processingInstruction(String target, String data) throws IOException, SAXException;
	public void encoding(String encoding) throws UnsupportedEncodingException;
	public void version(String version) throws IOException, SAXException;
	public void bom(boolean bom);
}
