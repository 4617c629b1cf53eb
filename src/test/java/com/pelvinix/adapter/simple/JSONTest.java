/*
 * Converts JSON to XML and back through the AdapterTrips helpers, and parses fromXML's output with
 * org.json so that values are compared rather than text. setIndented(false) keeps the XML on one
 * line, so exact string checks hold.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/** The JSON adapter: one element a key, repeated elements for arrays, and JSON again from the XML. */
class JSONTest {

    @Test
    void objectToXMLAndBack() throws Exception {
        JSON a = new JSON();
        a.setIndented(false);
        assertTrue(a.canToXML());   // what the adapter: file system asks before reading

        // The note value holds <, & and escaped quotes. In the XML, < and & must be escaped but
        // the quotes may stay plain, and the round trip must return the original string.
        String xml = toXML(a, "{\"order\":{\"id\":7,\"note\":\"a<b & \\\"c\\\"\",\"item\":[\"x\",\"y\"],\"paid\":true}}", UTF_8);

        assertTrue(xml.startsWith("<order>") && xml.endsWith("</order>"), xml);
        // The boolean true becomes the empty element <paid/>, so on the way back paid reads as the
        // empty string.
        assertTrue(xml.contains("<id>7</id>") && xml.contains("<note>a&lt;b &amp; \"c\"</note>")
                && xml.contains("<item>x</item><item>y</item>") && xml.contains("<paid/>"), xml);
        JSONObject back = new JSONObject(fromXML(a, xml, UTF_8)).getJSONObject("order");
        assertEquals(7, back.getInt("id"));
        assertEquals("a<b & \"c\"", back.getString("note"));
        assertEquals("[\"x\",\"y\"]", back.getJSONArray("item").toString());
        assertEquals("", back.getString("paid"));
    }

    @Test
    void nilMarksNullsBothWays() throws Exception {
        JSON a = new JSON();
        a.setIndented(false);
        // nil=yes writes a JSON null as an element marked xsi:nil and declares the instance
        // namespace on the root. It also reads that mark back as null.
        a.setAdapterParam("nil", "yes");

        String xml = toXML(a, "{\"r\":{\"v\":null}}", UTF_8);

        assertEquals("<r xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><v xsi:nil=\"true\">null</v></r>", xml);
        assertTrue(new JSONObject(fromXML(a, xml, UTF_8)).getJSONObject("r").isNull("v"));
    }

    @Test
    void readsAnyUnicodeFormAnyLengthAndReportsBadInput() throws Exception {
        // The same JSON handed over with UTF_16BE still yields é. Even without setIndented(false),
        // this one-element result has no indentation.
        assertEquals("<r>\u00e9</r>", toXML(new JSON(), "{\"r\":\"\u00e9\"}", UTF_16BE));
        // input that ends exactly where a read of the decoder ends
        String padded = String.format("%-8192s", "{\"r\":\"x\"}");
        assertEquals("<r>x</r>", toXML(new JSON(), padded, UTF_8));

        // The truncated object {"r": surfaces as a SAXException whose message contains Missing
        // value.
        SAXException e = assertThrows(SAXException.class, () -> toXML(new JSON(), "{\"r\":", UTF_8));
        assertTrue(e.getMessage().contains("Missing value"), e.getMessage());
    }
}
