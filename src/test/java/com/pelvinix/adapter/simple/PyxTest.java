package com.pelvinix.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PyxTest {

    private static String toXML(AdapterBase a, String in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setBOM(false);
        a.setAdapterParam("newline", "lf");
        a.setAdapterParam("encoding", "UTF-8");
        a.setSource(new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)));
        a.setResult(out);
        a.toXML();
        return out.toString("UTF-8");
    }

    private static String fromXML(AdapterBase a, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        a.setResult(out);
        a.fromXML();
        return out.toString("UTF-8");
    }

    @Test
    void treeGoesToXmlAndBackWithItsEscapes() throws Exception {
        Pyx pyx = new Pyx();
        String in = "(doc\nAlang fr\n-C:\\\\temp\\tà\n(br\n)br\n?pi data\n)doc\n";

        String xml = toXML(pyx, in);

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<doc lang=\"fr\">C:\\temp\tà<br/><?pi data?></doc>", xml);
        assertEquals(in, fromXML(pyx, xml));
    }

    @Test
    void badLinesAreRefusedWithTheirNumber() {
        assertEquals("Unknown Pyx event in line 2",
            assertThrows(InvalidFormatException.class, () -> toXML(new Pyx(), "(a\nx\n)a\n")).getMessage());
        assertEquals("Missing attribute name in line 2",
            assertThrows(InvalidFormatException.class, () -> toXML(new Pyx(), "(a\nAlang\n)a\n")).getMessage());
        assertEquals("Missing target in PI in line 1",
            assertThrows(InvalidFormatException.class, () -> toXML(new Pyx(), "?pi\n")).getMessage());
    }
}
