package com.pelvinix.adapter.io;

import com.pelvinix.converter.OutputResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.xsltc.trax.SAX2DOM;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * This javax.xml.transform.Result wrapper class can be wrapped around a file,
 * URL, OutputStream, Writer, or ContentHandler and convert that to an
 * OutputStream or Writer.
 */
public class SmartResult
	extends javax.xml.transform.stream.StreamResult
{
	// This class doesn't set any of the item variables. It simply wraps output
	// streams, readers, etc ...

	/**
	 * Construct a Result that discards all output.
	 */
	public SmartResult()
	{
		// All output goes to a stream that drops it; getPrefer() reports "o".
		setResult(new NullOutputStream());
	}

	/**
	 * Create a SmartResult from the given object. The class will probably call one of the
	 * other constructors in this class. The object must be an <code>OutputStream</code>, a
	 * <code>Writer</code>, a <code>ContentHandler</code>, a <code>URL</code>, a
	 * <code>File</code>, a <code>StreamResult</code>, a <code>SAXResult</code>, a
	 * <code>DOMResult</code>, a <code>Node</code>, an <code>OutputResult</code>,
	 * or the value <code>null</code>.
	 * @param o is the thing to build the SmartResult off of
	 */
	public SmartResult(Object o)
		throws IOException
	{
		// A SmartResult is itself a StreamResult, so passing one copies it through
		// setResult(StreamResult), whose getOutputStream call may open its file or URL. Null
		// leaves every target unset with getPrefer() null; any other type throws.
		if (o instanceof OutputStream)
			setResult((OutputStream)o);
		else if (o instanceof Writer)
			setResult((Writer)o);
		else if (o instanceof ContentHandler)
			setResult((ContentHandler)o);
		else if (o instanceof URL)
			setResult((URL)o);
		else if (o instanceof File)
			setResult((File)o);
		else if (o instanceof OutputResult)
			setResult((OutputResult)o);
		else if (o instanceof StreamResult)
			setResult((StreamResult)o);
		else if (o instanceof SAXResult)
			setResult((SAXResult)o);
		else if (o instanceof DOMResult)
			setResult((DOMResult)o);
		else if (o instanceof Node)
			setResult((Node)o);
		else if(o != null)
			throw new RuntimeException("SmartResult doesn't know how to manage "+o.getClass().toString());
	}

	/**
	 * Create an SmartResult from an OutputStream.
	 * @param os is an OutputStream
	 */
	public SmartResult(OutputStream os)
	{
		setResult(os);
	}

	/**
	 * Build a SmartResult from an OutputStream.
	 * @param os is an OutputStream
	 */
	public void setResult(OutputStream os)
	{
		// Earlier targets are not cleared, so getXMLWriter still prefers a handler, node or writer
		// set before.
		m_prefer = "o";
		m_os = os;
	}

	/**
	 * Create an SmartResult from a Writer.
	 * @param w is a Writer
	 */
	public SmartResult(Writer w)
	{
		setResult(w);
	}

	/**
	 * Build a SmartResult from a Writer.
	 * @param w is a Writer
	 */
	public void setResult(Writer w)
	{
		m_prefer = "w";
		m_w = w;

		// Set up the encoding from the encoding that was already set up by the
		// Writer class.
		if (m_w instanceof java.io.OutputStreamWriter
			&& ((java.io.OutputStreamWriter)m_w).getEncoding() != null)
		{
			m_encoding = ((java.io.OutputStreamWriter)m_w).getEncoding();
		}
	}

	/**
	 * Create an SmartResult from a ContentHandler.
	 * @param ch is a SAX ContentHandler
	 */
	public SmartResult(ContentHandler ch)
	{
		setResult(ch);
	}

	/**
	 * Build an SmartResult from a ContentHandler.
	 * @param ch is a ContentHandler
	 */
	public void setResult(ContentHandler ch)
	{
		m_prefer = "c";
		m_ch = ch;
	}

	/**
	 * Create an SmartResult from a URL.
	 * @param url is a URL
	 */
	public SmartResult(URL url)
		throws IOException
	{
		setResult(url);
	}

	/**
	 * Build a SmartResult from a URL.
	 * @param url is a URL
	 */
	public void setResult(URL url)
		throws IOException
	{
		// Nothing is opened here; getOutputStream() connects lazily and falls back to this system
		// id.
		m_systemId = url.toExternalForm();
		m_url = url;
		m_prefer = "o";
	}

	/**
	 * Create an SmartResult from a File.
	 * @param file is a File
	 */
	public SmartResult(File file)
		throws IOException
	{
		setResult(file);
	}

	public void setResult(File file)
		throws IOException
	{
		// The file is created or truncated only when getOutputStream() is first called.
		m_systemId = file.getPath();
		m_file = file;
		m_prefer = "o";
	}

	public SmartResult(StreamResult sr)
	{
		setResult(sr);
	}

	public void setResult(StreamResult sr)
	{
		// If we got a Writer or an OutputStream we're fine.
		// If we got a URI, maybe we can do something with this URI
		m_os = sr.getOutputStream();
		m_w = sr.getWriter();
		m_systemId = sr.getSystemId();
		// "" means neither target was set; "ow" means both were.
		m_prefer = m_os == null ? (m_w == null ? "" : "w") : (m_w == null ? "o" : "ow");

		// Set up the encoding from the encoding that was already set up by the
		// Writer class.
		if (m_w instanceof java.io.OutputStreamWriter
			&& ((java.io.OutputStreamWriter)m_w).getEncoding() != null)
		{
			m_encoding = ((java.io.OutputStreamWriter)m_w).getEncoding();
		}
	}

	public SmartResult(SAXResult sr)
	{
		setResult(sr);
	}

	public void setResult(SAXResult sr)
	{
		// Sets the handler and getPrefer() "c". The lexical handler is replaced only when the
		// SAXResult carries one.
		setResult(sr.getHandler());
		if (sr.getLexicalHandler() != null)
			m_lh = sr.getLexicalHandler();
		m_systemId = sr.getSystemId();
	}

	public SmartResult(DOMResult dr)
	{
		setResult(dr);
	}

	public void setResult(DOMResult dr)
	{
		// The system id is taken before the node is checked, so it is set even when a null node
		// throws.
		m_systemId = dr.getSystemId();
		setResult(dr.getNode());
	}

	public SmartResult(Node n)
	{
		setResult(n);
	}

	public void setResult(Node n)
		throws NullPointerException
	{
		if (n == null)
			throw new NullPointerException("A non-null instance of Node must be passed as a Result");
		m_prefer = "n"; // For node
		m_dom = n;
	}

	public SmartResult(OutputResult or)
	{
		setResult(or);
	}

	public void setResult(OutputResult or)
	{
		m_os = or.getOutputStream();
		m_w = or.getWriter();
		m_systemId = or.getSystemId();
		// The encoding is overwritten even when the OutputResult has none.
		m_encoding = or.getEncoding();

		m_prefer = m_os == null ? (m_w == null ? "" : "w") : (m_w == null ? "o" : "ow");
	}

	/**
	 * Beware of getting the OutputStream object.  If this object was
	 * created via a Writer (or a SAX ContentHandler), you should close
	 * the writer first.
	 * @return OutputStream object or <code>null</code>
	 */
	public OutputStream getOutputStream()
	{
		// Tries in order: the stream already held, the URL, the File, the system id as a URL, then
		// the system id as a file path. The first stream obtained is cached in m_os and returned
		// by every later call.
		if (m_os == null && m_url != null)
		    try
            {
                m_os = m_url.openConnection().getOutputStream();
            }
            catch ( java.net.UnknownServiceException use )
            {   // the protocol gives no output (file:): the system id opens it below
            }
            catch ( IOException ioe )
            {
                    // Other I/O failures on the URL are rethrown unchecked.
                    throw new RuntimeException(ioe);
            }

		if (m_os == null && m_file != null)
			try
			{
				m_os = new FileOutputStream(m_file);
			}
			catch (FileNotFoundException fnfe)
			{
				throw new RuntimeException(fnfe);
			}

		// One way or the other we have a file -- try to open it as a URL
		if (m_os == null && m_systemId != null)
			try
			{
				// Failures here are ignored, so the plain-file attempt below still runs.
				m_os = new URL(m_systemId).openConnection().getOutputStream();
			}
			catch (MalformedURLException murle)
			{
			}
            catch ( IOException ioe )
            {
            }

		// One way or the other we have a file.
		if (m_os == null && m_systemId != null)
			try
			{
				// "file:" ids go through URI so escapes are decoded, e.g. "file:/tmp/a%20b.xml"
				// opens "/tmp/a b.xml"; such an id must be an absolute file URI or File(URI)
				// throws. The result is null if every attempt fails.
				m_os = new FileOutputStream(m_systemId.startsWith("file:")
					? new File(URI.create(m_systemId)) : new File(m_systemId));
			}
			catch (FileNotFoundException fnfe)
			{
			}

		return m_os;
	}

	/**
	 * Beware of getting the Writer object.  If this object was
	 * created via an output stream (or a SAX ContentHandler), you should
	 * close the output stream first.  NOTE: if there is no user-supplied
	 * encoding, this will return <code>null</code>.
	 * @return A Writer or <code>null</code>
	 */
	public Writer getWriter()
	{
		if (m_w != null)
			return m_w;

		// Uses m_os directly, so a URL or File target yields no writer until getOutputStream() has
		// opened it. Each call wraps the stream in a new OutputStreamWriter.
		try
		{
			// See if we have an encoding
			return m_os == null || m_encoding == null ? null
						: new OutputStreamWriter(m_os, m_encoding);
		}
		catch (UnsupportedEncodingException uee)
		{ // The user passed us a bad encoding
			throw new RuntimeException(uee);
		}
	}

	/**
	 * Beware of getting the Writer object.  If this object was
	 * created via an output stream (or a SAX ContentHandler), you should
	 * close the output stream first.  The encoding passed to this method
	 * is used if this SmartResult was created with an OutputStream.
	 * If this SmartResult cannot create a Writer, the return value is null.
	 * @param charset is the encoding that should be used if an OutputStreamWriter
	 * is constructed.
	 * @return A Writer or <code>null</code>
	 */
	public Writer getWriter(String charset)
		throws UnsupportedEncodingException
	{
		if (m_w != null)
			return m_w;

		// A null charset uses the platform default encoding.
		return m_os != null
			? (charset == null ? new OutputStreamWriter(m_os) : new OutputStreamWriter(m_os, charset))
			: null;
	}

	public ContentHandler getContentHandler()
	{
		return m_ch;
	}

	public LexicalHandler getLexicalHandler()
	{
		// An explicitly set lexical handler wins; otherwise the content handler is used if it also
		// implements LexicalHandler.
		return m_lh == null && m_ch instanceof LexicalHandler ? (LexicalHandler)m_ch : m_lh;
	}

	public Node getDOM()
	{
		return m_dom;
	}

	/**
	 * Choice order is content handler, DOM node, writer, then output stream; null when none yields
	 * output.
	 */
	public XMLWriter getXMLWriter()
		throws UnsupportedEncodingException
	{
		// Do something interesting with the SAX handler?
		if (m_ch != null)
		{
			// m_lh is passed on only in this branch.
			XMLSplicer xs = new XMLSplicer(m_ch);
			if (m_lh != null)
				xs.lexical(m_lh);
			return xs;
		}

		// Do something interesting with the DOM node?
		if (m_dom != null)
		// Feed the SAX events into the DOM node
		try
			{
				// If SAX2DOM cannot be built, the exception is dropped and the writer or stream
				// targets are tried instead.
				return new XMLSplicer(new SAX2DOM(m_dom));
			}
			catch (javax.xml.parsers.ParserConfigurationException pce)
			{
			}


		OutputResult or;

		if (m_w != null)
		{
			// get bare bones writer result if that's what was set
			// else try OutputStream
			or = new OutputResult(m_systemId);
			// The encoding is passed on only when set; a bare writer leaves it to OutputResult.
			or.setWriter(m_w);
			if (m_encoding != null)
				or.setEncoding(m_encoding);
			return new XMLSerializer(or);
		}

		// This may create or open the file or URL target now.
		OutputStream os = getOutputStream();
		if (os != null)
		{
			or = new OutputResult(m_systemId);
			or.setOutputStream(os);
			String e = m_encoding;
			if (e == null || e.length() == 0)
			{
				// Streams default to UTF-8 when the encoding is missing or empty.
				e = "utf-8";
			}
			or.setEncoding(e);
			return new XMLSerializer(or);
		}
		return null;
	}

	public OutputResult getOutputResult()
	{
		OutputResult or = new OutputResult(m_systemId);
		or.setOutputStream(m_os);
		or.setEncoding(m_encoding);
		// A file or URL target is opened only when there is no writer, so no file is created that
		// would go unused.
		if (or.getOutputStream() == null && m_w == null)
			or.setOutputStream(getOutputStream());
		// At most one of stream or writer is set: the writer only when no stream could be had.
		if (or.getOutputStream() == null)
			or.setWriter(m_w);
		return or;
	}

	private OutputStream m_os = null;
	private Writer m_w = null;
	private ContentHandler m_ch = null;
	private LexicalHandler m_lh = null;
	private Node m_dom = null;
	private URL m_url = null;
	private File m_file = null;
	private String m_systemId = null;
	private String m_prefer = null;
	private String m_encoding = null;

	/**
	 * Get an indication of which output data structure was set desirably
	 * in the constructor
	 * @return o for os, w for writer, ow for both, c for content handler,
	 * and n for a DOM Node
	 */
	public String getPrefer()
	{
		return m_prefer;
	}

	/**
	 * Set the option systemId
	 * @param systemId is the systemId to set
	 */
	public void setSystemId(String systemId)
	{
		m_systemId = systemId;
	}

	/**
	 * Set the encoding for serializer
	 * @param encoding is the encoding to use
	 */
	public void setEncoding(String encoding)
	{
		m_encoding = encoding;
	}

	/**
	 * Get the system id for this output stream (the same string/file used as the constructor argument).
	 * NOTE: this value is only available for some Results (like files and URLs).
	 * @return a string
	 */
	public String getSystemId()
	{
		return m_systemId;
	}

	/**
	 * Get the encoding for this output stream. NOTE: this value is only available for some Results
	 * (like where an Outputstream and Encoding are used).
	 * @return the encoding
	 * @see #getOutputStream
	 */
	public String getEncoding()
	{
		return m_encoding;
	}

	/**
	 * Set the lexical handler for the output stream
	 * @param lh is the lexical handler to use for output of comments, CDATA, etc
	 */
	public void setLexicalHandler(LexicalHandler lh)
		throws IOException
	{
		m_lh = lh;
	}

	/**
	 * bare writer means we have a writer but no encoding
	 * @return boolean
	 */
	public boolean isBareWriter()
	{
		// True for a writer whose encoding is unknown, e.g. one that is not an OutputStreamWriter
		// and had no setEncoding call.
		return m_w != null && m_encoding == null;
	}
}
