/*
 * Forwards SAX parse events to an XMLWriter, so a parsed document is rewritten through that
 * writer. Each IOException from the writer is rethrown wrapped in a SAXException. Namespace
 * declarations from startPrefixMapping are held in m_pm, written as xmlns attributes of the next
 * element started, then dropped. CDATA and entity boundaries, the locator and skipped entities are
 * ignored.
 */
package com.pelvinix.adapter.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SAXSplicer extends AdapterHandler
{
	protected XMLWriter m_xw;

	public SAXSplicer(XMLWriter xw)
	{
		m_xw = xw;
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		try
		{
			m_xw.characters(String.valueOf(ch, start, length));
		}
		catch (IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}

	public void endDocument()
		throws SAXException
	{
		try
		{
			// The flush comes after leave(0), so any output leave produces is pushed out too.
			m_xw.leave(0);
			m_xw.flush();
		}
		catch (IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}

	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		try
		{
			m_xw.endElement();
		}
		catch (IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}


	public void endPrefixMapping(String prefix)
		throws SAXException
	{
		// Prefix mapping belongs to its element
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
	{
		try
		{
			// Ignorable whitespace is written as ordinary text, so indentation from the source is
			// kept.
			m_xw.characters(String.valueOf(ch, start, length));
		}
		catch (IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}

	public void processingInstruction(String target, String data)
		throws SAXException
	{
		try
		{
			m_xw.processingInstruction(target, data);
		}
		catch (IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void skippedEntity(String name)
		throws SAXException
	{
	}

	public void startDocument()
		throws SAXException
	{
	}

	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		String name = localName;
		if (name == null || name.length() == 0)
		{
			// try qName
			name = qName;

			// Falls back to qName minus any prefix, so "ns:item" becomes "item"; attributes below
			// keep their qName.
			int i = name.indexOf(':');
			if (i > -1)
				name = name.substring(i + 1);
		}

		try
		{
			m_xw.startElement(name);

			// Do lazy prefix mappings for this element
			for (Iterator t = m_pm.keySet().iterator(); t.hasNext(); )
			{
				// Mappings are written right after the start tag, ahead of the element's own
				// attributes; with a HashMap, several xmlns attributes come out in no fixed order.
				name = (String)t.next();
				m_xw.attribute(name, (String)m_pm.get(name));
			}

			// Add the attributes
			String value;
			for (int a = 0; a < atts.getLength(); a++)
			{
				name = atts.getQName(a);
				if (name == null || name.length() == 0)
					name = atts.getLocalName(a);
				value = atts.getValue(a);
				m_xw.attribute(name, value);
			}
		}
		catch(IOException ioe)
		{
			throw new SAXException(ioe);
		}
		// Cleared so the mappings attach only to this element and not to its children.
		m_pm.clear();
	}

	/**
	 * Maps an attribute name (xmlns or xmlns:prefix) to a namespace URI, pending for the next
	 * startElement.
	 */
	private HashMap m_pm = new HashMap();

	/**
	 * A null or empty prefix maps to "xmlns" and "x" maps to "xmlns:x"; a repeated prefix before
	 * the element replaces the earlier URI.
	 */
	public void startPrefixMapping(String prefix, String uri)
		throws SAXException
	{
		// Record the mapping for the next element
		m_pm.put(prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, uri);
	}

	public void comment(char[] ch, int start, int length)
		throws SAXException
	{
		try
		{
			m_xw.comment(String.valueOf(ch, start, length));
		}
		catch(IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}

	public void endCDATA()
	{
		// Missing some XMLWriter methods ...
	}

	public void endDTD()
	{
		// Missing some XMLWriter methods ...
	}

	public void endEntity(String name)
	{
		// Missing some XMLWriter methods ...
	}

	public void startCDATA()
	{
		// Missing some XMLWriter methods ...
	}

	public void startDTD(String name, String publicId, String systemId)
		throws SAXException
	{
		try
		{
			m_xw.dtd(name, publicId, systemId);
		}
		catch(IOException ioe)
		{
			throw new SAXException(ioe);
		}
	}

	public void startEntity(String name)
	{
		// Missing some XMLWriter methods ...
	}
}
