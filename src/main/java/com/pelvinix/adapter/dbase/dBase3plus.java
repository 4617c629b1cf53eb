package com.pelvinix.adapter.dbase;

/**
 * Convert between dBase III Plus and XML.
 */
public class dBase3plus extends dBase3
{
    /**
     * dBase III plus URL name.
     */
    public String getUrlName()
    {
        return "dBase_III_plus";
    }


    /**
     * Datatype description.
     */
    public String getDescription()
    {
        return "dBase III+";
    }


    /**
     * dBase III plus/XML filename extension: "dbf"
     */
    public String getExtensions()
    {
        return "dbf";
    }


    /**
     * The dBase version name.
     */
    protected String getdBase()
    {
        // toXML rejects F fields while this name is "III" or "III+", so they stay unsupported
        // here.
        return "III+";
    }


    /**
     * The characters allowed as datatypes.
     */
    protected String getTypes()
    {
        // The same types as dBase III; every character must have a name in getTypeName.
        return "CDLMN";
    }
}
