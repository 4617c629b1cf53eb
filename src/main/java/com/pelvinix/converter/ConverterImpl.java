package com.pelvinix.converter;

import com.obdelor.stylus.io.StylusFileFactory;
import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.adapter.io.SmartSource;
import com.pelvinix.url.AdapterUrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/******************************************************************
 **                                                              **
 **  ConverterImpl                                               **
 **                                                              **
 **  -- The Converter that ConverterFactory creates: it runs an  **
 **     adapter, named by an adapter URL or by a .conv document, **
 **     to or from XML, with a fresh adapter for each convert.   **
 **                                                              **
 ******************************************************************/
public class ConverterImpl implements Converter
{

    /********************************************************
     **   Constructors                                     **
     ********************************************************/

    //--------------------------------------------------------
    // The conversion is an adapter URL: "CSV:first=yes", a
    // .conv file URL or a name of the default config folder.
    public ConverterImpl(boolean toXML, String conversion,
                         Configuration cfg) throws ConverterException
    {
        m_toXML = toXML;
        m_cfg = cfg;
        m_adapterUrl = new AdapterUrl(conversion);
        if (m_adapterUrl.hasConfigUrl()
            && m_adapterUrl.getConfigUrl().getLocalFilePath() == null) {
            throw new ConverterException("The protocol in " +
                m_adapterUrl.getConfigUrl() +
                " is not supported in an adapter Url");
        }
        m_className = m_adapterUrl.getAdapterClassName();
        checkDirection();
    }

    //--------------------------------------------------------
    // The conversion is a .conv document for Flat; it is read
    // once, so that convert may be called again.
    public ConverterImpl(boolean toXML, StreamSource conversion,
                         Configuration cfg) throws ConverterException
    {
        m_toXML = toXML;
        m_cfg = cfg;
        m_className = AdapterUrl.getClassNameForConvFile();
        m_convId = conversion.getSystemId();
        try {
            InputStream is = new SmartSource(conversion).getInputStream();
            m_conv = is.readAllBytes();
            is.close();
        }
        catch (IOException ioe) {
            throw new ConverterException(ioe);
        }
        checkDirection();
    }


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/

    //--------------------------------------------------------
    public Conversion convert(Source source, Result result)
        throws ConverterException
    {
        return convert(source, result, null);
    }

    //--------------------------------------------------------
    // The converter package's own sources and results go
    // through a Bridge: the run happens now, on a thread, or
    // when the caller closes its stream, as in AdapterFile.
    public Conversion convert(Source source, Result result,
        ErrorListener listener) throws ConverterException
    {
        AdapterBase adapter = (m_adapter == null) ? newAdapter() : m_adapter;
        m_adapter = null;

        Bridge in = null;
        if (source instanceof OutputStreamSource
            || source instanceof WriterSource) {
            in = new Bridge(m_cfg);
            SmartSource bridged = new SmartSource(in.getInputStream());
            bridged.setSystemId(source.getSystemId());
            if (source instanceof OutputStreamSource)
                ((OutputStreamSource) source).setOutputStream(
                    in.getOutputStream());
            else {
                ((WriterSource) source).setWriter(new OutputStreamWriter(
                    in.getOutputStream(), StandardCharsets.UTF_8));
                bridged.setEncoding("UTF-8");   // the adapter reads it so
            }
            source = bridged;
        }

        Bridge out = null;
        if (result instanceof InputStreamResult
            || result instanceof ReaderResult) {
            out = new Bridge(m_cfg);
            StreamResult bridged = new StreamResult(out.getOutputStream());
            if (result instanceof InputStreamResult)
                ((InputStreamResult) result).setInputStream(
                    out.getInputStream());
            else {
                ((ReaderResult) result).setReader(new InputStreamReader(
                    out.getInputStream(), StandardCharsets.UTF_8));
                // an adapter that asks for a Writer writes the characters
                // themselves (to XML, the XML is written in UTF-8)
                if (!m_toXML)
                    bridged.setWriter(new OutputStreamWriter(
                        out.getOutputStream(), StandardCharsets.UTF_8));
            }
            result = bridged;
        }

        // a SAXSource is driven by the caller: no thread for it
        boolean sax = !m_toXML && source instanceof SAXSource;
        ConversionImpl conversion = new ConversionImpl(adapter, m_toXML,
            sax, source, result, in, out, listener);
        boolean useThread = !sax && (in != null || out != null)
            && m_cfg.getThreadPolicy() != Configuration.NO_THREADS;
        Thread thread = useThread ? new Thread(conversion)
                                  : Thread.currentThread();
        if (in != null)
            in.setThread(false, thread);
        if (out != null)
            out.setThread(true, thread);

        if (useThread) {
            thread.start();
        }
        else if (in != null) {
            in.setCloseHandler(conversion);
        }
        else {
            conversion.run();
            conversion.checkException();
        }
        return conversion;
    }

    //--------------------------------------------------------
    public Configuration getConfiguration()
    {
        return m_cfg;
    }


    /********************************************************
     **   Private Methods                                  **
     ********************************************************/

    //--------------------------------------------------------
    // Makes the adapter as AdapterFile.init does.
    private AdapterBase newAdapter() throws ConverterException
    {
        try {
            Object instance = Class.forName(m_className).newInstance();
            if (!(instance instanceof AdapterBase))
                throw new ClassNotFoundException("Class " + m_className +
                    " is not a subclass of AdapterBase");
            AdapterBase adapter = (AdapterBase) instance;
            if (m_conv != null) {
                adapter.setConfigSource(m_convId,
                                        new ByteArrayInputStream(m_conv));
            }
            else if (m_adapterUrl.hasConfigUrl()) {
                StreamSource src = (StreamSource)
                    StylusFileFactory.getFactory().resolve(
                        m_adapterUrl.getConfigUrl().getCanonical(), null);
                if (src == null) {
                    throw new IOException("Unable to resolve " +
                                          m_adapterUrl.getConfigPart());
                }
                adapter.setConfigSource(src);
            }
            else {
                adapter.setConfigUrl(m_adapterUrl.getAdapterParms());
            }
            adapter.setBOM(false);
            return adapter;
        }
        catch (Throwable t) {
            throw new ConverterException(t);
        }
    }

    //--------------------------------------------------------
    // The first adapter is kept for the first convert.
    private void checkDirection() throws ConverterException
    {
        m_adapter = newAdapter();
        if (m_toXML && !m_adapter.canToXML())
            throw new ConverterException(m_adapter.getUrlName() +
                                         " is a write-only adapter");
        if (!m_toXML && !m_adapter.canFromXML())
            throw new ConverterException(m_adapter.getUrlName() +
                                         " is a read-only adapter");
    }


    /********************************************************
     **   Private Data                                     **
     ********************************************************/

    private boolean       m_toXML;
    private Configuration m_cfg;
    private AdapterUrl    m_adapterUrl;     // null for a .conv document
    private String        m_className;
    private byte[]        m_conv;           // the .conv document, if any
    private String        m_convId;         // and its system id
    private AdapterBase   m_adapter;        // unused adapter, if any

}
