/*
 * Holds the runtime manager and a mutable base URI shared by the pipeline objects built with it,
 * such as edges and data wrappers.
 */
package com.pelvinix.xmlpipeline.runtime;

public class Environment
{
    private RuntimeManager m_runtimeManager;
    private String m_baseURI;

    public Environment (RuntimeManager mgr, String baseURI)
    {
        m_runtimeManager = mgr;
        m_baseURI = baseURI;
    }

    public RuntimeManager getManager() {
        return m_runtimeManager;
    }

    public String getBaseURI() {
        return m_baseURI;
    }

    public void setBaseURI(String uri)
    {
        m_baseURI = uri;
    }
}
