/*
 * Tests the Pyx adapter, which reads and writes one XML event per line, tagged by its first
 * character. Malformed lines are reported with their number.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.InvalidFormatException;

import org.junit.jupiter.api.Test;

class PyxTest {

    @Test
    void treeGoesToXmlAndBackWithItsEscapes() throws Exception {
        Pyx pyx = new Pyx();
        pyx.setAdapterParam("newline", "lf");
        pyx.setAdapterParam("encoding", "UTF-8");
        // ( opens an element and ) closes it, A gives an attribute name and value, - gives text,
        // and ? gives a processing instruction. In text, \\ and \t escape a backslash and a tab.
        String in = "(doc\nAlang fr\n-C:\\\\temp\\tà\n(br\n)br\n?pi data\n)doc\n";

        String xml = toXML(pyx, in, UTF_8);

        // The element opened and closed with nothing between becomes <br/>, and fromXML must
        // repeat the input exactly, with lf endings.
        assertEquals("<doc lang=\"fr\">C:\\temp\tà<br/><?pi data?></doc>", xml);
        assertEquals(in, fromXML(pyx, xml, UTF_8));
    }

    @Test
    void badLinesAreRefusedWithTheirNumber() {
        // Each case fails on a different line, and each message ends with that line's number,
        // counted from 1.
        assertEquals("Unknown Pyx event in line 2",
            assertThrows(InvalidFormatException.class, () -> toXML(new Pyx(), "(a\nx\n)a\n", UTF_8)).getMessage());
        assertEquals("Missing attribute name in line 2",
            assertThrows(InvalidFormatException.class, () -> toXML(new Pyx(), "(a\nAlang\n)a\n", UTF_8)).getMessage());
        assertEquals("Missing target in PI in line 1",
            assertThrows(InvalidFormatException.class, () -> toXML(new Pyx(), "?pi\n", UTF_8)).getMessage());
    }
}
