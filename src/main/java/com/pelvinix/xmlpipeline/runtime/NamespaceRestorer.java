/*
 * Filters SAX events on their way to a wrapped TransformerHandler, copying each batch of reported
 * prefix mappings into xmlns attributes on the next start tag. A stack holds one list per open
 * element level plus the document level. startPrefixMapping appends to the top list, startElement
 * writes that list out and pushes an empty one for the children, and endElement pops it so the
 * following endPrefixMapping calls remove from the list just written. startDocument must come
 * first, since it creates the first list.
 */
package com.pelvinix.xmlpipeline.runtime;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 *  Re-declares the prefix mappings reported to this filter as xmlns
 *  attributes on the element that follows them, so downstream handlers
 *  see every prefix declared explicitly.
 */
public class NamespaceRestorer extends TransformerHandlerFilter
{
    Stack       prefixes = new Stack();
    /**
     * The top of the stack: mappings reported since the last start tag, or after an endElement,
     * those of the element just closed.
     */
    LinkedList  currentPrefixes;
    
    private class Pair
    {
        String m_prefix;
        String m_uri;
        /**
         * Prefix "xs" gives "xmlns:xs" and the empty prefix gives "xmlns"; the prefix must not be
         * null.
         */
        String m_qName;    // the declaring attribute: xmlns or xmlns:prefix
        
        Pair(String prefix, String uri)
        {
            m_prefix = prefix;
            m_uri = uri;
            m_qName = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
        }
        
        /**
         * Matches on prefix alone, so LinkedList.remove, which calls equals on its argument, finds
         * the stored pair from a Pair built with a null uri.
         */
        public boolean equals(Object ob)
        {
            if (ob instanceof String && m_prefix.equals(ob))
            {
                return true;
            }
            else if (ob instanceof Pair && m_prefix.equals(((Pair)ob).m_prefix))
            {
                return true;
            }
            return false;
        }
    }
    
    public NamespaceRestorer(TransformerHandler handler)
    {
        this(handler, false);
    }    

    NamespaceRestorer(TransformerHandler handler, boolean trace)
    {
        super(handler, trace);
    }
    

    public void startDocument() throws SAXException
    {
        currentPrefixes = new LinkedList();
        prefixes.push(currentPrefixes);
        super.startDocument();
    }
    
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        currentPrefixes.add(new Pair(prefix, uri));
        super.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
        currentPrefixes.remove(new Pair(prefix, null));
        super.endPrefixMapping(prefix);
    }

    /**
     * Only the first pending pair's attribute is looked up; if the element already carries it, no
     * pair is added.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException
    {
        // Add all the prefixes to the attributes of the element
        if(currentPrefixes.size() > 0 &&
           (atts == null ||
            atts.getIndex(((Pair)currentPrefixes.getFirst()).m_qName) < 0))
        {
            AttributesImpl newatts;
            if (atts == null) newatts = new AttributesImpl();
            else newatts = new AttributesImpl(atts);
            
            atts = newatts;
            for (Iterator iter = currentPrefixes.iterator(); iter.hasNext(); )
            {
                Pair pair = (Pair)iter.next();
                newatts.addAttribute("",
                                     pair.m_prefix,
                                     pair.m_qName,
                                     "CDATA",
                                     pair.m_uri);
            }
        }
        
        // Let the downstream handlers at it
        super.startElement(namespaceURI, localName, qName, atts);
        // Children start with an empty list, so this element's mappings are not repeated on them.
        currentPrefixes = new LinkedList();
        prefixes.push(currentPrefixes);
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);
        // Drops the children's list; peek brings back this element's own list for the
        // endPrefixMapping calls that follow.
        prefixes.pop();
        currentPrefixes = (LinkedList)prefixes.peek();
    }

}
