package com.pelvinix.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvinix.adapter.AdapterBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class WindowsIniTest {

    private static String toXML(AdapterBase a, String in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        a.setBOM(false);
        a.setAdapterParam("newline", "lf");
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
    void sectionsAndKeysGoToXmlAndBack() throws Exception {
        WindowsIni ini = new WindowsIni();

        String xml = toXML(ini, "; top\njunk\n[Main]\n  name=Zoë & <co>\nempty=\n\n[Two]\nk=v\n");

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ini><!-- top--><!--junk-->\n"
            + "\t<section name=\"Main\">\n"
            + "\t\t<key name=\"name\">Zoë &amp; &lt;co></key>\n"
            + "\t\t<key name=\"empty\"/>\n"
            + "\t</section>\n"
            + "\t<section name=\"Two\">\n"
            + "\t\t<key name=\"k\">v</key>\n"
            + "\t</section>\n</ini>", xml);
        assertEquals("; top\n;junk\n[Main]\nname=Zoë & <co>\nempty=\n\n[Two]\nk=v\n", fromXML(ini, xml));
    }
}
