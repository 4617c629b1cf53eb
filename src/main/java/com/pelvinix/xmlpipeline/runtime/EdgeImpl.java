/*
 * Plain edge that reads its data from the held wrapper m_object and pushes SAX straight into the
 * sink operation; it cannot supply an output stream.
 */
package com.pelvinix.xmlpipeline.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;

public class EdgeImpl extends AbstractEdge
{

    public EdgeImpl(String name, Environment env, DataType sourceType, DataType sinkType)
    {
        super(name, env, sourceType, sinkType);
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new RuntimeException("EdgeImpl does not implement getOutputStream()");
    }


    public InputStream getInputStream() throws IOException
    {
        return m_object.getInputStream();
    }

    public String getSystemId()
    {
        if(m_object != null) {
            return m_object.getSystemId();
        } else {
            return "Unknown SystemId";
        }
    }

    public ContentHandler getContentHandler() throws PipelineException
    {
        // Returns the sink's handler for the named port, or its default handler when no port name
        // is set, and null when the sink refuses SAX on that port.
        if(m_sinkOperation.canAcceptSAX(m_sinkPortName)) {
            if(m_sinkPortName == null) {
                return m_sinkOperation.getContentHandler();
            } else {
                return m_sinkOperation.getContentHandler(m_sinkPortName);
            }
        } else {
            return null;
        }
    }

    public Source getSource() throws IOException
    {
        return m_object.getSource();
    }
}
