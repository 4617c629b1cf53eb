package com.pelvinix.xmlpipeline.runtime;

import java.util.Arrays;

/** 
 * This class is used to specify the data type that is produced at an
 * operation's output port or is expected at an operation's input port.
 * 
 * <p>
 * The data type is specified as a string.  This string either indicates one
 * of the built in XPipe data types such as node or document, or it indicates
 * a user defined type such as xs:integer or myNs:gobbleDiGook.
 * <p>
 * The following built in XPipe data types are recognized:
 * <ul><li>document
 * <li>node
 * <li>xs:string
 * <li>none
 * <li>binary
 * <li>html  (an alternative to specifying the type cs_html as an operation parameter.)
 * </ul>
 * <br> All of the xs types are supported such as xs:integer, etc.
 * Also, the following are accepted, but are treated as node and a warning is produced:
 * <ul><li>element(), attribute(), schema-element(), schema-attribute(),
 * processing-instruction(), comment(), text().
 * </ul>
 * <p>
 * Any string can be used to specify an arbitrary data type.
 * A trailing "*", "?", or "+" can be used to specify the occurrence indicator (for
 * specifying data sequences), for example node* or xs:bob*.
 *
 */
public class DataType
{
    public static final int TYPE_NONE     = 0;
    public static final int TYPE_DOCUMENT = 1;  
    public static final int TYPE_NODE     = 2;
    public static final int TYPE_STRING   = 3;
    public static final int TYPE_ATOMIC   = 4;
    public static final int TYPE_HTML     = 5;

    public static final DataType DOCUMENT     = new DataType(DataType.TYPE_DOCUMENT);
    public static final DataType NODE         = new DataType(DataType.TYPE_NODE);
    public static final DataType STRING       = new DataType(DataType.TYPE_STRING);
    /**
     * ANY and BINARY are both atomic and differ only in their type string, which
     * getParameterConstant matches to return these names.
     */
    public static final DataType ANY          = new DataType(DataType.TYPE_ATOMIC, "any");
    public static final DataType BINARY       = new DataType(DataType.TYPE_ATOMIC, "binary");
    public static final DataType NONE         = new DataType(DataType.TYPE_NONE);

    public static final DataType DOCUMENT_SEQ = new DataType(DataType.TYPE_DOCUMENT, '*');
    public static final DataType NODE_SEQ     = new DataType(DataType.TYPE_NODE, '*');
    public static final DataType STRING_SEQ   = new DataType(DataType.TYPE_STRING, '*');
    public static final DataType HTML         = new DataType(DataType.TYPE_HTML);

    private static final String[] s_builtinTypes = { "xs:string", "xs:integer", "xs:boolean",
                                                     "xs:decimal", "xs:float", "xs:double",
                                                     "xs:duration", "xs:dateTime", "xs:time",
                                                     "xs:date", "xs:gYearMonth", "xs:gYear",
                                                     "xs:gMonthDay", "xs:gDay",
                                                     "xs:gMonth", "xs:hexBinary", "xs:base64Binary"
                                                     };


    private String m_userString;
    private String m_typeString;
    /**
     * (char) 0 means no occurrence indicator.
     */
    private char   m_occurrenceIndicator = (char) 0;
    private int    m_typeCode;
    private String m_warning;
    
    /**  
     * Pass a string that specifies the data type.
     */
    public DataType (String typeName)
    {
        // A null name throws NullPointerException at the length check. Examples: "node*" gives
        // type string "node", indicator '*' and TYPE_NODE; "" and "text" in any case give
        // TYPE_NONE; "xs:int" is kept as given with TYPE_ATOMIC.
        m_userString = typeName;
        m_typeString = m_userString;
        // Only the last character is stripped, so "node**" keeps "node*" before the node prefix
        // test.
        if(m_userString.length() > 0 &&  "?+*".indexOf(m_userString.charAt(m_userString.length() - 1)) >= 0) {
            m_typeString = m_userString.substring(0, m_userString.length() - 1);
            m_occurrenceIndicator = m_userString.charAt(m_userString.length() - 1);
        }
        if(m_typeString.length() == 0 || m_typeString.equalsIgnoreCase("text")) {
            m_typeCode = TYPE_NONE;
            return;
        }
        if(m_typeString.equalsIgnoreCase("xs:string") || m_typeString.equalsIgnoreCase("string")) {
            m_typeCode = TYPE_STRING;
            return;
        }
        if(m_typeString.equalsIgnoreCase("html")) {
            m_typeCode = TYPE_HTML;
            return;
        }

        // Case-sensitive prefix tests, run before the element() family, so "node()" and
        // "document-node()" map to the built in names.
        if(m_typeString.startsWith("node")) {
            m_typeString = "node";
            m_typeCode = TYPE_NODE;
            return;
        }
        if(m_typeString.startsWith("document")) {
            m_typeCode = TYPE_DOCUMENT;
            m_typeString = "document-node";
            return;
        }
        if(Arrays.binarySearch(s_builtinTypes, m_typeString) >= 0) {
            m_typeCode = TYPE_ATOMIC;
        } else if(m_typeString.startsWith("element") || m_typeString.startsWith("schema-element") ||
                  m_typeString.startsWith("attribute") || m_typeString.startsWith("schema-attribute") ||
                  m_typeString.startsWith("processing-instruction") || m_typeString.startsWith("comment") ||
                  m_typeString.startsWith("text")) {
            // The warning keeps the user string and its indicator, e.g. "element()*" gives "The
            // data type element()* is not supported. node will be used."
            m_typeString = "node";
            m_typeCode = TYPE_NODE;
            m_warning = "The data type " + m_userString  + " is not supported. " + m_typeString + " will be used.";
            return;
        } else if(m_typeString.equalsIgnoreCase("any")) {
            // Normalized to lower case so getParameterConstant can recognize "any".
            m_typeString = "any";
            m_typeCode = TYPE_ATOMIC;
        } else {
            // Any other name is kept verbatim as an atomic type.
            m_typeCode = TYPE_ATOMIC;
        }
    }

    /** 
     * Pass a constant from one of the following: DataType.TYPE_DOCUMENT, DataType.TYPE_NODE,
     * DataType.TYPE_STRING, DataType.TYPE_HTML or DataType.TYPE_NONE.  The corresponding
     * data type string is stored in this object.
     */ 
    public DataType(int typeCode, char occurrenceIndicator)
    {
        m_typeCode = typeCode;
        // TYPE_ATOMIC has no case, so both strings stay null; atomic types need a constructor that
        // takes a type string.
        switch(m_typeCode) {
        case TYPE_NONE: m_typeString = "none"; break;
        case TYPE_DOCUMENT: m_typeString = "document-node"; break; 
        case TYPE_NODE: m_typeString = "node"; break;
        case TYPE_STRING: m_typeString = "xs:string"; break;
        case TYPE_HTML: m_typeString = "html"; break;
        }
        m_userString = m_typeString;
        m_occurrenceIndicator = occurrenceIndicator;
    }

    /**
     * Pass a constant from one of the following: DataType.TYPE_DOCUMENT, DataType.TYPE_NODE,
     * DataType.TYPE_STRING, DataType.TYPE_HTML or DataType.TYPE_NONE.  The corresponding
     * data type string is stored in this object.
     */
    public DataType(int typeCode) 
    {
        this(typeCode, (char) 0);
    }

    /**
     * Allows an arbitrary type string and forces the type constant.  For example, if the
     * typeCode is TYPE_ATOMIC, then typeString can be something like xs:string
     */
    public DataType(int typeCode, String typeString, char occurrenceIndicator)
    {
        // The string is not parsed, so a trailing "*" here is part of the name rather than an
        // occurrence indicator.
        m_typeString = typeString;
        m_userString = typeString;
        m_typeCode = typeCode;
        m_occurrenceIndicator = occurrenceIndicator;
    }

    public DataType(int typeCode, String typeString) 
    {
        this(typeCode, typeString, (char) 0);
    }

    public String getXQueryDataConstructor(String s)
    {
        // s is placed between double quotes as given, e.g. "xs:integer" with "5" gives
        // xs:integer("5").
        return m_typeString + "(\"" + s + "\")";
    }

    public boolean hasOccurrenceIndicator()
    {
        return m_occurrenceIndicator != (char) 0;
    }

    public int getType()
    {
        return m_typeCode;
    }

    public String getTypeString()
    {
        return m_typeString;
    } 

    /**
     * Returns Java source for an equivalent DataType. Any of "?", "+" or "*" selects the _SEQ
     * constant, e.g. node+ gives DataType.NODE_SEQ. NONE and HTML ignore the indicator, and an
     * unknown type code gives "".
     */
    public String getParameterConstant() 
    {
        String seq = "";
        if(hasOccurrenceIndicator()) {
            seq = "_SEQ";
        }
        switch(m_typeCode) {
        case TYPE_NONE: return "DataType.NONE";
        case TYPE_DOCUMENT: return "DataType.DOCUMENT" + seq;
        case TYPE_NODE: return "DataType.NODE" + seq;
        case TYPE_STRING: return "DataType.STRING" + seq;
        case TYPE_HTML: return "DataType.HTML";
        case TYPE_ATOMIC: if(m_typeString.equals("any") && m_occurrenceIndicator == (char) 0) {
                              return "DataType.ANY";
                          }else if(m_typeString.equals("binary") && m_occurrenceIndicator == (char) 0) {
                              return "DataType.BINARY";
                          }else if(m_occurrenceIndicator == (char) 0) {
                              return "new DataType(DataType.TYPE_ATOMIC, \"" + m_typeString + "\")";
                          }else {
                              return "new DataType(DataType.TYPE_ATOMIC, \"" + m_typeString + "\", '" + m_occurrenceIndicator + "')";
                          }
        }
        return "";
    }

    public boolean hasWarning()
    {
        return m_warning != null;
    }

    public String getWarningMessage()
    {
        return m_warning;
    }
}
