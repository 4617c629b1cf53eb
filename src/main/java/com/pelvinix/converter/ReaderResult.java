package com.pelvinix.converter;

import java.io.Reader;

import javax.xml.transform.Result;

/******************************************************************
 **                                                              **
 **  ReaderResult                                                **
 **                                                              **
 **  -- ReaderResult is meant to enable very quick access of     **
 **     a data source's output, and should be used by data source**
 **     servers to supply their results.                         **
 **                                                              **
 ******************************************************************/
public class ReaderResult implements Result
{


    /********************************************************
     **   Public Methods                                   **
     ********************************************************/
    //--------------------------------------------------------
    public void setReader(Reader rdr)
    {
        // Stored as given, null included. This class never reads from or closes the reader.
        m_reader = rdr;
    }

    public Reader getReader()
    {
        return m_reader;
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
    private Reader m_reader;
    private String m_systemId;

}
