/*
 * Round-trips one properties file through the JavaProperties adapter with newline=lf. A single
 * pass checks comments, escapes, continuation lines and a key with no value.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaPropertiesTest {

    @Test
    void propertiesGoToXmlAndBackWithTheirEscapes() throws Exception {
        JavaProperties props = new JavaProperties();
        props.setAdapterParam("newline", "lf");

        String xml = toXML(props, "# top\n! bang\nname = Zo\\u00eb & <co>\nmy\\ key:a\\tb\\\\c\n"
            + "long=one \\\n    two\nbare\n", ISO_8859_1);

        assertEquals("<properties><!-- top--><!-- bang-->\n"
            + "\t<property name=\"name\">Zoë &amp; &lt;co></property>\n"
            + "\t<property name=\"my key\">a\tb\\c</property>\n"
            + "\t<property name=\"long\">one two</property>\n"
            + "\t<property name=\"bare\"/>\n</properties>", xml);
        assertEquals("# top\n# bang\nname=Zo\\u00eb & <co>\nmy\\ key=a\\tb\\\\c\nlong=one two\nbare=\n",
            fromXML(props, xml, ISO_8859_1));
    }
}
