/*
 * Defines the link between a source operation and one input port of a sink operation: the status
 * moves among pending, ready and off, the data travels as a DataWrapper, and the sink reads it as
 * a stream, a Source or SAX events.
 */
package com.pelvinix.xmlpipeline.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;

public interface Edge
{
        /**
         * Status codes returned by getStatus and accepted by setStatus.
         */
        public static final int STATUS_PENDING = 1;
        public static final int STATUS_READY   = 2;
        public static final int STATUS_OFF     = 3;

        public void setSinkOperation(Operation operation, String portName);

        public void setSourceOperation(Operation operation);        

        public void close();

        public int  getStatus(); 

        public void setStatus(int status);

        public boolean isOff();

        public boolean isAlreadyOff();

        public boolean isReady();

        public void setReady() throws IOException;

        public void turnOff();

        public String getSystemId();

        public InputStream getInputStream() throws IOException;

        public OutputStream getOutputStream() throws IOException;

        public ContentHandler getContentHandler() throws PipelineException;

        public String getName();

        /**
         * Elements are Integer data-type codes, as DefaultInput casts them while choosing a
         * conversion.
         */
        public List getSinkChoices();

        public DataType getSourceDataType();

        public DataType getSinkDataType();

        public boolean canAcceptSAX() throws PipelineException;

        public void setData(DataWrapper dataWrapper) throws PipelineException;

        public DataWrapper getData();

        public DataWrapper getConvertedData() throws Exception;

        public Source getSource() throws IOException;

        public boolean isStop();

        public void doStop() throws PipelineException;

        public boolean isWarning();

        public void doWarning() throws PipelineException;

        public Operation getSinkOperation();
}
