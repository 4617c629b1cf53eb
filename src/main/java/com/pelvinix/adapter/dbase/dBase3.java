package com.pelvinix.adapter.dbase;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.EmptyFileException;
import com.pelvinix.adapter.InvalidFormatException;
import com.pelvinix.adapter.io.AdapterHandler;
import com.pelvinix.adapter.io.Bridge;
import com.pelvinix.adapter.io.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Convert between dBase III and XML.
 */
public class dBase3 extends AdapterBase
{

    /**
     * dBase III/XML URL name.
     */
    public String getUrlName()
    {
        return "dBase_III";
    }


    /**
     * Datatype description.
     */
    public String getDescription()
    {
        return "dBase III";
    }


    /**
     * dBase III/XML filename extension: "dbf"
     */
    public String getExtensions()
    {
        return "dbf";
    }


    /**
     * The dBase version name, used in messages and feature checks.
     */
    protected String getdBase()
    {
        return "III";
    }


    /**
     * The characters allowed as datatypes.
     */
    protected String getTypes()
    {
        // Every character here must have a name in getTypeName, because testTypes builds its error
        // message from those names and calls charAt on each.
        return "CDLMN";
    }


    /**
     * Make sure this is one of the valid datatypes in the current
     * dBase type.
     */
    protected void testTypes(byte type) throws InvalidFormatException
    {
        if (getTypes().indexOf((char)type) != -1)
            return;

        // For "CDLMN" the message reads: III datatypes are only (C)haracter, (D)ate, (L)ogical,
        // (M)emo and (N)umeric, not "X".
        StringBuffer sb = new StringBuffer(200);
        sb.append(getdBase());
        sb.append(" datatypes are only ");
        for (int i = 0; i < getTypes().length(); i++) {
            String t = getTypeName(getTypes().charAt(i));

            // The last type is preceded by " and ", every other type after the first by ", ".
            if (i==getTypes().length()-1)
                sb.append(" and ");
            else if (i>0)
                sb.append(", ");

            sb.append('(');
            sb.append(Character.toTitleCase(t.charAt(0)));
            sb.append(')');
            sb.append(t.substring(1).toLowerCase());
        }
        sb.append(", not \"");
        sb.append((char)type);
        sb.append('"');
        throw new InvalidFormatException(sb.toString());
    }


    /**
     * Determine the human-readable name of the data type
     * given that character representing.
     */
    protected static String getTypeName(char type)
    {
        // Returns null for a character not listed, so callers must pass only known type letters.
        switch (type)
        {
            case 'N':
                return "numeric";
            case 'F':
                return "float";
            case 'C':
                return "character";
            case 'L':
                return "logical";
            case 'D':
                return "date";
            case 'M':
                return "memo";
            case 'X':
                return "variant";
            case 'P':
                return "picture";
            case 'O':
                return "double";
            case 'I':
                return "integer";
            case 'B':
                return "binary";
            case 'Y':
                return "currency";
            case 'T':
                return "datetime";
            case '+':
                return "autoincrement";
            case '@':
                return "timestamp";
            case 'G':
                return "general";
            case 'V':
                return "varifield";
            default:
                return null;
        }
    }


    /**
     * List the parameters available for this conversion type.
     */
    public static String getParametersList()
    {
        // Each entry is "name|type|description|default"; entries are separated by newlines, with
        // none before the first.
        String s = AdapterBase.getParametersList();
        if (s.length() > 0)
            s += "\n";
        s += "deleted|boolean|Include deleted records|no";
        return s;
    }


    /**
     * Determine of the given stream is of this datatype.
     * This method cannot depend on the filename extension.
     *
     * @param in stream to test.
     * @return 2 if this stream is of this datatype, 0 if it is unlikely
     *		to be this type, and -1 if a reading error occured.
     */
    public int isType(InputStream in)
    {
        // The header bytes are consumed from the stream whether or not the test succeeds.
        try
        {
            readHeader(in);
            return 2;
        }
        catch (IOException ioe)
        {
            return -1;
        }
        catch (InvalidFormatException ife)
        {
            return 0;
        }
    }


    /**
     * Read in the header, all the field definitions, and the field
     * terminator.
     *
     * @param in the InputStream to read the header from.
     * @return a DbfHeader with all those data.
     */
    private DbfHeader readHeader(InputStream in) throws IOException,
        InvalidFormatException
    {
        // Only the fixed 32-byte part is read at first; the buffer is grown to the full header
        // size once bytes 8-9 are known.
        DbfHeader header = new DbfHeader(0, 32);

        if (in.read(header.getBuffer(), 0, 1) != 1)
            throw new EmptyFileException("Cannot convert empty file");

        if (header.getBuffer(0) == 2)
            throw new InvalidFormatException("File not a dBase "+getdBase()+
                    " file - might be dBase II");

        if (header.getBuffer(0) == 4)
            throw new InvalidFormatException("File not a dBase "+getdBase()+
                    " file - might be dBase VII");

        // Bits 0x80 and 0x08 are ignored, so 0x03, 0x83 and 0x8B all pass, while 0x02 and 0x04
        // were already rejected with their own hints.
        if ((header.getBuffer(0)&0x77) != 3)
            throw new InvalidFormatException("File doesn't have dBase "+
                    getdBase()+" identifier byte");

        if (fullRead(in, header.getBuffer(), 1, 31) != 31)
            throw new InvalidFormatException("Header too short");

        // Record width from bytes 10-11; it includes the one-byte deletion marker at the start of
        // each record.
        int size = DbfField.unsigned(header.getBuffer(10),
                header.getBuffer(11));
        header.setWidth(size);
        header.setRecords(DbfField.unsigned(header.getBuffer(4),
                    header.getBuffer(5), header.getBuffer(6),
                    header.getBuffer(7)));
        // The year byte counts from 1900, so 95 gives 1995 and 123 gives 2023; month and day are
        // stored as they are.
        header.setDate(DbfField.unsigned(header.getBuffer(1))+1900, header.getBuffer(2),
                header.getBuffer(3));

        int maxnfs = DbfField.unsigned(header.getBuffer(8),
                header.getBuffer(9));
        // Header size comes from bytes 8-9 and must at least cover the fixed 32-byte part.
        if (maxnfs < 32)
            throw new InvalidFormatException("Header size is too small");
        if (size < 1)
            throw new InvalidFormatException("Record size is too small");
        header.setBufferSize(maxnfs);
        // 32 bytes per field descriptor after the fixed part, plus an odd terminator byte; 97
        // gives (97-32-1)/32 = 2 fields.
        maxnfs -= 32;
        if ((maxnfs & 1) == 1)
            maxnfs--;
        maxnfs /= 32;

        if (fullRead(in, header.getBuffer(), 32, header.getBuffer().length-32)
                != header.getBuffer().length-32)
            throw new InvalidFormatException(
                    "Field descriptor portion of header was too short");

        header.setFieldCount(maxnfs);

        // Field data starts at offset 1 because byte 0 of each record is the deletion marker.
        int offset = 1;
        for (int field = 0; field < header.getFieldCount(); field++)
        {
            int fieldPos = field*32 + 32;
            // The 0x0D terminator ends the list early; the remaining slots stay null, and toXML
            // stops at the first null field.
            if (header.getBuffer(fieldPos) == 0x0D)
                break;

            byte b = header.getBuffer(fieldPos+11);
            testTypes(b);

            // Length is one unsigned byte, so 0 to 255.
            int length = DbfField.unsigned(header.getBuffer(fieldPos+16));

            DbfField f = new DbfField();
            header.setField(field, f);
            f.setType(b);
            f.setLength(length);
            f.setOffset(offset);
            offset += length;
            size -= f.getLength();
            if (b == 'N' || b == 'F')
                f.setDecimals(header.getBuffer(fieldPos+17));

            int len;
            // A name ends at its first zero byte or after 11 bytes.
            for (len = 0; header.getBuffer(fieldPos+len) != 0 && len <= 10;
                    len++) {
            }
            f.setName(fixNCName(getString(header.getBuffer(), fieldPos, len)));
        }

        // Only the deletion byte may remain: width 15 with fields of 10 and 4 leaves 15-14 = 1.
        if (size != 1)
            throw new InvalidFormatException(
                    "Field lengths do not add up to the record size");

        return header;
    }


    /**
     * Converts part of <var>record</var> into a String using ISO-8859-1
     * encoding.
     *
     * @param record source of the data.
     * @param offset where in the record the field starts.
     * @param length of the data.
     * @return field data as a String.
     * @throws UnsupportedEncodingException if ISO Latin-1 is not supported
     *	on this JVM.
     */
    private String getString(byte[] record, int offset, int length)
        throws UnsupportedEncodingException
    {
        // ISO-8859-1 maps each byte to one char, so the string has exactly length characters.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
        baos.write(record, offset, length);
        return baos.toString("iso-8859-1");
    }


    /**
     * Convert dBase III to XML.
     * The root element is "table", and each record is a "row".
     * Padding is trimmed from character and numeric fields.
     *
     * @param is file to read.
     * @param xw where you want it to go.
     */
    protected void toXML(InputSource is, XMLWriter xw) throws IOException,
        InvalidFormatException, SAXException
    {
        // With no writer, the input is not read at all.
        if (xw == null)
            return;
        InputStream in = is.getByteStream();

        DbfHeader header = readHeader(in);

        xw.startElement("table");

        xw.attribute("date", header.getDate());
        xw.attribute("rows", Integer.toString(header.getRecords()));

        // read the records
        String s = getAdapterParam("deleted");
        // Deleted records are skipped unless the "deleted" parameter starts with t, T, y or Y.
        boolean skipDel = (s==null || s.length()==0 ||
                "tTyY".indexOf(s.charAt(0)) == -1);
        byte[] buffer = new byte[header.getWidth()];
        boolean wroteFirst = false;
        // The record count from the header bounds the loop; an end-of-file marker may stop it
        // earlier.
        for (int rn = 1; rn <= header.getRecords(); rn++)
        {
            int size = fullRead(in, buffer, 0, header.getWidth());
            if (size != header.getWidth())
                throw new InvalidFormatException("File record "+rn+
                        " ended prematurely");

            if (buffer[0] == 0x1A) // end-of-file marker
                break;

            // Skipping a deleted record still advances rn, so the "row" numbers of the output keep
            // gaps.
            if (buffer[0] == '*' && skipDel)
                continue;

            // A record's first byte must be ' ' (live) or '*' (deleted).
            if (buffer[0] != ' ' && buffer[0] != '*')
                throw new InvalidFormatException("Record "+rn+
                        " unknown character '"+(char)buffer[0]+
                        "' as deletion marker");

            xw.startElement("row");
            xw.attribute("row", Integer.toString(rn));

            if (buffer[0] == '*')
                xw.attribute("deleted", "yes");

            // Fields are read until the first empty slot in the header.
            for (int fn = 0; header.getField(fn) != null; fn++)
            {
                DbfField f = header.getField(fn);
                StringBuffer sb = new StringBuffer(f.getLength());
                int pos = f.getOffset();
                int len = f.getLength();

                switch (f.getType())
                {
                case 'C':
                    sb.append(getString(buffer, pos, len));
                    pos += len;

                    // trim trailing blanks
                    while (sb.length() > 0 && sb.charAt(sb.length()-1) == ' ')
                        sb.setLength(sb.length()-1);
                    break;

                case 'D': // date as YYYYMMDD
                    while (len-- > 0)
                        sb.append((char)buffer[pos++]);
                    break;

                case 'L':
                    // Y, y, T or t gives "yes"; N, n, F or f gives "no"; any other byte, or a zero
                    // length, leaves the element empty.
                    byte b = (len > 0) ? buffer[pos] : 0;
                    if (b == 'Y' || b == 'y' || b == 'T' || b == 't')
                        sb.append("yes");
                    else if (b == 'N' || b == 'n' || b == 'F' || b == 'f')
                        sb.append("no");
                    break;

                case 'F':
                    // Rejected for III and III+; for later versions control falls through to the
                    // numeric case.
                    if (getdBase().compareTo("III") == 0 ||
                        getdBase().compareTo("III+") == 0)
                    throw new InvalidFormatException(
                            "F(loat) fields are not supported until dBase IV");
                    // float values are read like numeric ones

                case 'N':
                    // trim leading blanks
                    while (len > 0 && buffer[pos] == ' ')
                    {
                        pos++;
                        len--;
                    }
                    while (len-- > 0)
                        sb.append((char) buffer[pos++]);
                    break;

                case 'M': // memo
                    // Memo fields are written as ten blanks; the record bytes are not used.
                    sb.append("          ");
                    break;

                case 'G': // graphics, general
                    // Only a version named exactly "V" accepts these fields.
                    if (getdBase().compareTo("V") != 0) // introduced v.5
                        throw new
                                InvalidFormatException(
                                "G(eneral) fields are not supported until"+
                                " dBase V");
                    sb.append("          ");
                    break;

                case 'B': // binary
                    if (getdBase().compareTo("V") != 0) // introduced v.5
                        throw new
                                InvalidFormatException(
                                "B(inary) fields are not supported until"+
                                " dBase V");
                    sb.append("          ");
                    break;

                default:
                    break;
                }

                xw.startElement(f.getName());

                // Type, length and decimals are written only on the columns of the first row
                // written, so a reader must take the column layout from that row.
                if (!wroteFirst)
                {
                    xw.attribute("type",
                            Character.toString((char)f.getType()));
                    xw.attribute("length", Integer.toString(f.getLength()));
                    if (f.getDecimals() != 0)
                        xw.attribute("decimals",
                                Integer.toString(f.getDecimals()));
                }

                xw.characters(sb);
                xw.endElement();
            }
            xw.endElement();
            // Set only after a row is written, so skipped deleted records do not use up the column
            // attributes.
            wroteFirst = true;
        }
        xw.endElement();

        xw.flush();
    }

    /**
     * Handler for the XML to DBF conversion.
     * <p>
     * The "table" element takes a "date" attribute and the "row" element
     * takes a "deleted" attribute.
     * Each element inside a "row" element is a column; its contents are
     * copied to the field with the matching name.
     * <p>
     * A column element may carry a <var>type</var> attribute (one of the
     * characters in <var>types</var>, case-insensitive, default "C"), a
     * <var>length</var> attribute (up to 255) and, for "N" and "F" types, a
     * <var>decimals</var> attribute (default 0).
     * <p>
     * The DBF fields are in the order of the column elements that define them.
     */

    protected ContentHandler getHandler() throws Exception
    {
        return new ThreeHandler();
    }

    private class ThreeHandler extends AdapterHandler
    {
        /*
         * the header as currently understood; it also holds the values
         * collected for the current row.
         */
        private DbfHeader m_header;

        /*
         * whether the current row is marked as deleted.
         */
        private boolean m_deleted;

        /*
         * m_out is the destination; m_cache holds the data portion of the
         * file, written through m_spool, until the header is complete.
         */
        private OutputStream m_out = null, m_spool;
        private Bridge m_cache;

        //the number of elements deep we are at the moment
        private int m_depth = 0;

        /* "m_line" is a pre-allocated buffer to reduce the number of
         * memory allocations done in the inner loops.
         */
        private byte[] m_line;

        /* present column index from dbf field name, or -1 if there is
         * no column for it.
         */
        private int m_field = -1;


        public ThreeHandler() throws IOException
        {
            super();
        }


        // --------------------------------------------------------------
        // this chunck creates and sets up defaults for the handler
        // --------------------------------------------------------------
        public void startDocument() throws SAXException
        {
            // The header buffer starts empty and grows only when a column is defined; the </table>
            // check depends on that.
            m_header = new DbfHeader(255, 0);
            // Largest single spool write: two row-marker bytes, two length bytes and a 255-byte
            // field, 259 bytes in all.
            m_line = new byte[4+256]; //row record for each field plus misc

            // Rows are spooled to m_cache because the header, written first, needs the record
            // count and width known only at the end.
            m_out = dBase3.this.getOutputStream();
            m_cache = new Bridge();
            m_spool = m_cache.getOutputStream();

        }


        /**
         * Closes and releases the spool stream and the cache.
         */
        protected void closeCache()
        {
            // Safe to call more than once: both references are cleared, and an error closing the
            // spool is ignored.
            if (m_spool != null)
            {
                try {
                    m_spool.close();
                }catch (Exception e) {
                }
            }
            if (m_cache != null)
                m_cache.close();
            m_cache = null;
            m_spool = null;
        }


        // --------------------------------------------------------------
        // this chunck handles starting of all elements
        // --------------------------------------------------------------

        public void startElement(String uri, String localName, String qName,
                Attributes attributes)
        {

            // we need to increase out level depth here
            m_depth++;
            // Depth 1 is the table, 2 a row, 3 a column; deeper elements are ignored.
            switch (m_depth)
            {
            case 1:
                // <table>
                m_header.setDate(attributes.getValue("date"));
                break;
            case 2:
                // <table><row>
                String df = attributes.getValue("deleted");
                if (df == null || df.length() == 0)
                    m_deleted = false;
                else
                {
                    // Only the first character of "deleted" decides, upper-cased.
                    df = df.substring(0, 1).toUpperCase();
                    m_deleted = dBase3.isTrue(df);
                }

                // count the number of records
                m_header.setRecords(m_header.getRecords()+1);
                // Outside a column m_field is -1, so text between columns is not collected.
                m_field = -1;
                // a column that this row lacks stays blank
                for (int i = 0; i < m_header.getFieldCount(); i++)
                    m_header.resetValue(i);
                break;
            case 3: // <table><row><column attrib=value>contents</column></row>
                // get the name of the column, it it exists at all
                String ns = 
                    DbfField.makeThreeName((localName!=null&&
                        localName.length()!=0)?localName:qName);

                /* if m_field gets to be equal to getFieldCount(),
                 * then the column doesn't exist.  If it's found,
                 * no need to write to the header.
                 */
                int last = -1;
                // Looks for a field of the same name, remembering the first empty slot; fields
                // fill in order, so that slot follows the last defined one.
                for (m_field=0; m_field < m_header.getFieldCount(); m_field++)
                    if (m_header.getField(m_field)==null)
                        last = (last==-1) ? m_field : last;
                    else if (m_header.getField(m_field).getName().equals(ns))
                        break;
                // An unknown name takes the first empty slot, or -1 when none is left.
                if (m_field == m_header.getFieldCount())
                    m_field = last;

                // add the column into the header, if it's allowed
                if (m_field != -1 && m_header.getField(m_field)==null)
                {
                    // A column is defined only the first time its name appears; the attributes of
                    // later rows are ignored.
                    DbfField f = new DbfField();
                    m_header.setField(m_field, f);

                    boolean extraTerminator = false;
                    // Room for the 32-byte fixed part, the descriptors up to this one and a 0x0D
                    // terminator: field 0 gives 65 bytes, field 2 gives 129; the next field's
                    // descriptor overwrites the terminator.
                    m_header.setBufferSize(m_field*32+32+32+
                                (extraTerminator ? 2 : 1));
                             
                    // add the header terminator after this field definition
                    m_header.setBuffer(m_field*32+32+32, (byte)0x0D);
                    if (extraTerminator)
                        m_header.setBuffer(m_field*32+32+32+1, (byte)0);

                    String ts = attributes.getValue("type");
                    String ls = attributes.getValue("length");
                    String ds = attributes.getValue("decimals");

                    f.setName(ns);
                    // Descriptor layout: name from byte 0, type at 11, offset at 12-13, length at
                    // 16, decimals at 17.
                    for (int i = 0; i < ns.length(); i++)
                        m_header.setBuffer(m_field*32+32+i,
                                (byte)ns.charAt(i));

                    // The first character of "type", upper-cased; a letter not allowed in this
                    // version falls back to 'C'.
                    char t = (ts == null || ts.length() == 0) ? 'C' :
                        ts.charAt(0);
                    t = Character.toUpperCase(t);
                    if (dBase3.this.getTypes().indexOf(t) == -1)
                        t = 'C';
                    f.setType((byte) t);
                    m_header.setBuffer(m_field*32+32+11, (byte)t);

                    // A missing or non-positive length becomes 10; logical is always 1; B, G and M
                    // are always 10; the maximum is 255.
                    int l = (ls==null) ? 0 : Integer.parseInt(ls);
                    if (l < 1 && t != 'L')
                        l = 10;
                    if (t == 'L')
                        l = 1;
                    if (t=='B' || t=='G' || t=='M')
                        l = 10;
                    if (l > 255)
                        l = 255;
                    f.setLength(l);
                    m_header.setBuffer(m_field*32+32+16, (byte)l);

                    // The offset is 1 for the deletion byte plus the lengths of the earlier
                    // fields: fields of 10 and 1 give 12.
                    int offset = 1;
                    for (int i = 0; i < m_header.getFieldCount() &&
                            i < m_field; i++)
                        if (m_header.getField(i) != null)
                            offset += m_header.getField(i).getLength();
                    f.setOffset(offset);
                    m_header.setBuffer(m_field*32+32+12, (byte)(offset & 0xFF));
                    m_header.setBuffer(m_field*32+32+13, (byte)(offset >> 8));

                    if (t == 'N' || t == 'F')
                    {
                        // Decimals default to 0 and are held between 0 and length-2, so length 5
                        // with decimals 4 gives 3.
                        int d = (ds==null) ? 0 : Integer.parseInt(ds);
                        if (d < 0)
                            d = 0;
                        if (d > l-2)
                            d = l-2;
                        f.setDecimals(d);
                        m_header.setBuffer(m_field*32+32+17, (byte)d);
                    }
                }

                // clear the value collected for this column
                m_header.resetValue(m_field);

                break;
            }
        }


        // --------------------------------------------------------------
        // this chunk gets character contents for elements
        //	used only by level 3
        // --------------------------------------------------------------

        public void characters(char[] ch, int start, int length)
        {
            StringBuffer sb = m_header.getValue(m_field);
            if (sb != null)
                sb.append(ch, start, length);
        }


        // --------------------------------------------------------------
        // this chunk finishes all elements
        // --------------------------------------------------------------


        public void endElement (String uri, String localName, String qName)
            throws SAXException
        {
            try {

            /* exceptions mean the cache should be closed.
             */
            switch (m_depth)
            {
            // Any SAXException thrown in this switch closes the cache before it is passed on.
            case 1:
                // </table>
                if (m_header.getBuffer().length == 0)
                    throw new SAXException(new EmptyFileException(
                            "The source XML file has no columns"));

                // The header is finished here because the record count and field lengths are final
                // only at </table>.
                m_header.setBuffer(0, (byte)3); // version
                m_header.setBuffer(1, m_header.getYear());
                m_header.setBuffer(2, m_header.getMonth());
                m_header.setBuffer(3, m_header.getDay());

                // Record count is stored low byte first across bytes 4-7.
                m_header.setBuffer(4, (byte)(m_header.getRecords() & 0xFF));
                m_header.setBuffer(5, (byte)((m_header.getRecords()>>8)&0xFF));
                m_header.setBuffer(6, (byte)((m_header.getRecords()>>16)&0xFF));
                m_header.setBuffer(7, (byte)(m_header.getRecords()>>24));

                // Header length in bytes 8-9, low byte first.
                m_header.setBuffer(8, 
                        (byte)(m_header.getBuffer().length & 0xFF));
                m_header.setBuffer(9, 
                        (byte)(m_header.getBuffer().length >> 8));

                m_header.calcWidth();
                int reclen = m_header.getWidth();

                m_header.setBuffer(10, (byte)(reclen & 0xFF));
                m_header.setBuffer(11, (byte)(reclen >> 8));

                break;
            case 2:
                int pos = 0;
                // The row marker reads as 0xFFFF (live) or 0xFFFE (deleted) when endDocument takes
                // it as a two-byte length.
                m_line[pos++] = (byte)(m_deleted?0xFE:0xFF);
                m_line[pos++] = (byte)(0xFF); // marks the start of a record
                // read back each field.
                for (int n = 0, z = 0; n < m_header.getFieldCount() &&
                        m_header.getField(n)!=null; n++)
                {
                    // The stored value must be at least as long as the field, since exactly
                    // getLength characters are copied.
                    String fld = m_header.getField(n).getStorage();
                    z = m_header.getField(n).getLength();
                    // A field length never exceeds 255 and its high byte is 0, so it can never be
                    // taken for a row marker.
                    m_line[pos++] = (byte)z;
                    m_line[pos++] = (byte)0; //high byte of the length

                    for (int i = 0; i < z; i++)
                        m_line[pos++] = (byte)fld.charAt(i);

                    try {
                        // The row marker goes out with the first field, and each field is written
                        // separately.
                        m_spool.write(m_line, 0, pos);
                    }
                    catch (IOException ioe)
                    {
                        throw new SAXException(ioe);
                    }

                    pos = 0;
                }
                break;
            case 3:
                m_field = -1;
                break;
            }
            m_depth--;

            // this code can throw exceptions
            } catch (SAXException saxe){
                closeCache();
                throw saxe;
            }

        }


        /**
         * Writes out the header, then rebuilds each record from the cache
         * into the output, followed by the end-of-file marker.
         */
        public void endDocument() throws SAXException
        {
            try {

            // Written before any records; endElement for depth 1 has already filled it in.
            m_out.write(m_header.getBuffer());

            // read in from the cache file and reconstruct it into m_out
            InputStream fin = m_cache.getInputStream();

            // The spool is flushed and closed before the first read from the cache.
            m_spool.flush();
            m_spool.close();

            int size, i, pos, field = 0;
            byte[] record = new byte[m_header.getWidth()];
            // Bytes that no field fills, including the deletion marker of a live row, stay as
            // spaces.
            for (pos = 0; pos < record.length; pos++)
                record[pos] = ' ';
            pos = 0;

            while (true)
            {
                // Each cache entry begins with two bytes: a field length or a row marker.
                size = fullRead(fin, m_line, 0, 2);
                if (size <= 0 && pos > 0)
                    m_out.write(record);

                // At the end of the cache, the last pending record has just been written, and 0x1A
                // follows it.
                if (size < 2)
                {
                    m_out.write(0x1A); // DOS end-of-file marker
                    break;
                }
                size = DbfField.unsigned(m_line[0], m_line[1]);

                if (size == 0xFFFF)
                    size = -1;
                else if (size == 0xFFFE)
                    size = -2;

                // a record marker ends the previous record
                if (size < 0 && pos > 0)
                {
                    // A row marker flushes the record built so far; only the first pos bytes need
                    // resetting.
                    m_out.write(record);
                    for (i = 0; i < pos; i++)
                        record[i] = ' ';
                    pos = 0;
                    field = 0;
                }

                if (size == -1)
                {
                    // A live row leaves its deletion byte as a space.
                    pos++;
                    continue;
                }

                if (size == -2)
                {
                    // A deleted row gets '*' as its deletion byte.
                    record[pos++] = '*';
                    continue;
                }

                // The field bytes are placed at the current position; fields follow each other
                // without gaps.
                size = fullRead(fin, m_line, 0, size);
                System.arraycopy(m_line, 0, record, pos, size);
                pos += size;
                field++;
            }

            m_out.flush();
            fin.close();

            } catch (IOException ioe) {
                throw new SAXException(ioe);
            } finally {
                // The cache is released whether the rebuild succeeded or not, and the input is
                // marked finished afterward.
                closeCache();

                // call this last please...
                dBase3.this.setInputFromSAXFinished();
            }
        }
    }
}
