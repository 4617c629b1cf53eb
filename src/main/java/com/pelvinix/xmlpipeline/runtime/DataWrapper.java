/*
 * Wraps a piece of pipeline data in one of several forms: a file, a DOM document, a DOM node, a
 * URL, an input stream, a text string or a Saxon tiny tree. Each form is tagged with a DATA_* code
 * and a content type. Every wrapper can push itself as SAX events to a ContentHandler or as bytes
 * to an OutputStream. canConvertTo and convertTo report and build a wrapper of another form, often
 * by writing a temp file that is flagged with setTempFile. The environment's manager supplies
 * transformers, document builders, temp files and conversion tracing, and most wrappers can be
 * read repeatedly. An InputStreamWrapper can be read only once until getCopy spools it to a temp
 * file.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.obdelor.stylus.io.StylusFileFactory;
import com.obdelor.stylus.io.StylusFileHelpers;
import com.pelvinix.url.StUrl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.tinytree.TinyBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Holds the wrapped object, its DATA_* code, a system id, the environment and an optional temp
 * file. Subclasses supply copying, reuse rules and the SAX and byte-stream writers.
 */
public abstract class DataWrapper {
  /**
   * Each code is a separate Integer object, and isType, canConvertTo and convertTo compare codes
   * with ==. Callers must therefore pass these constants themselves; an equal Integer built
   * elsewhere, such as new Integer(3), does not match DATA_DOM.
   */
  public static final Integer DATA_SAX =            new Integer(1);
  public static final Integer DATA_TINYTREE =       new Integer(2);
  public static final Integer DATA_DOM =            new Integer(3);
  public static final Integer DATA_INPUT_STREAM =   new Integer(4);
  public static final Integer DATA_OUTPUT_STREAM =  new Integer(5);
  public static final Integer DATA_OBJECT =         new Integer(6); // A data type for components to define and use.
  public static final Integer DATA_SAXON_SEQUENCE = new Integer(7);
  public static final Integer DATA_XQJ_SEQUENCE =   new Integer(8);
  public static final Integer DATA_FILE =           new Integer(9);
  public static final Integer DATA_DDXQ_SEQUENCE =  new Integer(10);
  public static final Integer DATA_URL =            new Integer(11);
  public static final Integer DATA_TEXT =           new Integer(12)               ;
  public static final Integer DATA_NODE =           new Integer(13); // A DOM node, usually not a document.
  // indexed by the DATA_* values above
  public static final String[] s_dataNameTable =   {"UNKNOWN",
                                                    "SAX",
                                                    "TinyTree",
                                                    "DOM",
                                                    "InputStream",
                                                    "OutputStream",
                                                    "Object",
                                                    "SaxonSequence",
                                                    "XQJSequence",
                                                    "File",
                                                    "DDXQSequence",
                                                    "Url",
                                                    "Text",
                                                    "Node",
                                                    };

  /**
   * Indexes the table by the code's int value, so DATA_DOM (3) gives "DOM" and 0 gives "UNKNOWN".
   * A value outside 0 to 13 throws ArrayIndexOutOfBoundsException, and a null code throws
   * NullPointerException.
   */
  public static String getDataName(Integer dataType) {
    return s_dataNameTable[dataType.intValue()];
  }

  /**
   * The wrapped value itself, which subclasses cast back to File, String, Node or TinyBuilder to
   * match m_type.
   */
  protected Object m_object;
  protected Integer m_type;                // these types are those defined above.
  protected String m_systemId;             // can be null, but if it exists, we want it.
  private Environment m_env;               // set at instance creation.
  /**
   * Set by wrappers that created or spooled a file. hasTempFile reports it, and InputStreamWrapper
   * relies on it to be read again.
   */
  private File    m_tmpFile;               // temporary file holding the data, if any.
  private ContentType m_contentType;

  /**
   * The system id starts as "unknown" until a subclass stores a real one. The environment must be
   * non-null for any method that goes through getManager.
   */
  protected DataWrapper(Object obj, Integer type, Environment env, ContentType contentType) {
    m_object = obj;
    m_type = type;
    m_systemId = "unknown";
    setEnvironment(env);
    m_contentType = contentType;
  }
  protected void setEnvironment(Environment env) {
    m_env = env;
  }

  protected Environment getEnvironment()  {
    return m_env;
  }

  /**
   * Every write and conversion in the subclasses comes through here, so a wrapper built with a
   * null environment throws NullPointerException on its first use.
   */
  protected RuntimeManager getManager()  {
    return getEnvironment().getManager();
  }

  public Object getObject() {
    return m_object;
  }

  public Integer getType() {
    return m_type;
  }

  /**
   * Compares by identity, so only the DATA_* constants themselves give true.
   */
  public boolean isType(Integer type) {
    return type == m_type;
  }

  public ContentType getContentType() {
    return m_contentType;
  }

  public boolean hasTempFile() {
    return m_tmpFile != null;
  }

  public void setTempFile(File tmpFile) {
    m_tmpFile = tmpFile;
  }

  public File getTempFile() {
    return m_tmpFile;
  }

  /**
   * Most subclasses return null here. Only InputStreamWrapper does work: it spools its stream to a
   * temp file and returns itself.
   */
  public abstract DataWrapper getCopy() throws Exception;

  /**
   * canReuse tells whether the data can be read more than once as it stands. canCopy tells whether
   * getCopy would make that possible.
   */
  public abstract boolean canReuse();
  public abstract boolean canCopy();

  public abstract void writeSAX(ContentHandler handler) throws Exception;

  public abstract void writeOutputStream(OutputStream os, String systemId) throws Exception;

  public String getSystemId() {
    return m_systemId;
  }

  public void setUsed() { /* nothing to do, here */ };
  /**
   * These defaults offer no conversion, and convertTo returns null; each subclass shown overrides
   * both methods.
   */
  public boolean canConvertTo(Integer type) {
    return false;
  }

  public DataWrapper convertTo(Integer type) throws Exception {
    return null;
  }

  /**
   * Builds the exception but does not throw it, so callers write "throw noConvertTo(type)". The
   * message names the target through getDataName.
   */
  protected RuntimeException noConvertTo(Integer type) {
    return new RuntimeException(getClass().getName()+".convertTo not yet implemented for "+getDataName(type));
  }

  // Subclasses that can supply a Source override this.
  public Source getSource() throws IOException {
    throw new RuntimeException("getSource is not implemented for "+getClass().getName());
  }

  /**
   * Callers must check for null; TextWrapper, InputStreamWrapper, UrlWrapper and FileWrapper
   * override this with real streams.
   */
  public InputStream getInputStream() throws IOException {
    return null;                // if InputStream is not supported, return null.
  }

  /**
   * Strips the package prefix, so the nested file wrapper prints as "DataWrapper$FileWrapper".
   */
  public String toString() {
    return getClass().getName().substring("com.pelvinix.xmlpipeline.runtime.".length());
  }


  /**
   * Wraps a file on disk. Each read opens a new FileInputStream, so the file can be read any
   * number of times.
   */
  public static class FileWrapper extends DataWrapper {
    File m_file;
    /**
     * isTempFile records the file as this wrapper's temp file; files named directly by the
     * pipeline pass false.
     */
    FileWrapper(File file, Environment env, boolean isTempFile, ContentType contentType) {
      super(file,DATA_FILE,env, contentType);
      m_file = file;
      if(isTempFile) {
        setTempFile(file);
      }
    }
    /**
     * Derives the id from the file's URI rather than m_systemId, so relative references inside the
     * XML resolve against the file's directory.
     */
    public String getSystemId() {
      return m_file.toURI().toString();
    }

    /**
     * A file can be reopened, so no copy is ever needed.
     */
    public DataWrapper getCopy() { return null; }
    public boolean canReuse() { return true; }
    public boolean canCopy() { return false; }

    /**
     * Parses by passing a StreamSource through the manager's null transformer into the handler.
     * The finally block closes the stream on success or failure, and a close error never replaces
     * the transform's own result or exception.
     */
    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      InputStream is = null;
      try {
        is = new FileInputStream(m_file);
        StreamSource source = new StreamSource(is,getSystemId());
        Transformer tr = getManager().getNullTransformer();
        tr.transform(source, new SAXResult(handler));
      } finally {
        if(is != null) {
          try {
            is.close();
          }  catch (Throwable t2) {
            // ignore close failures
          }
        }
      }
    }
    /**
     * Copies the raw bytes without parsing, so this also works for content that is not XML.
     */
    public void writeOutputStream(OutputStream os, String systemId) throws Exception {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      InputStream is = null;
      try {
        is = new FileInputStream(m_file);
        StylusFileHelpers.doCopy(is, os);
      } finally {
        if(is != null) {
          try {
            is.close();
          }  catch (Throwable t2) {
            // ignore close failures
          }
        }
      }
    }
    /**
     * XML files can also become DOM, Node or SAX. Output stream and text are offered for every
     * content type.
     */
    public boolean canConvertTo(Integer type) {
      if(getContentType() == ContentType.XML) {
        if(type == DATA_DOM) {
          return true;
        } else if(type == DATA_NODE) {
          return true;
        } else if(type == DATA_SAX) {
          return true;
        }
      }
      if(type == DATA_OUTPUT_STREAM) {
        return true;
      } else if(type == DATA_TEXT) {
        return true;
      }
      return false;
    }

    /**
     * Builds DOM, Node and Text wrappers here; any other target reaches noConvertTo. SAX and
     * output stream are served by writeSAX and writeOutputStream.
     */
    public DataWrapper convertTo(Integer type) throws Exception {
      getManager().traceConversions(this,type);
      if(type == DATA_DOM) {
        org.w3c.dom.Document doc = getManager().getDocumentBuilder().parse((File)getObject());
        return new DOMWrapper(doc, getSystemId(), getEnvironment());
      } else if(type == DATA_NODE) {
        org.w3c.dom.Document doc = getManager().getDocumentBuilder().parse((File)getObject());
        // The whole file is parsed, but only its document element is kept as the node.
        return new NodeWrapper(doc.getDocumentElement(),
                               getSystemId(), getEnvironment());
      } else if(type == DATA_TEXT) {
        InputStream is = null;
        try {
          is = new FileInputStream(m_file);
          return convertStreamToTextWrapper(is, getEnvironment(), getContentType());
        } catch (Throwable t) {
          // On success convertStreamToTextWrapper closes the stream itself. This catch closes it
          // only on failure and wraps any error in a RuntimeException.
          if(is != null) {
            try { is.close(); } catch (Throwable t2) { };
          }
          throw new RuntimeException(t);
        }
      } 
      throw noConvertTo(type);
    }

    public Source getSource() throws IOException { 
      // Each call opens a new stream, which whoever consumes the Source must close.
      return new StreamSource(getInputStream(), getSystemId());
    }
    public InputStream getInputStream() throws IOException {
      return new FileInputStream((File)getObject());
    }
    /**
     * Opening the FileOutputStream truncates the file before anything is written. The result's
     * system id is taken from the File.
     */
    public  StreamResult getStreamResult() throws IOException {
      StreamResult result = new StreamResult(getOutputStream());
      result.setSystemId((File)getObject());
      return result;
    }

    public OutputStream getOutputStream() throws IOException {
      return new FileOutputStream((File)getObject());
    }
  }

  /**
   * Wraps an in-memory DOM Document whose content type is always XML. Each read builds a new
   * DOMSource, so the document can be written any number of times.
   */
  public static class DOMWrapper extends DataWrapper {
    Document m_document;
    DOMWrapper(Document dom, Environment env) {
      super(dom,DATA_DOM,env, ContentType.XML);
      m_document = dom;
    }
    DOMWrapper(Document dom, String urlString, Environment env) {
      this(dom, env);
      // This value becomes the system id of every Source built by getSource.
      m_systemId = urlString;
    }
    DOMWrapper(DOMResult result, Environment env) {
      // The DOMResult's node must be a Document, or the cast throws ClassCastException.
      this((Document)result.getNode(),env);
    }

    public DataWrapper getCopy() { return null; }
    public boolean canReuse() { return true; }
    public boolean canCopy() { return false; }

    public Document getDocument() {
      return m_document;
    }

    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      Transformer tr = getManager().getNullTransformer();
      // The manager's null transformer carries the DOMSource into the SAXResult, so the handler
      // receives the document's events.
      tr.transform(getSource(), new SAXResult(handler));
    }
    public Source getSource() {
      return new DOMSource(m_document, getSystemId());
    }
    public void writeOutputStream(OutputStream os, String systemId) throws TransformerException, PipelineException {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      Transformer tr = getManager().getNullTransformer();
      Source source = getSource();
      Result result = new StreamResult(os);
      result.setSystemId(systemId);
      tr.transform(source,result);
    }
    /**
     * Text and input stream are not offered for a document.
     */
    public boolean canConvertTo(Integer type) {
      if        (type == DATA_FILE) {
        return true;
      } else if (type == DATA_NODE) {
        return true;
      } else if (type == DATA_SAX) {
        return true;
      } else if (type == DATA_OUTPUT_STREAM) {
        return true;
      }
      return false;
    }

    /**
     * Serializes the document to a temp file, or wraps its document element.
     */
    public DataWrapper convertTo(Integer type) throws Exception {
      getManager().traceConversions(this,type);
      if(type == DATA_FILE) {
        // The temp file is named with prefix ppDW and suffix .xml, and it is created before any
        // bytes are written.
        File tmpFile = getManager().createTempFile("ppDW",".xml");
        OutputStream os = null;
        try {
          os = new FileOutputStream(tmpFile);
          Transformer tr = getManager().getNullTransformer();
          Source source = new DOMSource(m_document,getSystemId());
          Result result = new StreamResult(os);
          // The result's system id is the temp file's URI, not the document's own id.
          result.setSystemId(tmpFile.toURI().toString());
          tr.transform(source,result);
        } catch (Exception e) {
          // the serialization failed; drop the partial temp file.
          if(os != null) {
            try {
              os.close();
              // Nulling os after this close stops the finally block from closing the stream a
              // second time.
              os = null;
            } catch (IOException ioe) {
              // ignore close failures
            }
          }
          // A partly written file is removed before the original exception is rethrown, so no
          // broken temp file reaches the pipeline.
          tmpFile.delete();
          throw e;
        } finally {
          if(os != null) {
            try {
              os.close();
            } catch (IOException ioe) {
              // ignore close failures
            }
          }
        }
        // The new wrapper owns the temp file (flag true) and keeps this wrapper's XML content
        // type.
        return new DataWrapper.FileWrapper(tmpFile, getEnvironment(),true, getContentType());
      } else if (type == DATA_NODE) {
        // Wraps the document element, not the document node, and carries over this wrapper's
        // system id.
        return new DataWrapper.NodeWrapper(m_document.getDocumentElement(),
                                           getSystemId(), getEnvironment());
      } else {
        throw noConvertTo(type);
      }
    }
  }

  /**
   * Wraps a single DOM node. Writes serialize only that node's subtree, and the only conversion
   * offered is to a file.
   */
  public static class NodeWrapper extends DataWrapper {
    Node m_node;
    NodeWrapper(Node node, Environment env) {
      super(node,DATA_NODE,env, ContentType.XML);
      m_node = node;
    }
    NodeWrapper(Node node, String urlString, Environment env) {
      this(node, env);
      m_systemId = urlString;
    }

    public DataWrapper getCopy() { return null; }
    public boolean canReuse() { return true; }
    public boolean canCopy() { return false; }

    public Node getNode() {
      return m_node;
    }

    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      Transformer tr = getManager().getNullTransformer();
      tr.transform(getSource(), new SAXResult(handler));
    }
    public Source getSource() {
      // A DOMSource over the node alone, so serialization covers just this subtree.
      return new DOMSource(m_node, getSystemId());
    }
    public void writeOutputStream(OutputStream os, String systemId) throws Exception {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      Transformer tr = getManager().getNullTransformer();
      Source source = getSource();
      Result result = new StreamResult(os);
      result.setSystemId(systemId);
      tr.transform(source,result);
    }
    public boolean canConvertTo(Integer type) {
      if        (type == DATA_FILE) {
        return true;
      } else if (type == DATA_SAX) {
        return true;
      } else if (type == DATA_OUTPUT_STREAM) {
        return true;
      }
      return false;
    }

    public DataWrapper convertTo(Integer type) throws Exception {
      getManager().traceConversions(this,type);
      if(type == DATA_FILE) {
        // The temp file is named with prefix ppNW; the result is flagged as a temp file, as in
        // DOMWrapper.
        File tmpFile = getManager().createTempFile("ppNW",".xml");
        OutputStream os = null;
        try {
          os = new FileOutputStream(tmpFile);
          Transformer tr = getManager().getNullTransformer();
          Source source = new DOMSource(m_node,getSystemId());
          Result result = new StreamResult(os);
          result.setSystemId(tmpFile.toURI().toString());
          tr.transform(source,result);
        } finally {
          if(os != null) {
            try {
              os.close();
            } catch (Throwable t) {
              // ignore close failures
            }
          }
        }
        return new DataWrapper.FileWrapper(tmpFile, getEnvironment(), true, getContentType());
      } else {
        throw noConvertTo(type);
      }
    }
  }

  /**
   * Holds a possibly relative URL string and its base. Nothing is opened until a read or
   * conversion is requested, and each read opens a new stream.
   */
  public static class UrlWrapper extends DataWrapper {
    String m_urlString;       // the URL, possibly relative.
    String m_baseUri;         // the base for the relative URI in the URL.
    UrlWrapper(String urlString, String baseUri, Environment env, ContentType contentType) {
      super(urlString, DATA_URL, env, contentType);
      m_urlString = urlString;
      m_baseUri = baseUri;
    }

    public DataWrapper getCopy() { return null; }
    public boolean canReuse() { return true; }
    public boolean canCopy() { return false; }

    public boolean canConvertTo(Integer type) {
      if(getContentType() == ContentType.XML) {
        if(type == DATA_DOM) {
          return true;
        } if(type == DATA_NODE) {
          return true;
        } if(type == DATA_SAX) {
          return true;
        }
      }
      if(type == DATA_INPUT_STREAM) {
        return true;
      } else if (type == DATA_TEXT) {
        return true;
      } else if (type == DATA_FILE) {
        return true;
      }
      return false;
    }

    /**
     * Opens the URL, resolved against the base URI, for reading.
     */
    public InputStream getInputStream() throws IOException {
      // A null stream from the factory becomes an IOException that names the resolved URI.
      String uri = StUrl.newInstance(m_urlString, m_baseUri).getCanonical();
      InputStream is = StylusFileFactory.createInputStream(uri,null);
      if(is == null) {
        throw new IOException("Unable to open "+uri+" for input.");
      }
      return is;
    }
    /**
     * Works like getInputStream, but keeps the resolved URI as the source's system id, so relative
     * references inside the document resolve against it.
     */
    public Source getSource() throws IOException {
      String uri = StUrl.newInstance(m_urlString, m_baseUri).getCanonical();
      InputStream is = StylusFileFactory.createInputStream(uri, null);
      if(is == null) {
        throw new IOException("Unable to open "+uri+" for input.");
      }
      return new StreamSource(is, uri);
    }

    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      // The cast holds because getSource here always returns a StreamSource.
      StreamSource source = (StreamSource)getSource();
      Transformer tr = getManager().getNullTransformer();
      tr.transform(source, new SAXResult(handler));
    }
    public DataWrapper convertTo(Integer type) throws PipelineException,IOException {
      getManager().traceConversions(this,type);
      if(type == DATA_INPUT_STREAM) {
        StreamSource ss = (StreamSource)getSource();
        // The stream opened by getSource passes to the new wrapper, which owns it from then on;
        // that wrapper has no temp file.
        return new InputStreamWrapper(ss.getInputStream(), ss.getSystemId(), null, getEnvironment(), getContentType());
      } else if((type == DATA_DOM) || (type == DATA_NODE)) {
        StreamSource ss = null;
        try {
          ss = (StreamSource)getSource();
          Document doc = getManager().getDocumentBuilder().parse(ss.getInputStream(), ss.getSystemId());
          return new DOMWrapper(doc, ss.getSystemId(), getEnvironment());
        } catch (IOException e) {
          throw e;
        } catch (Exception e) {
          IOException ioe = new IOException("Error building a DOM ");
          ioe.initCause(e);
          throw ioe;
        } finally {
          // The stream is closed once parsing ends, whether it succeeded or failed.
          if((ss != null) && (ss.getInputStream() != null)) {
            try {
              ss.getInputStream().close();
            } catch (Exception e) {
              // ignore close failures
            }
          }
        }
      } else if(type == DATA_TEXT) {
        InputStream is = null;
        try {
          is = getInputStream();
          return convertStreamToTextWrapper(is, getEnvironment(), getContentType());
        } catch (Throwable t) {
          if(is != null) {
            try { is.close(); } catch (Throwable t2) { };
          }
          throw new RuntimeException(t);
        }
      } else if(type == DATA_FILE) {
        // a URL naming a local file is used directly; anything else is copied to a temp file.
        String pathname = StylusFileHelpers.getResolvedPathname(m_urlString, m_baseUri);
        if(pathname != null) {
          // The flag is false because the file belongs to whoever named it, not to this wrapper.
          return new FileWrapper(new File(pathname), getEnvironment(),false, getContentType());
        }
        // A URL that does not map to a local file is copied byte for byte into a ppUW temp file,
        // which the new wrapper owns.
        File tmpFile = getManager().createTempFile("ppUW",".xml");
        OutputStream os = null;
        InputStream is = null;
        try {
          os = new FileOutputStream(tmpFile);
          is = getInputStream();
          StylusFileHelpers.doCopy(is,os);
        } finally {
          if(os != null) {
            try {
              os.close();
            } catch (Throwable t1) {
              // ignore close failures
            }
          }
          if(is != null) {
            try {
              is.close();
            } catch (Throwable t2) {
              // ignore close failures
            }
          }
        }
        return new FileWrapper(tmpFile, getEnvironment(), true, getContentType());
      } else {
        throw noConvertTo(type);
      }
    }
    public void writeOutputStream(OutputStream os, String systemId) throws Exception {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      // Opens a new stream and copies its bytes unparsed, closing the stream in finally.
      InputStream is = getInputStream();
      try {
        StylusFileHelpers.doCopy(is, os);
      } finally {
        if(is != null) {
          try { is.close(); } catch (IOException e2) { }
        }
      }
    }
  }

  /**
   * Read the input and make a new TextWrapper.
   */
  private static TextWrapper convertStreamToTextWrapper(InputStream is, Environment env, ContentType contentType) throws IOException {
    // Reads the whole stream into memory before building the text, and closes the stream itself at
    // the end.
    InputStream bis = new BufferedInputStream(is);
    byte[] buffer = new byte[8100]; // just about 8KB
    int totRead = 0;
    // Starting at 1 lets the loop run at least once, and keeps the first pass from being taken as
    // a full buffer.
    int readCnt = 1;
    while(readCnt >= 0) {
      // a read of 0 bytes means the buffer is full; grow it.
      if(readCnt == 0) {
        // Grows the buffer by 8100 bytes and keeps what has been read. For a 10000-byte input, the
        // buffer fills to 8100, the next read asks for 0 bytes and returns 0, and the buffer grows
        // to 16200. The remaining 1900 bytes are then read, and the following read returns -1,
        // ending the loop.
        byte[] newbuffer = new byte[totRead + 8100];
        System.arraycopy(buffer,0, newbuffer,0, totRead);
        buffer = newbuffer;
        newbuffer = null;
      }
      // A read with zero length returns 0, which the loop uses as its "buffer full" signal; -1
      // means end of stream.
      readCnt = bis.read(buffer, totRead, buffer.length - totRead);
      if(readCnt > 0) {
        totRead += readCnt;
      }
    }
    // Closing the buffered stream also closes the wrapped stream, so callers need not close it
    // after a successful return.
    bis.close();
    // The bytes are decoded with the platform's default charset.
    return new TextWrapper(new String(buffer,0,totRead), env, contentType);
  }

  /**
   * Wraps a stream that can be read only once. getCopy spools it to a temp file, and after that it
   * can be reread through the file.
   */
  public static class InputStreamWrapper extends DataWrapper {
    InputStream m_inputStream;
    boolean     m_streamUsed = false;
    /**
     * tmpFile may be null. Passing a file makes the wrapper reusable from the start.
     */
    InputStreamWrapper(InputStream is, String systemId, File tmpFile, Environment env, ContentType contentType) {
      super(is, DATA_INPUT_STREAM, env, contentType);
      m_inputStream = is;
      m_systemId = systemId;
      setTempFile(tmpFile);
    }

    // Copies the stream into a temp file so that it can be read again.
    public DataWrapper getCopy() throws PipelineException, IOException {
      // A second call throws because the original stream has already been spooled; callers should
      // check canCopy first.
      if(hasTempFile()) {
        throw new RuntimeException("InputStreamWrapper.getCopy() called 2 times.");
      } else {
        // This takes the original stream, so m_inputStream becomes null, and every later read
        // comes from the temp file set below.
        InputStream is = getInputStream();
        File tmpFile = getManager().createTempFile("ppIS", ".xml");
        OutputStream os = null;
        try {
          os = new FileOutputStream(tmpFile);
          StylusFileHelpers.doCopy(is, os);
        }finally {
          if(os != null) {
            try {os.close();} catch (Throwable t3) {}
          }
        }
        // Recording the file makes canReuse true and lets getInputStream reopen the data.
        setTempFile(tmpFile);
      }
      // Returns this wrapper rather than a new one; the copy exists only as the temp file.
      return this;
    }
    public boolean canReuse() {
      return hasTempFile(); // the temp file exists and can be reopened
    }
    public boolean canCopy() {
      // True only while the original stream has not been handed out and nothing has been spooled
      // yet.
      return (!hasTempFile()) && (m_inputStream != null);
    }
    public boolean canConvertTo(Integer type) {
      if(getContentType() == ContentType.XML) {
        if(type == DATA_DOM) {
          return true;
        } else if(type == DATA_NODE) {
          return true;
        } else if(type == DATA_SAX) {
          return true;
        }
      }
      if(type == DATA_FILE) {
        return true;
      } else if (type == DATA_TEXT) {
        return true;
      }
      return false;
    }

    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      // Takes the next stream from getInputStream: the original on the first read, otherwise a new
      // FileInputStream on the temp file.
      StreamSource source = new StreamSource(getInputStream(),getSystemId());
      Transformer tr = getManager().getNullTransformer();
      tr.transform(source, new SAXResult(handler));
    }
    public void writeOutputStream(OutputStream os, String systemId) throws Exception {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      InputStream is = getInputStream();
      try {
        StylusFileHelpers.doCopy(is, os);
      } finally {
        if(is != null) {
          try {is.close();} catch (IOException e2) { }
        }
      }
    }

    public DataWrapper convertTo(Integer type) throws Exception {
      getManager().traceConversions(this,type);
      // Both targets produce a DOMWrapper, and the read consumes the stream handed out by
      // getInputStream.
      if(type == DATA_DOM || type == DATA_NODE) {
        InputStream is = getInputStream();
        org.w3c.dom.Document doc = getManager().getDocumentBuilder().parse(is, m_systemId);
        return new DOMWrapper(doc, m_systemId, getEnvironment());
      } else if(type == DATA_TEXT) {
        InputStream is = getInputStream();
        // convertStreamToTextWrapper closes this stream once it has read to the end.
        return convertStreamToTextWrapper(is, getEnvironment(), getContentType());
      } else if (type == DATA_FILE) {
        if(!hasTempFile()) {     // use the copy() method to carry out the actual copy action.
          getCopy();
        }
        // The new FileWrapper shares this wrapper's temp file, and both record it as theirs.
        return new FileWrapper(getTempFile(), getEnvironment(), true, getContentType());
      } else {
        throw noConvertTo(type);
      }
    }

    public InputStream getInputStream() throws IOException {
      // The first call returns the original stream. After getCopy, every call opens a new
      // FileInputStream on the temp file. Without a temp file, a second call throws
      // UnsupportedOperationException.
      if(m_inputStream != null) {
        InputStream temp = m_inputStream;
        // the original stream is handed out only once.
        m_inputStream = null;
        return temp;
      } else if(hasTempFile()) {
        return new FileInputStream(getTempFile());
      } else {
        throw new UnsupportedOperationException("getInputStream() called 2 times for InputStreamWrapper");
      }
    }

    public Source getSource() throws IOException {
      // The system id is the one given to the constructor and may be null.
      return new StreamSource(getInputStream(), m_systemId);
    }
  }

  /**
   * Wraps text held as a String in m_object. Every read builds from the string, so it can be used
   * any number of times.
   */
  public static class TextWrapper extends DataWrapper {
    TextWrapper(String text, Environment env, ContentType contentType) {
      super(text, DATA_TEXT, env, contentType);
    }
    public DataWrapper getCopy() {return null;}
    public boolean canReuse() { return true;}
    public boolean canCopy() { return false;}

    public InputStream getInputStream() {
      // Encodes the string as UTF-8 on each call, giving a new stream every time.
      return new ByteArrayInputStream(((String)m_object).getBytes(StandardCharsets.UTF_8));
    }
    public Source getSource() {
      // This source has no system id, so relative references inside the text cannot be resolved
      // against a location.
      return new StreamSource(getInputStream());
    }

    public boolean canConvertTo(Integer type) {
      if(getContentType() == ContentType.XML) {
        if(type == DATA_DOM) {
          return true;
        } else if(type == DATA_NODE) {
          return true;
        } else if(type == DATA_SAX) {
          return true;
        }
      }
      if(type == DATA_FILE) {
        return true;
      }else if(type == DATA_INPUT_STREAM) {
        return true;
      }
      return false;
    }

    public DataWrapper convertTo(Integer type) throws Exception {
      getManager().traceConversions(this,type);
      // Both targets produce a DOMWrapper with a null system id. On failure the stream is closed
      // and the original exception is rethrown.
      if((type == DATA_DOM) || (type == DATA_NODE)) {
        InputStream is = null;
        try {
          is = getInputStream();
          org.w3c.dom.Document doc = getManager().getDocumentBuilder().parse(is);
          return new DOMWrapper(doc, null, getEnvironment());
        } catch (Exception e) {
          if (is != null)
            try {
              is.close();
            } catch (Exception e2) {
              // ignore, throw original
            }
          throw e;
        }
      } else if(type == DATA_INPUT_STREAM) {
        // getBytes() here uses the platform default charset, while getInputStream uses UTF-8.
        InputStream is = new ByteArrayInputStream(((String)m_object).getBytes());
        return new InputStreamWrapper(is, null, null, getEnvironment(), getContentType());
      } else if (type == DATA_FILE) {
        File tmpFile = getManager().createTempFile("ppTW",".xml");
        FileWriter writer = null;
        try {
          // FileWriter writes with the platform default charset.
          writer = new FileWriter(tmpFile);
          writer.write((String)m_object);
        } catch (Exception e) {
          // the write failed; drop the partial temp file.
          if(writer != null) {
            try {
              writer.close();
              // Nulling the writer after closing stops the finally block from closing it again.
              writer = null;
            } catch (IOException ioe) {
              // ignore close failures
            }
          }
          // The partial file is removed before the original exception is rethrown.
          tmpFile.delete();
          throw e;
        } finally {
          if(writer != null) {
            try {
              writer.close();
            } catch (IOException ioe) {
              // ignore close failures
            }
          }
        }
        return new FileWrapper(tmpFile, getEnvironment(), true, getContentType());
      } else {
        throw noConvertTo(type);
      }
    }

    public void writeOutputStream(OutputStream os, String systemId) throws Exception {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      // The bytes come from the platform default charset; systemId is not used.
      os.write(((String)m_object).getBytes());
    }

    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      // Reads characters straight through a StringReader, so no byte encoding is involved. The
      // system id is m_systemId, which here stays "unknown".
      Reader rdr = new StringReader((String)m_object);
      StreamSource source = new StreamSource(rdr, getSystemId());
      Transformer tr = getManager().getNullTransformer();
      tr.transform(source, new SAXResult(handler));
    }
  }

  /**
   * Wraps a Saxon TinyBuilder's tree as XML. It can be written as SAX events or bytes but offers
   * no conversion.
   */
  public static class TinyTreeWrapper extends DataWrapper {
    TinyTreeWrapper(TinyBuilder tinyTree, Environment env) {
      super(tinyTree,DATA_TINYTREE,env, ContentType.XML);
    }

    TinyTreeWrapper(TinyBuilder tinyTree, String urlString, Environment env) {
      this(tinyTree, env);
      m_systemId = urlString;
    }

    public DataWrapper getCopy() { return null; }
    public boolean canReuse() { return true; }
    public boolean canCopy() { return false; }
    
    // the root node of the tiny tree
    public Source getSource() {
      // Node 0 of the built tree is its root, and that node is passed directly as the Source.
      return ((TinyBuilder) getObject()).getTree().getNode(0);
    }
    public DataWrapper convertTo(Integer type) {
      // The call is traced first, then the method always throws, consistent with the inherited
      // canConvertTo, which returns false.
      getManager().traceConversions(this,type);
      throw noConvertTo(type);
    }
    public void writeOutputStream(OutputStream os, String systemId) throws Exception {
      getManager().traceConversions(this,DATA_OUTPUT_STREAM);
      Source    source = getSource();
      Result    result = new StreamResult(os);
      result.setSystemId(systemId);
      // Serialized through the manager's Saxon transformer rather than getNullTransformer, since
      // the source is a Saxon tree node.
      getManager().getSaxonNullTransformer().transform(source,result);
    }

    public void writeSAX(ContentHandler handler) throws Exception {
      getManager().traceConversions(this,DATA_SAX);
      Source    source = getSource();
      Result    result = new SAXResult(handler);

      getManager().getSaxonNullTransformer().transform(source,result);
    }
  }

}
