package com.pelvinix.converter;

import java.io.OutputStream;

import javax.xml.transform.Source;

/******************************************************************
 **                                                              **
 **  OutputStreamSource                                          **
 **                                                              **
 **  -- OutputStreamSource is meant to enable very quick access  **
 **     of a conversion server's input, and should be used by    **
 **     conversion servers to access their data.                 **
 **                                                              **
 ******************************************************************/
public class OutputStreamSource implements Source
{


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/
    //--------------------------------------------------------
    public void setOutputStream(OutputStream os)
    {
        // Stored as given, null included. This class never writes to or closes the stream.
        m_outputStream = os;
    }

    public OutputStream getOutputStream()
    {

        return m_outputStream;
    }

    // Set the system ID for this specific source.
    public void setSystemId(java.lang.String systemId)
    {
        // The system ID is only stored; nothing here resolves it.
        m_systemId = systemId;
    }

    // Get the system ID for this specific source.
    public java.lang.String getSystemId()
    {
        return m_systemId;
    }

    /********************************************************
     **   Private Data                                     **
     ********************************************************/

    private OutputStream  m_outputStream;
    private String m_systemId;

}
