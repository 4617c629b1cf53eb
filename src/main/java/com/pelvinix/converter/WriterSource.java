package com.pelvinix.converter;

import java.io.Writer;

import javax.xml.transform.Source;

/******************************************************************
 **                                                              **
 **  WriterSource                                                **
 **                                                              **
 **  -- WriterSource is meant to enable very quick access  to    **
 **	   serialized source which will be read solely one time  **
 **                                                              **
 ******************************************************************/
public class WriterSource implements Source
{


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/
    //--------------------------------------------------------
    public void setWriter(Writer wrtr)
    {
        // Stored as given, null included. This class never writes to or closes the writer.
        m_writer = wrtr;
    }

    public Writer getWriter()
    {
        return m_writer;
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

    private Writer  m_writer;
    private String m_systemId;

}
