package com.pelvinix.adapter.flat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvinix.adapter.AdapterTrips;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlatTest {

    static final String CSV = "<converter><input encoding=\"us-ascii\">orders.csv</input><rootName>orders</rootName>"
        + "<region type=\"lines\"><regionName>items</regionName><sep>','</sep><eol>CR+LF</eol>"
        + "<delim>'\"' '\"'</delim><skipRows>1</skipRows><row><rowName>item</rowName>"
        + "<field type=\"string\"><name>name</name></field><field type=\"number\"><name>qty</name></field>"
        + "</row></region></converter>";

    static final String CSV_IN = "name,qty\r\nWidget,3\r\n\"Big, Gadget\",(10.50)\r\n";

    static final String CSV_XML = "<orders><items><item><name>Widget</name><qty>3</qty></item>"
        + "<item><name>Big, Gadget</name><qty>-10.5</qty></item></items></orders>";

    /** Converts the input as AdapterBase.test does: config source, source, result, toXML. */
    static String toXML(Flat flat, String conv, byte[] input) throws Exception {
        if (conv != null) {
            flat.setConfigSource("test.conv", new ByteArrayInputStream(conv.getBytes(StandardCharsets.UTF_8)));
        }
        return AdapterTrips.toXML(flat, input).replace("\n", "").replace("\r", "");
    }

    static String toXML(String conv, String input) throws Exception {
        return toXML(new Flat(), conv, input.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void delimitedFileWithQuotesHeaderAndCrlf() throws Exception {
        assertEquals(CSV_XML, toXML(CSV, CSV_IN));
    }

    @Test
    void fixedWidthTypedAndBinaryFields() throws Exception {
        String conv = "<converter><input encoding=\"raw\">recs.bin</input>"
            + "<region type=\"fixed\"><regionName>recs</regionName><width>34</width><row><rowName>rec</rowName>"
            + "<field type=\"string\" offset=\"0\"><name>code</name></field>"
            + "<field type=\"number\" offset=\"2\"><name>amount</name><property name=\"scale\">-2</property></field>"
            + "<field type=\"date\" offset=\"8\"><name>when</name><property name=\"date-order\">YMD</property></field>"
            + "<field type=\"short\" offset=\"16\"><name>s</name></field>"
            + "<field type=\"integer\" offset=\"18\"><name>i</name></field>"
            + "<field type=\"float\" offset=\"22\"><name>f</name></field>"
            + "<field type=\"comp3\" offset=\"26\"><name>c3</name></field>"
            + "<field type=\"zoned\" offset=\"28\"><name>z</name></field>"
            + "<field type=\"bcd\" offset=\"31\"><name>bcd</name><property name=\"arch\">NBCD Signed</property>"
            + "<property name=\"packed\">yes</property></field></row></region></converter>";
        String rec = "AB12345 20240131" + "\u00fe\u00ff" + "\u00e8\u0003\0\0" + "\0\0\u00c0\u003f"
            + "\u0012\u003c" + "123" + "\u00f1\u0023\u004d";
        assertEquals("<root><recs><rec><code>AB</code><amount>123.45</amount><when>2024-01-31</when>"
            + "<s>-2</s><i>1000</i><f>1.5</f><c3>123</c3><z>123</z><bcd>-1234</bcd></rec></recs></root>",
            toXML(conv, rec));
    }

    @Test
    void negativeZeroFractionOfACompactTimeAndAControlByte() throws Exception {
        String conv = "<converter><input encoding=\"raw\">r.bin</input>"
            + "<region type=\"fixed\"><width>16</width><row><rowName>r</rowName>"
            + "<field type=\"zoned\" offset=\"0\"><name>z</name></field>"
            + "<field type=\"time\" offset=\"3\"><name>t</name></field>"
            + "<field type=\"binary\" offset=\"13\"><name>b</name><property name=\"binary\">l</property></field>"
            + "</row></region></converter>";
        assertEquals("<root><r><z>0</z><t>123045.250</t><b>a<?binary 1?>b</b></r></root>",
            toXML(conv, "00}123045.250a\u0001b"));
    }

    @Test
    void backslashAndApostropheNamesReadBack() {
        char[] chars = { '\\', '\'', 'a' };
        assertArrayEquals(chars, Chars.string2list(Chars.list2string(chars)));
    }

    @Test
    void configFromUrlParameter(@TempDir Path dir) throws Exception {
        File conv = Files.writeString(dir.resolve("orders.conv"), CSV).toFile();
        // as a path, and as a file: URL with its colon escaped for the parameter list
        for (String url : new String[] { conv.getPath(), conv.toURI().toString().replace(":", "%3A") }) {
            Flat flat = new Flat();
            flat.setConfigUrl("url=" + url);
            assertEquals(CSV_XML, toXML(flat, null, CSV_IN.getBytes(StandardCharsets.US_ASCII)));
        }
    }

    @Test
    void configWithoutRootNameOrInputEncoding() throws Exception {
        assertEquals("<root><items><item><name>a</name><qty>1</qty></item></items></root>",
            toXML(CSV.replace(" encoding=\"us-ascii\"", "").replace("<rootName>orders</rootName>", ""),
                "h\r\na,1\r\n"));
    }

    @Test
    void namespacePrefixAndSchemaLocation() throws Exception {
        String conv = CSV.replace("<rootName>",
            "<rootName prefix=\"p\" namespace=\"urn:o\" xsdNamespace=\"urn:o\" xsdSchema=\"o.xsd\">");
        assertEquals("<p:orders xmlns:p=\"urn:o\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"urn:o o.xsd\"><p:items><p:item><p:name>a</p:name><p:qty>1</p:qty></p:item>"
            + "</p:items></p:orders>", toXML(conv, "h\r\na,1\r\n"));
    }

    @Test
    void fixedCrlfRecordsAcrossReadChunksWithHexEol() throws Exception {
        String conv = "<converter><input encoding=\"us-ascii\">r.txt</input><region type=\"fixed\">"
            + "<eol>0x0D 0x0A</eol><skipRows>1</skipRows><row><rowName/>"
            + "<field type=\"string\" offset=\"0\"><name>n</name></field></row></region></converter>";
        StringBuilder in = new StringBuilder("START\r\n");   // the first 8192-char read ends 1 char into 001023
        for (int i = 0; i < 1030; i++) {
            in.append(String.format("%06d\r\n", i));
        }
        String xml = toXML(conv, in.toString());
        int at = xml.indexOf("<n>001022");
        assertEquals("<n>001022</n><n>001023</n><n>001024</n>", xml.substring(at, at + 39));
    }

    @Test
    void terminatorAtTheStartEndsTheRegion() throws Exception {
        for (String type : new String[] { "fixed", "lines" }) {
            String conv = "<converter><input encoding=\"us-ascii\">r.txt</input><region type=\"" + type + "\">"
                + "<eol>LF</eol><regionEnd>'E' 'N' 'D'</regionEnd><row><rowName>r</rowName>"
                + "<field type=\"string\" offset=\"0\"><name>v</name></field></row></region></converter>";
            assertEquals("<root/>", toXML(conv, "END\nabc\n"), type);
        }
    }

    @Test
    void emptyUtf8InputMakesNoRow() throws Exception {
        String conv = CSV.replace("us-ascii", "utf-8").replace("<skipRows>1</skipRows>", "");
        assertEquals("<orders/>", toXML(conv, ""));
    }
}
