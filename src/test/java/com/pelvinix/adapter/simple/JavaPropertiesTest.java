package com.pelvinix.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvinix.adapter.AdapterBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JavaPropertiesTest {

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
    void propertiesGoToXmlAndBackWithTheirEscapes() throws Exception {
        JavaProperties props = new JavaProperties();

        String xml = toXML(props, "# top\n! bang\nname = Zo\\u00eb & <co>\nmy\\ key:a\\tb\\\\c\n"
            + "long=one \\\n    two\nbare\n");

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties><!-- top--><!-- bang-->\n"
            + "\t<property name=\"name\">Zoë &amp; &lt;co></property>\n"
            + "\t<property name=\"my key\">a\tb\\c</property>\n"
            + "\t<property name=\"long\">one two</property>\n"
            + "\t<property name=\"bare\"/>\n</properties>", xml);
        assertEquals("# top\n# bang\nname=Zo\\u00eb & <co>\nmy\\ key=a\\tb\\\\c\nlong=one two\nbare=\n",
            fromXML(props, xml));
    }
}
