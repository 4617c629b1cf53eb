package com.pelvinix.adapter.io;

import com.obdelor.stylus.io.StylusFileHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.xsltc.trax.DOM2SAX;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A Source that can be built from many kinds of input and hands it out in the form a caller asks for.
 */
public class SmartSource extends StreamSource {
    private InputStream m_is = null;
    private Reader m_r = null;
    private XMLReader m_xr = null;
    private SAXSource m_ss = null;
    private Node m_dom = null;
    private URL m_url = null;
    private File m_file = null;
    private String m_publicId = null;
    private String m_systemId = null;
    /**
     * Records which input the last setSource call supplied: "i" byte stream, "r" reader, "ir"
     * both, "x" XMLReader, "n" node, "" none. No setSource clears the other fields, so earlier
     * inputs stay visible to the getters.
     */
    private String m_prefer = "";
    private String m_encoding = null;

	/**
	 * Helpful constructor does the best it can with an Object.
	 */
    public SmartSource(Object src) throws IOException {
        // A SmartSource argument matches StreamSource and is copied through its overridden
        // getters, which may open a stream. A null argument leaves every field empty with m_prefer
        // "".
        if (src instanceof InputStream) {
            setSource((InputStream) src);
        } else if (src instanceof Reader) {
            setSource((Reader) src);
        } else if (src instanceof XMLReader) {
            setSource((XMLReader) src);
        } else if (src instanceof URL) {
            setSource((URL) src);
        } else if (src instanceof File) {
            setSource((File) src);
        } else if (src instanceof StreamSource) {
            setSource((StreamSource) src);
        } else if (src instanceof SAXSource) {
            setSource((SAXSource) src);
        } else if (src instanceof DOMSource) {
            setSource((DOMSource) src);
        } else if (src instanceof Node) {
            setSource((Node) src);
        } else if (src instanceof InputSource) {
            setSource((InputSource) src);
        } else if (src != null) {
            throw new RuntimeException("SmartSource doesn't know how to manage " + src.getClass()
                    .toString());
        }
    }

    /** @see StreamSource#StreamSource(InputStream) */
    public SmartSource(InputStream is) {
        super();
        setSource(is);
    }

    /** @see StreamSource#setInputStream(InputStream) */
    public void setSource(InputStream is) {
        m_prefer = "i";
        m_is = is;
    }

    /** @see StreamSource#StreamSource(Reader) */
    public SmartSource(Reader r) {
        super();
        setSource(r);
    }

    /** @see StreamSource#setReader(Reader) */
    public void setSource(Reader r) {
        m_prefer = "r";
        m_r = r;
        // Only an InputStreamReader reports its charset; any other Reader leaves the previously
        // stored encoding in place.
        if (m_r instanceof InputStreamReader && ((InputStreamReader) m_r).getEncoding() != null) {
            m_encoding = ((InputStreamReader) m_r).getEncoding();
        }
    }

    /** Constructor from an XMLReader. */
    public SmartSource(XMLReader xr) {
        super();
        setSource(xr);
    }

    /** Uses the given XMLReader as the source. */
    public void setSource(XMLReader xr) {
        m_prefer = "x";
        m_xr = xr;
    }

    /** Constructor that opens a stream on the URL. */
    public SmartSource(URL url) throws IOException {
        super();
        setSource(url);
    }

    /** Opens a stream on the URL and keeps the URL as system id. */
    public void setSource(URL url) throws IOException {
        // The id and URL are stored before opening, so they survive an openStream failure.
        m_systemId = url.toExternalForm();
        m_url = url;
        m_prefer = "i";
        m_is = url.openStream();
    }

    /** Constructor that opens a stream on the file. */
    public SmartSource(File file) throws IOException {
        super();
        setSource(file);
    }

    /** Opens a stream on the file and keeps its path as system id. */
    public void setSource(File file) throws IOException {
        // FileNotFoundException propagates as the declared IOException; the id and file are kept,
        // as with a URL.
        m_systemId = file.getPath();
        m_file = file;
        m_prefer = "i";
        m_is = new FileInputStream(file);
    }

    /** Constructor copying a StreamSource. */
    public SmartSource(StreamSource ss) {
        super();
        setSource(ss);
    }

    /** Copies the streams and ids of a StreamSource. */
    public void setSource(StreamSource ss) {
        m_is = ss.getInputStream();
        m_r = ss.getReader();
        m_systemId = ss.getSystemId();
        m_publicId = ss.getPublicId();
        // "ir" when both streams are present; getInputSource then passes only the byte stream.
        m_prefer = (m_is == null ? (m_r == null ? "" : "r") : (m_r == null ? "i" : "ir"));
        if (m_r instanceof InputStreamReader && ((InputStreamReader) m_r).getEncoding() != null) {
            m_encoding = ((InputStreamReader) m_r).getEncoding();
        }
    }

    /** Constructor from a SAXSource. */
    public SmartSource(SAXSource ss) {
        super();
        setSource(ss);
    }

    /** Uses the XMLReader of a SAXSource. */
    public void setSource(SAXSource ss) {
        // Only this path fills m_ss for getSAXSource. A SAXSource without a reader leaves m_xr
        // null, so getXMLReader builds one.
        m_prefer = "x";
        m_xr = ss.getXMLReader();
        m_ss = ss;
    }

    /** Constructor from a DOMSource. */
    public SmartSource(DOMSource ds) {
        super();
        setSource(ds);
    }

    /** Uses the node and system id of a DOMSource. */
    public void setSource(DOMSource ds) {
        m_prefer = "n";
        m_systemId = ds.getSystemId();
        m_dom = ds.getNode();
    }

    /** Constructor from a DOM Node. */
    public SmartSource(Node n) {
        super();
        setSource(n);
    }

    /** Uses the given DOM Node as the source. */
    public void setSource(Node n) {
        m_prefer = "n";
        m_dom = n;
    }

    /** Constructor copying an InputSource. */
    public SmartSource(InputSource is) {
        super();
        setSource(is);
    }

    /** Copies the streams, ids and encoding of an InputSource. */
    public void setSource(InputSource is) {
        m_is = is.getByteStream();
        m_r = is.getCharacterStream();
        m_systemId = is.getSystemId();
        m_publicId = is.getPublicId();
        // Unlike the Reader paths, this overwrites the encoding even with null.
        m_encoding = is.getEncoding();
        m_prefer = (m_is == null ? (m_r == null ? "" : "r") : (m_r == null ? "i" : "ir"));
    }

    /**
     * @return an InputStream if available
     */
    public InputStream getInputStream() {
        // A stream opened here is cached in m_is, so later calls return the same one. Failures
        // become unchecked because this method declares no IOException.
        if (m_is == null && m_url != null) {
            try {
                m_is = m_url.openStream();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        if (m_is == null && m_file != null) {
            try {
                m_is = new FileInputStream(m_file);
            } catch (FileNotFoundException fnfe) {
                throw new RuntimeException(fnfe);
            }
        }
        // Streams from the system id are not cached: each call opens a new one the caller must
        // close. If both attempts fail the result is null.
        if (m_is == null && m_systemId != null) {
            // Try the system id as a URL first, then as a file name.
            try {
                return (new URL(m_systemId)).openStream();
            } catch (MalformedURLException murle) {
            } catch (IOException ioe) {
            }
            try {
                return new FileInputStream(m_systemId);
            } catch (FileNotFoundException fnfe) {
            }
        }
        return m_is;
    }

    /**
     * @return a Reader if available
     */
    public Reader getReader() {
        if (m_r != null) {
            return m_r;
        }
        try {
            // Without a known encoding this returns null rather than using the platform default;
            // each call wraps the same byte stream anew.
            if (m_is == null || m_encoding == null) {
                return null;
            } else {
                return new InputStreamReader(m_is, m_encoding);
            }
        } catch (java.io.UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }

    /**
     * @return a Reader from character stream if available, otherwise one over the InputStream
     * using the stored encoding, else the given charset, else the platform default.
     */
    public Reader getReader(String charset) throws UnsupportedEncodingException {
        if (m_r != null) {
            return m_r;
        } else if (m_is != null) {
            // A stored encoding wins over the argument; a null charset means the platform default.
            if (m_encoding == null) {
                return charset == null ? new InputStreamReader(m_is) : new InputStreamReader(m_is, charset);
            } else {
                return new InputStreamReader(m_is, m_encoding);
            }
        } else {
            return null;
        }
    }

    /**
     * @return an XMLReader if available, otherwise create one.
     */
    public XMLReader getXMLReader() throws SAXException {
        if (m_xr != null) {
            return m_xr;
        } else if (m_dom != null) {
            // DOM2SAX replays the node as SAX events; the fallback creates a fresh reader on every
            // call.
            return new DOM2SAX(m_dom);
        } else {
            return StylusFileHelpers.createXMLReader();
        }
    }

    /**
     * @return the SAXSource if available.
     */
    public SAXSource getSAXSource() {
        return m_ss;
    }

    /**
     * @return an InputSource configured with the InputStream, else the Reader, else a stream opened
     * from the URL, file or system id.
     */
    public InputSource getInputSource() {
        // The byte stream wins: the Reader is set only when no byte stream exists, so an "ir"
        // source yields bytes plus encoding and drops the Reader. getInputStream runs only when
        // neither is set.
        InputSource is = new InputSource(m_systemId);
        is.setByteStream(m_is);
        is.setEncoding(m_encoding);
        is.setPublicId(m_publicId);
        if (is.getByteStream() == null && m_r == null) {
            is.setByteStream(getInputStream());
        }
        if (is.getByteStream() == null) {
            is.setCharacterStream(m_r);
        }
        return is;
    }

    /**
     * @return the DOM Node if available.
     */
    public Node getDOM() {
        return m_dom;
    }

    /**
     * @return the preferred source type.
     */
    public String getPrefer() {
        return m_prefer;
    }

    public void setPublicId(String publicId) {
        this.m_publicId = publicId;
    }

    /**
     * A later system id changes what getInputStream falls back to when no stream is held.
     */
    public void setSystemId(String systemId) {
        this.m_systemId = systemId;
    }

    public void setEncoding(String encoding) {
        this.m_encoding = encoding;
    }

    public String getPublicId() {
        return m_publicId;
    }

    public String getSystemId() {
        return m_systemId;
    }

    public String getEncoding() {
        return m_encoding;
    }
}
