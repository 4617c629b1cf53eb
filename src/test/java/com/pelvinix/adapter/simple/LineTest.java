/*
 * Tests the Line adapter, where each input line becomes an element under a root element and
 * fromXML writes the lines back. Adapter parameters rename both elements and choose the line
 * ending.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Line adapter: one element a line, and the lines again from the XML. */
class LineTest {

    @Test
    void linesToXMLAndBack() throws Exception {
        Line a = new Line();
        a.setIndented(false);
        a.setAdapterParam("newline", "lf");

        // The & and < in the second line are escaped in the XML and come back unescaped.
        String xml = toXML(a, "first\nR&D <dept>\n", UTF_8);

        assertEquals("<root><line>first</line><line>R&amp;D &lt;dept></line></root>", xml);
        assertEquals("first\nR&D <dept>\n", fromXML(a, xml, UTF_8));
    }

    @Test
    void declaredParametersNameTheElementsAndFormFeedSplitsALine() throws Exception {
        Line a = new Line();
        a.setIndented(false);
        // The root name my doc has its space replaced by an underscore, giving my_doc.
        a.setAdapterParam("root", "my doc");
        a.setAdapterParam("line", "l");
        a.setAdapterParam("encoding", "ISO-8859-1");
        a.setAdapterParam("newline", "crlf");

        String xml = toXML(a, "caf\u00e9\fnext\n", ISO_8859_1);

        assertEquals("<my_doc><l>caf\u00e9</l><l>next</l></my_doc>", xml);
        assertEquals("caf\u00e9\r\nnext\r\n", fromXML(a, xml, ISO_8859_1));
    }
}
