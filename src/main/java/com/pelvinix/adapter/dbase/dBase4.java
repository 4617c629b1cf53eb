package com.pelvinix.adapter.dbase;

/**
 * Convert between dBase IV and XML.
 */
public class dBase4 extends dBase3
{


    /**
     * dBase IV/XML URL name.
     */
    public String getUrlName()
    {
        return "dBase_IV";
    }


    /**
     * Datatype description.
     */
    public String getDescription()
    {
        return "dBase IV";
    }


    /**
     * dBase IV/XML filename extension: "dbf"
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
        // Any name other than "III" or "III+" lets toXML read F fields.
        return "IV";
    }


    /**
     * The characters allowed as datatypes.
     */
    protected String getTypes()
    {
        // Adds F to the dBase III types; F values are read like numeric ones.
        return "CDFLMN";
    }


}
