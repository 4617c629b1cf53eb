/*
 * Runs one adapter for a convert call and collects the outcome. run hands the source and result to
 * the adapter and calls toXML or fromXML. For a SAXSource the caller drives the parse: this object
 * becomes the reader's ErrorHandler, and the Bridges stay open until inputFromSAXFinished. Every
 * other run closes them at once. The first failure is kept in m_exception, set on the result
 * Bridge, passed to the listener, and read back by checkException or bosClosed. The run happens on
 * the caller's thread, on its own thread, or inside the caller's close of the source Bridge.
 */
package com.pelvinix.converter;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.io.Bridge;

import java.io.IOException;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/******************************************************************
 **                                                              **
 **  ConversionImpl                                              **
 **                                                              **
 **  -- The Conversion returned by ConverterImpl.convert: it     **
 **     runs one adapter, and passes warnings and errors to the  **
 **     caller's ErrorListener, if one was given.                **
 **                                                              **
 ******************************************************************/
class ConversionImpl
      implements Conversion, Runnable, Bridge.CloseHandler,
                 AdapterBase.CloseHandler {


    /********************************************************
     **   Constructor                                      **
     ********************************************************/

    //--------------------------------------------------------
    // in and out are the Bridges of a source the caller writes
    // and of a result the caller reads, or null.
    ConversionImpl(AdapterBase adapter, boolean toXML, boolean sax,
                   Source source, Result result, Bridge in, Bridge out,
                   ErrorListener listener) {
        m_adapter = adapter;
        m_toXML = toXML;
        m_sax = sax;
        m_source = source;
        m_result = result;
        m_in = in;
        m_out = out;
        m_listener = listener;
    }


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/

    //--------------------------------------------------------
    // Runs the adapter.  A SAXSource only gets the adapter's
    // handler: the caller drives its reader.
    public void run() {
        try {
            m_adapter.setSource(m_source);
            m_adapter.setResult(m_result);
            if (m_toXML) {
                m_adapter.toXML();
            }
            else {
                // For a caller-driven SAXSource this object is registered as the adapter's close
                // handler.
                if (m_sax)
                    m_adapter.setCloseHandler(this);
                m_adapter.fromXML();
            }
        }
        catch (Throwable t) {
            // A failure is recorded rather than thrown, so the Bridges are still closed below.
            fail(t);
        }
        // Only a SAX run without a failure leaves the Bridges open and routes parse errors through
        // this object; every other run ends here.
        if (m_sax && m_exception == null)
            ((SAXSource) m_source).getXMLReader().setErrorHandler(this);
        else
            inputFromSAXFinished();
    }

    //--------------------------------------------------------
    // The end of the run: the Bridges are closed.
    public void inputFromSAXFinished() {
        // Closes the read end of the source Bridge and the write end of the result Bridge. A close
        // failure is recorded, and m_finished is set in either case.
        try {
            if (m_in != null)
                m_in.getInputStream().close();
            if (m_out != null)
                m_out.getOutputStream().close();
        }
        catch (IOException ioe) {
            fail(ioe);
        }
        m_finished = true;
    }

    //--------------------------------------------------------
    // The caller closed the stream it writes: run now.
    public void bosClosed(Bridge bridge) throws IOException {
        // The handler is cleared before running, so this Bridge does not start the conversion a
        // second time.
        bridge.setCloseHandler(null);
        run();
        // A failure of the run reaches the caller's close as an IOException.
        if (m_exception != null)
            throw new IOException(m_exception.getMessage(), m_exception);
    }

    public void bosException(Exception e) {
        fail(e);
    }

    //--------------------------------------------------------
    public boolean isFinished() {
        return m_finished;
    }

    public void cancel() {
        m_adapter.cancel();
        if (m_in != null)
            m_in.close();
        if (m_out != null)
            m_out.close();
    }

    public void cancel(Exception e) {
        // The exception is set on the Bridges before cancel closes them.
        if (m_in != null)
            m_in.setException(e);
        if (m_out != null)
            m_out.setException(e);
        cancel();
    }

    /**********************************************
     **  -- ErrorHandler and ErrorListener
     **********************************************/

    //--------------------------------------------------------
    public void warning(SAXParseException e) throws SAXException {
        try {
            // The parse problem goes to the listener as a TransformerException. A
            // TransformerException the listener throws comes back as a SAXException, which stops
            // the reader.
            warning(new TransformerException(e));
        }
        catch (TransformerException te) {
            throw new SAXException(te);
        }
    }

    public void error(SAXParseException e) throws SAXException {
        try {
            error(new TransformerException(e));
        }
        catch (TransformerException te) {
            throw new SAXException(te);
        }
    }

    public void fatalError(SAXParseException e) throws SAXException {
        try {
            fatalError(new TransformerException(e));
        }
        catch (TransformerException te) {
            throw new SAXException(te);
        }
    }

    //--------------------------------------------------------
    public void warning(TransformerException e)
        throws TransformerException {
        // Without a listener, warnings and errors are dropped.
        if (m_listener != null)
            m_listener.warning(e);
    }

    public void error(TransformerException e)
        throws TransformerException {
        if (m_listener != null)
            m_listener.error(e);
    }

    public void fatalError(TransformerException e)
        throws TransformerException {
        // Without a listener a fatal error is rethrown, so a fatal parse error ends the parse.
        if (m_listener == null)
            throw e;
        m_listener.fatalError(e);
    }


    /********************************************************
     **   Package Methods                                  **
     ********************************************************/

    //--------------------------------------------------------
    // Throws the failure of a run that has ended.
    void checkException() throws ConverterException {
        // Used after a run on the caller's thread, so a failure there reaches convert's caller.
        if (m_exception != null)
            throw new ConverterException(m_exception);
    }


    /********************************************************
     **   Private Methods                                  **
     ********************************************************/

    //--------------------------------------------------------
    // Keeps the first failure, hands it to the reader of the
    // result and to the caller's listener.
    private void fail(Throwable t) {
        // A later failure does not replace the first, but each one is still set on the result
        // Bridge and passed to the listener.
        if (m_exception == null)
            m_exception = t;
        if (m_out != null)
            m_out.setException(t);
        try {
            // With no listener fatalError throws; it is caught here so fail never throws.
            fatalError(new TransformerException(t));
        }
        catch (TransformerException te) {
            // no listener: convert or the caller's stream reports it
        }
    }


    /********************************************************
     **   Private Data                                     **
     ********************************************************/

    private AdapterBase   m_adapter;
    private boolean       m_toXML;
    private boolean       m_sax;
    private Source        m_source;
    private Result        m_result;
    private Bridge        m_in;
    private Bridge        m_out;
    private ErrorListener m_listener;
    private Throwable     m_exception;
    /**
     * volatile so a thread polling isFinished sees the value set by the thread that ran the
     * conversion.
     */
    private volatile boolean m_finished = false;

}
