package com.pelvinix.converter;

import java.io.InputStream;

import javax.xml.transform.Result;

/******************************************************************
 **                                                              **
 **  InputStreamResult                                           **
 **                                                              **
 **  -- InputStreamResult is meant to enable very quick access   **
 **     of a conversion server's output, and should be used by   **
 **     conversion servers to supply their results.              **
 **                                                              **
 ******************************************************************/
public class InputStreamResult implements Result
{


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/
    //--------------------------------------------------------
    public void setInputStream(InputStream is)
    {
        // Stored as given, null included. This class never opens, reads or closes the stream.
        m_inputStream = is;
    }

    public InputStream getInputStream()
    {

        return m_inputStream;
    }

    // Set the system ID for this specific result.
    public void setSystemId(java.lang.String systemId)
    {
        // The system ID is only stored; nothing here resolves it.
        m_systemId = systemId;
    }

    // Get the system ID for this specific result.
    public java.lang.String getSystemId()
    {
        return m_systemId;
    }

    /********************************************************
     **   Private Data                                     **
     ********************************************************/

    private InputStream  m_inputStream;
    private String m_systemId;

}
