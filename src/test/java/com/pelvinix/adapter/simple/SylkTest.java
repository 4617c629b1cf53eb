package com.pelvinix.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SylkTest {

    private static String toXML(AdapterBase a, String in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setBOM(false);
        a.setAdapterParam("newline", "lf");
        a.setSource(new ByteArrayInputStream(in.getBytes(StandardCharsets.US_ASCII)));
        a.setResult(out);
        a.toXML();
        return out.toString("UTF-8");
    }

    private static String fromXML(AdapterBase a, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        a.setResult(out);
        a.fromXML();
        return out.toString("US-ASCII");
    }

    @Test
    void cellsGoToXmlAndBack() throws Exception {
        Sylk sylk = new Sylk();
        String in = "ID;PXL;N;E\nB;Y2;X2;D 0 0 1 1\nF;W1 1 4\nF;W2 2 2\n"
            + "C;Y1;X1;K\"q\"\nC;X2;K7\nC;Y2;X1;K\"a;;<b\"\nC;X2;K12\nE\n";

        String xml = toXML(sylk, in);

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<file producer=\"XL\">\n"
            + "\t<row>\n\t\t<column>q</column>\n\t\t<column>7</column>\n\t</row>\n"
            + "\t<row>\n\t\t<column>a;&lt;b</column>\n\t\t<column>12</column>\n\t</row>\n</file>", xml);
        assertEquals(in, fromXML(sylk, xml));
    }

    @Test
    void fileMustHoldOneLeadingIdRecord() {
        assertEquals("Sylk file must begin with 'ID' record",
            assertThrows(InvalidFormatException.class, () -> toXML(new Sylk(), "C;Y1;X1;K1\nE\n")).getMessage());
        assertEquals("Sylk file must only contain one 'ID' record",
            assertThrows(InvalidFormatException.class, () -> toXML(new Sylk(), "ID;PXL\nID;PXL\nE\n")).getMessage());
    }
}
