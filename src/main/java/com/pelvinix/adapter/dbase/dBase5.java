package com.pelvinix.adapter.dbase;

/**
 * Convert between dBase V and XML.
 */
public class dBase5 extends dBase3
{
    /**
     * dBase V/XML URL name.
     */
    public String getUrlName()
    {
        return "dBase_V";
    }


    /**
     * Datatype description.
     */
    public String getDescription()
    {
        return "dBase V";
    }


    /**
     * dBase V/XML filename extension: "dbf"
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
        // toXML accepts G and B fields only when this is exactly "V".
        return "V";
    }


    /**
     * The characters allowed as datatypes.
     */
    protected String getTypes()
    {
        // Adds B and G to the dBase IV types; both are always given length 10.
        return "BCDFGLMN";
    }


}
