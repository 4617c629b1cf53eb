/*
 * Wraps an XQuery result sequence as pipeline data and turns it into a DOM document, a single
 * node, a temporary file or an input stream on request. Conversions read from m_copy when one
 * exists, otherwise from the wrapped sequence itself, which is guarded so that an original
 * DDXQResultSequence is consumed by convertTo only once. getCopy builds m_copy on first use and
 * hands out a wrapper over a duplicate of it. The serializer properties in m_props are created
 * lazily and shared by writeOutputStream and the file conversions.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.ddtek.xquery.XQItem;
import com.ddtek.xquery.XQSequence;
import com.ddtek.xquery.xqj.mediator.DDXQResultSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

public class DDXQSequenceWrapper extends DataWrapper
{
    /**
     * Set directly when the wrapped object is already a DDXQSequenceImpl, otherwise built by the
     * first getCopy call; once set, convertTo reads from it instead of the original sequence.
     */
    DDXQSequenceImpl  m_copy;

    /**
     * Records that convertTo has read the original result sequence; a second convertTo on it then
     * throws.
     */
    boolean         m_used  = false;
    /**
     * Serialization properties; when null at first use they are filled with OMIT_XML_DECLARATION
     * set to yes, so the output carries no XML declaration.
     */
    Properties      m_props;

    DDXQSequenceWrapper(Object data, Environment env, ContentType contentType)
    {
        super(data, DATA_DDXQ_SEQUENCE, env, contentType);
        if(data instanceof DDXQSequenceImpl) {
            m_copy = (DDXQSequenceImpl) data;
        }
    }

    public DataWrapper getCopy() throws Exception
    {
        // Each call returns a new wrapper over a fresh duplicate, so every caller gets its own
        // copy while m_copy remains the source of later duplicates.
        if(m_copy == null) {
            m_copy = new DDXQSequenceImpl((XQSequence) getObject(), getEnvironment());
        }
        return new DDXQSequenceWrapper(m_copy.getDuplicate(), getEnvironment(), getContentType());
    }

    public void setUsed()
    {
        m_used = true;
    }

    public boolean canReuse()
    {
        return false;
    }

    public boolean canCopy()
    {
        return true;
    }

    public void writeSAX(ContentHandler handler) throws Exception
    {
        getManager().traceConversions(this, DATA_SAX);
        XQSequence seq = (XQSequence) getObject();
        seq.writeSequenceToSAX(handler);
    }

    public void writeOutputStream(OutputStream os, String systemId) throws Exception
    {
        getManager().traceConversions(this, DATA_OUTPUT_STREAM);
        if(m_props == null) {
            m_props = new Properties();
            m_props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
        }
        XQSequence seq = (XQSequence) getObject();
        seq.writeSequence(os, m_props);
    }

    public boolean canConvertTo(Integer newType)
    {
        // DOM, node and SAX targets are offered only for XML content; file and input stream are
        // offered for every content type.
        if(getContentType() == ContentType.XML) {
            if(newType == DataWrapper.DATA_DOM) { return true; }
            if(newType == DataWrapper.DATA_NODE) { return true; }
            if(newType == DataWrapper.DATA_SAX) { return true; }
        }
        if(newType == DataWrapper.DATA_FILE) { return true; }
        if(newType == DataWrapper.DATA_INPUT_STREAM) { return true; }
        return false;
    }

    public DataWrapper convertTo(Integer newType) throws Exception
    {
        getManager().traceConversions(this, newType);
        XQSequence seq;
        if(m_copy != null) {
            seq = m_copy;
        } else {
            // an original result sequence can only be read once
            seq = (XQSequence) getObject();
            if(seq instanceof DDXQResultSequence) {
                if(m_used) {
                    throw new RuntimeException("attempt to reuse the original DDXQResultSequence"); 
                } else {
                    setUsed();
                }
            }
        }
 
        // An empty sequence yields an empty new Document, exactly one item yields a Document, and
        // a second item throws. A Document item is used as is, any other Node is deep-imported as
        // the root of a new document, and a non-node item such as an atomic value throws.
        if(newType == DataWrapper.DATA_DOM) {
            Document dom = null;
            if(seq.next()) {
                XQItem item = seq.getItem();
                if(seq.next()) {
                    throw new RuntimeException("Cannot convert a sequence with more than 1 item to an org.w3c.dom.Document");
                } 
                Object obj = item.getObject();
                if(obj instanceof Document) {
                    dom = (Document) obj;
                } else if(obj instanceof Node) {
                    dom = getManager().getDocumentBuilder().newDocument(); 
                    dom.appendChild(dom.importNode((Node) obj, true));
                } else {
                    throw new RuntimeException("Binding to document-node, expected Node, got " + obj.getClass().getName());
                }
            } else {
                dom = getManager().getDocumentBuilder().newDocument(); 
            }
            return new DOMWrapper(dom, getSystemId(), getEnvironment());
        }

        // Needs exactly one item: a Document item gives its document element and another Node is
        // used as is; an empty sequence or one with two or more items throws.
        if(newType == DataWrapper.DATA_NODE) {
            Node docNode = null;
            if(seq.next()) {
                XQItem item = seq.getItem();
                if(seq.next()) {
                    throw new RuntimeException("Cannot convert a sequence with more than 1 item to an org.w3c.dom.Document");
                } 
                Object obj = item.getObject();
                if(obj instanceof Document) {
                    docNode = ((Document) obj).getDocumentElement();
                } else if(obj instanceof Node) {
                    docNode = (Node) obj;
                } else {
                    throw new RuntimeException("Converting to node, expected Node, got " + obj.getClass().getName());
                }
            } else {
                throw new RuntimeException("Cannot convert an empty sequence to a node");
            }
            return new DataWrapper.NodeWrapper(docNode, getSystemId(), getEnvironment());
        }

        if(newType == DataWrapper.DATA_SAX) {
            throw noConvertTo(newType);
        }


        // Serializes the whole sequence into a temporary file, then wraps it either as a file or
        // as a stream opened on that file whose system id is the file's URI.
        if(newType == DataWrapper.DATA_FILE || newType == DataWrapper.DATA_INPUT_STREAM) {
            File tempFile = getManager().createTempFile("ppDD", ".xml");
            OutputStream os = null;
            try {
                if(m_props == null) {
                    m_props = new Properties();
                    m_props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
                }
                os = new FileOutputStream(tempFile);
                seq.writeSequence(os, m_props);
            } catch (Exception e) {
                // On failure the stream is closed here and nulled so the finally block does not
                // close it a second time; the original exception then propagates.
                if(os != null) {
                    try {
                        os.close();
                        os = null;
                    } catch (IOException ex) {
                    }
                }
                throw e;
            } finally {
                if(os != null)  try { os.close(); } catch (IOException ex) { }
            } 
            if(newType == DataWrapper.DATA_FILE) {
                return new FileWrapper(tempFile, getEnvironment(), true, getContentType());
            }
            if(newType == DataWrapper.DATA_INPUT_STREAM) {
                return new InputStreamWrapper(new FileInputStream(tempFile), tempFile.toURI().toString(), tempFile, getEnvironment(), getContentType());
            }
        }
        throw noConvertTo(newType);
    }
}
