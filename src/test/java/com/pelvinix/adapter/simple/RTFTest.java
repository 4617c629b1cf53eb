package com.pelvinix.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RTFTest {

    private static String toXML(AdapterBase a, String in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setBOM(false);
        a.setSource(new ByteArrayInputStream(in.getBytes(StandardCharsets.ISO_8859_1)));
        a.setResult(out);
        a.toXML();
        return out.toString("UTF-8");
    }

    private static String fromXML(AdapterBase a, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        a.setResult(out);
        a.fromXML();
        return out.toString("ISO-8859-1");
    }

    @Test
    void groupsAndControlWordsGoToXmlAndBack() throws Exception {
        RTF rtf = new RTF();
        String in = "{\\rtf1\\ansi{\\*\\generator Pad;}{\\b bold \\{x\\}\\\\}\\par\\'e9\\~end}";

        String xml = toXML(rtf, in);

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rtf value=\"1\"><ansi/>"
            + "<generator ignorable=\"yes\"> Pad;</generator><b> bold {x}\\</b><par/>"
            + "<rtf_hex value=\"e9\"/><rtf_nbspace/>end</rtf>", xml);
        assertEquals(in, fromXML(rtf, xml));
    }

    @Test
    void brokenEscapesAreRefused() {
        assertEquals("RTF hex escape must be followed by two hex characters",
            assertThrows(InvalidFormatException.class, () -> toXML(new RTF(), "{\\rtf1\\'zz}")).getMessage());
        assertEquals("RTF backslash can't be last character in file",
            assertThrows(InvalidFormatException.class, () -> toXML(new RTF(), "{\\rtf1\\")).getMessage());
        assertEquals("RTF file ended in the middle of a token",
            assertThrows(InvalidFormatException.class, () -> toXML(new RTF(), "{\\rtf1")).getMessage());
    }
}
