/*
 * Supplies a fixed value to an operation's input port: each subclass wraps its value (a URL, an
 * input stream, a string, a DOM document or an XQuery expression) as pipeline data in its
 * constructor. When the sink operation and port are set, convertObject compares the data's type
 * with the types the sink accepts and converts it if needed, marking the edge ready when no
 * conversion is required. The XQuery variant instead converts its text lazily, the first time its
 * readiness or status is asked, through the owning XQueryOperation.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.obdelor.stylus.io.StylusFileFactory;
import com.pelvinix.url.StUrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Binds to an input port at an operation and always provides the same value.
 */

public class DefaultInput extends AbstractEdge
{
    /**
     * Content type passed to the data wrappers; derived from the sink data type, or given directly
     * by the ContentType constructors.
     */
    private ContentType m_contentType;

    private DefaultInput(String name, Environment env, DataType sourceType, DataType sinkType)
    {
        super(name, env, sourceType, sinkType);
        m_contentType = ContentType.convertDataTypeToContentType(sinkType);
    }

    /**
     * Used when the content type is known up front; both source and sink data types are then
     * DataType.NONE.
     */
    private DefaultInput(String name, Environment env, ContentType contentType)
    {
        super(name, env, DataType.NONE, DataType.NONE);
        m_contentType = contentType;
    }

    protected ContentType getContentType()
    {
        return m_contentType;
    }

    /**
     * Tries the sink's accepted types in list order: the first type the data can convert to and
     * whose conversion does not throw wins, and a null conversion result leaves the current data
     * in place. A conversion that throws is logged with its stack trace and the next type is
     * tried. If no type works, the port, the data and the choices are printed and a
     * RuntimeException stops the run.
     */
    protected void convertObject()
    {
        List validChoices = getSinkChoices();
        DataWrapper data = getData();
        // Data already of an accepted type needs no conversion and is made ready at once.
        if(validChoices.contains(data.getType())) {
            safeSetReady();
            return; 
        }
        Iterator iter = validChoices.iterator();
        while(iter.hasNext()) {
            try {
                Integer newType = (Integer) iter.next();
                DataWrapper.getDataName(newType); 
                if(!data.canConvertTo(newType)) {
                    continue;
                }
                DataWrapper newData = data.convertTo(newType);
                if(newData != null) {
                    setData(newData);
                }
                return;
            } catch (Exception e) {
                getManager().println("Data Conversion Problem: " + e.toString());
                e.printStackTrace(getManager().getErrorStream());
            }
        }
        getManager().println(getSinkOperation().getName() + ": " + "Unable to convert data for port " +
                             getSinkPortName()); 
        
        getManager().println("Data is " + this);
        getManager().print(     "Choices: ");
        iter = validChoices.iterator();
        while(iter.hasNext()) {
            Integer nextType = (Integer) iter.next();
            getManager().print(" " + DataWrapper.getDataName(nextType));
        }
        getManager().println();
        throw new RuntimeException("Terminated");
         
    }

    /**
     * Binds to an input port at an operation and always provides the URL value.
     */
    public static class Url extends DefaultInput
    {
        protected String   m_urlString;

        public Url(String urlString, Environment env, DataType type)
        {
            // The URL string also serves as the edge name; the wrapper resolves it against the
            // base URI.
            super(urlString, env, DataType.NONE, type);
            m_urlString = urlString;
            safeSetData(new DataWrapper.UrlWrapper(urlString, getBaseURI(), getEnvironment(), getContentType()));
        }

        public Url (String urlString, Environment env, ContentType contentType)
        {
            super(urlString, env, contentType);
            m_urlString = urlString;
            safeSetData(new DataWrapper.UrlWrapper(urlString, getBaseURI(), getEnvironment(), getContentType()));
        }

        public void setSinkOperation(Operation sinkOperation, String port)
        {
            // Conversion runs after super.setSinkOperation so that the sink choices refer to this
            // operation and port.
            super.setSinkOperation(sinkOperation, port);
            convertObject();
        }

        
        public InputStream getInputStream() throws IOException 
        {
            // Relies on getSource returning a StreamSource, which this class always does.
            return ((StreamSource) getSource()).getInputStream();
        }

        public Source getSource() throws IOException
        {
            // Resolves the URL against the base URI into canonical form and opens a new stream on
            // each call; a null stream from StylusFileFactory becomes an IOException.
            String s = StUrl.newInstance(m_urlString, getBaseURI()).getCanonical();
            InputStream is = StylusFileFactory.createInputStream(s, null);
            if(is == null) {
                throw new java.io.IOException("Unable to open " + s + " for input.");
            }
            return new StreamSource(is, s);
        }

        public String getSystemId(){
            return StUrl.newInstance(m_urlString, getBaseURI()).getCanonical();
        }
    }

    /**
     * Binds to an input port at an operation and always provides the same 
     * input stream value.
     */
    public static class InStream extends DefaultInput
    {
        protected InputStream  m_inputStream;


        public InStream(InputStream inputStream, Environment env, DataType type) 
        {
            super("InputStream", env, DataType.NONE, type);
            m_inputStream = inputStream;
            safeSetData(new DataWrapper.InputStreamWrapper(m_inputStream, "unknown", null, getEnvironment(), getContentType()));
        }   

        public InStream(InputStream inputStream, Environment env, ContentType contentType)
        {
            super("InputStream", env, contentType);
            m_inputStream = inputStream;
            safeSetData(new DataWrapper.InputStreamWrapper(m_inputStream, "unknown", null, getEnvironment(), getContentType()));
        }

        public void setSinkOperation(Operation sinkOperation, String port)
        {
            super.setSinkOperation(sinkOperation, port);
            convertObject();
        }

        /**
         * Returns the same stream object on every call, so whatever one reader consumes is gone
         * for the next.
         */
        public InputStream getInputStream() throws IOException
        {
            return m_inputStream;
        }

        public Source getSource() throws IOException
        {
            return new StreamSource(m_inputStream, getSystemId()); 
        }

        public String getSystemId()
        {
            return "unknown";
        }
    }

    /**
     * Binds to an input port at an operation and always provides the same 
     * input stream that will contain a string value.
     */
    public static class TextValue extends DefaultInput
    {
        protected String   m_valueString;

        public TextValue(String value, Environment env, DataType type) 
        {
            super("", env, DataType.NONE, type);
            m_valueString = value;
            safeSetData(new DataWrapper.TextWrapper(value, env, getContentType()));
        }   

        public TextValue(String value, Environment env, ContentType contentType)
        {
            super("", env, contentType);
            m_valueString = value;
            safeSetData(new DataWrapper.TextWrapper(value, env, getContentType()));
        }

        public void setSinkOperation(Operation sinkOperation, String port)
        {
            super.setSinkOperation(sinkOperation, port);
            convertObject();
        }

        /**
         * Builds a new stream from the UTF-8 bytes on each call, so every reader starts at the
         * beginning; for example the value "é" yields two bytes.
         */
        public InputStream getInputStream()
        {
            return new ByteArrayInputStream(m_valueString.getBytes(StandardCharsets.UTF_8));
        }

        public String getSystemId()
        {
            return "unknown";
        }

        public Source getSource()
        {
            return new StreamSource(getInputStream(), getSystemId());
        }
    }

    /**
     * Binds to an input port at an operation and always provides the same DOM value.
     */
    public static class DOM extends DefaultInput
    {
        protected Document m_document;

        public DOM(Document document, Environment env)
        {
            super("", env, DataType.NONE, DataType.DOCUMENT);
            m_document = document;
            safeSetData(new DataWrapper.DOMWrapper(document, env));
        }

        public void setSinkOperation(Operation sinkOperation, String sinkPortName)
        {
            super.setSinkOperation(sinkOperation, sinkPortName);
            convertObject();
        }

        public String getSystemId()
        {
            return "unknown";
        }
    }

    /**
     * Edge whose default value is an XQuery expression; until converted it holds the expression
     * text as a TextWrapper.
     */
    public static class XQuery extends DefaultInput
    {
        protected String       m_xquery;
        /**
         * Result of convertDefault; once non-null, later status queries skip conversion.
         */
        protected DataWrapper m_convertedData = null; 
        protected XQueryOperation m_xqueryOperation;

        public XQuery(String value, XQueryOperation xqueryOperation, DataType type) 
        {
            super("", xqueryOperation.getEnvironment(), DataType.NONE, type);
            m_xquery = value;
            m_xqueryOperation = xqueryOperation;
            ContentType cType = ContentType.convertDataTypeToContentType(type);
            DataWrapper obj = new DataWrapper.TextWrapper(value, xqueryOperation.getEnvironment(), cType);
            safeSetData(obj);
        }   

        public boolean isReady()
        {
            // An edge already off skips conversion; otherwise the data is converted before
            // readiness is reported.
            if(isAlreadyOff()) { return false; }
            convertData();
            return super.isReady();
        }

        public boolean isOff() 
        {
            if(isAlreadyOff()) { return true; }
            convertData();
            return super.isOff();
        }

        public int  getStatus() {
            if(isAlreadyOff()) { 
                return super.getStatus();
            } else {
                convertData();
                return super.getStatus();
            }
        }

        private void convertData()
        {
            // A null result from convertDefault turns the edge off, since there is then no value
            // to provide.
            if(m_convertedData == null) {
                m_convertedData = m_xqueryOperation.convertDefault(m_xquery, getContentType());
                if(m_convertedData != null) {
                    safeSetData(m_convertedData); 
                } else {
                    turnOff();  // no converted data to provide
                }
            }
        }
    }
}
