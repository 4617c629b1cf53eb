/*
 * Holds an XQSequence as a list of items in memory, filled from a source sequence, built empty, or
 * shared with a duplicate. One iterator, created on first use, serves next, getItem, isOnItem and
 * both write methods, so reading and writing consume the same position. next only reports whether
 * an item remains, while getItem advances, so items are read with a while (next()) getItem() loop.
 * getDuplicate shares the list but starts a fresh cursor, and close drops this object's list and
 * cursor.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ddtek.xquery.XQCommonHandler;
import com.ddtek.xquery.XQException;
import com.ddtek.xquery.XQItem;
import com.ddtek.xquery.XQItemType;
import com.ddtek.xquery.XQSequence;
import com.ddtek.xquery.xqj.mediator.DDXQResultItem;

import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * A class to represent an <code>XQ</code><code>Sequence</code> with
 * forward only capabilities. This class is for use only with the 
 * Stylus Studio XMLPipeline
 */
public class DDXQSequenceImpl implements XQSequence
{
	/**
	 * Items in insertion order; a duplicate shares this very list.
	 */
	private LinkedList m_list;
	/**
	 * Null until the first cursor use, and replaced by beforeFirst.
	 */
	private Iterator m_iterator;
	private boolean m_isClosed = false;
	private Environment m_env;

	/**
	 * This creates an empty sequence
	 */
	public DDXQSequenceImpl(Environment env)
	{
		super();
		m_list = new LinkedList();
		this.setEnvironment(env);
	}
	
/**
 * This constructor creates a sequence from a
 * XQSequence object.
 * 
 * @param source	A XQSequence object that is to be used 
 * 				to create this forward sequence
 */
	public DDXQSequenceImpl(XQSequence source, Environment env) throws XQException
	{
		super();
		m_list = new LinkedList();
		this.setEnvironment(env);
		// Drains the source forward, leaving it past its last item; the source is not closed here.
		while(source.next())
		{
			this.insertItem(source.getItem());
		}
	}
	
	/**
	 * Constructor for use with getDuplicate().
	 * @param list
	 */
	private DDXQSequenceImpl(LinkedList list, Environment env)
	{
		super();
		// The list is shared, not copied, so insertItem on either object is visible to both, and
		// the null cursor makes the duplicate start at the first item.
		m_list = list;
		this.setEnvironment(env);
	}
	
	protected void setEnvironment(Environment env)
	{
		m_env = env;
	}
	
	protected Environment getEnvironment()
	{
		return m_env;
	}

	/**
	 * next does not move the cursor: with items [a, b], next() is true, getItem() returns a,
	 * next() is true, getItem() returns b, and then next() is false.
	 */
	public boolean next()
	{
		if(m_iterator == null)
			m_iterator = m_list.iterator();
		return m_iterator.hasNext();
	}
	
	/**
	 * Past the last item, the iterator throws NoSuchElementException.
	 */
	public XQItem getItem() throws XQException
	{
		if(m_iterator == null)
			m_iterator = m_list.iterator();
		return (XQItem)(m_iterator.next());
	}
	
	public void close()
	{
		// After close the list is null, so next, beforeFirst or insertItem would throw
		// NullPointerException.
		m_isClosed = true;
		//Should nullify these, as they may hold on to large blocks of data.
		m_list = null;
		m_iterator = null;
	}
	
	public boolean isClosed()
	{
		return m_isClosed;
	}
	
	/**
	 * Reports whether items remain after the cursor, not whether it sits on one; before any next
	 * or getItem call it returns false even for a non-empty list.
	 */
	public boolean isOnItem()
	{
		if(m_iterator == null)
			return false;
		if(m_iterator.hasNext() == false)
			return false;
		return true;
	}
	
	public void beforeFirst()
	{
		// Restarts at the first item, which is required before writing or reading again after a
		// write has used up the cursor.
		m_iterator = m_list.iterator();
	}
	
	public void insertItem(XQItem item)
	{
		// Inserting after the cursor exists makes the LinkedList iterator throw
		// ConcurrentModificationException on its next use.
		m_list.addLast(item);
	}
	
	public XQSequence getDuplicate()
	{
		return new DDXQSequenceImpl(m_list, getEnvironment());
	}
	
	public void writeSequence(Writer writer, Properties props){
		//TODO Implement this stub
	}
	
	/**
	 * Writing starts at the current cursor, so items already taken with getItem are skipped, and
	 * it leaves the cursor exhausted; a single space goes between items written in this call.
	 */
	public void writeSequence(OutputStream os, Properties props) throws XQException
	{
		if(m_iterator == null)
			m_iterator = m_list.iterator();
		boolean firstItem = true;
		
		while(m_iterator.hasNext())
		{
			//Items are separated by a space; atomic items are written as their
			//lexical value, all others are serialized through SAX.
			try
			{
				if(firstItem)
					firstItem = false;
				else
					os.write(' ');	
			
				// Every item must be a DDXQResultItem, otherwise a ClassCastException is raised
				// and wrapped below.
				DDXQResultItem obj = (DDXQResultItem)(m_iterator.next());
				// Items whose base item type code is 5 are written as getLexicalValue bytes in the
				// default charset; for every other item the manager's SAX transformer is pointed
				// at os again before the item is written through it.
				if(obj.getItemType().getBaseItemType() == 5)
				{
					os.write(obj.getLexicalValue().getBytes());
				}
				else
				{
					TransformerHandler handler = this.getEnvironment().getManager().getSAXTransformer();
					handler.setResult(new StreamResult(os));
					obj.writeSAX(handler);
				}
			}
			catch(Exception e)
			{
				// Any failure, including I/O errors, becomes an XQException whose cause is the
				// original exception.
				XQException xqe = new XQException(e.toString());
				xqe.initCause(e);
				throw xqe;
			}
		}
	}
	
	/**
	 * Unlike writeSequence, no separator is written and exceptions are not wrapped; it consumes
	 * the same shared cursor.
	 */
	public void writeSequenceToSAX(ContentHandler saxhdlr) throws XQException
	{
		if(m_iterator == null)
			m_iterator = m_list.iterator();
		while(m_iterator.hasNext())
		{
			DDXQResultItem obj = (DDXQResultItem)(m_iterator.next());
			obj.writeSAX(saxhdlr);
		}	
	}

    // Stubs Required to implement XQSequence
	public boolean isScrollable() throws XQException { return false;}

	 public boolean absolute(int index) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public void afterLast() {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean first() {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public XQItem getCachedItem() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public XMLStreamReader getSequenceAsStream() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public String getSequenceAsString() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public String getSequenceAsString(Properties props) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean isAfterLast() {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean isBeforeFirst() {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean isFirst() {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean isLast() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean last() {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean previous() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean relative(int rows) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public void writeSequence(Writer writer) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public void writeSequenceToStream(XMLStreamWriter writer) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }



	 //XQItem Required
	 public Calendar getCalendar() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public double getDouble() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public int getInt() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public XQItemType getItemType() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public long getLong() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public String getLexicalValue() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public Node getNode() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public URI getNodeUri() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public Object getObject() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public Object getObject(XQCommonHandler handler) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public String getString() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public XMLStreamReader getXMLStreamReader() throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public boolean instanceOf(XQItemType type) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 public void writeXMLStream(XMLStreamWriter writer) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }
	 
	 public void writeSAX(ContentHandler handler) throws XQException {
		 throw new RuntimeException("Unimplemented stub");
	 }

	 
}
