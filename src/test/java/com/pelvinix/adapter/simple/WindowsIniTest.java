/*
 * Round-trips an INI file through the WindowsIni adapter. Sections and key=value lines become
 * section and key elements, and comments or stray lines become XML comments.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WindowsIniTest {

    @Test
    void sectionsAndKeysGoToXmlAndBack() throws Exception {
        WindowsIni ini = new WindowsIni();
        ini.setAdapterParam("newline", "lf");

        // The junk line outside any section is kept as a comment, the leading blanks before name
        // are dropped, and empty= gives an empty key element.
        String xml = toXML(ini, "; top\njunk\n[Main]\n  name=Zoë & <co>\nempty=\n\n[Two]\nk=v\n", ISO_8859_1);

        assertEquals("<ini><!-- top--><!--junk-->\n"
            + "\t<section name=\"Main\">\n"
            + "\t\t<key name=\"name\">Zoë &amp; &lt;co></key>\n"
            + "\t\t<key name=\"empty\"/>\n"
            + "\t</section>\n"
            + "\t<section name=\"Two\">\n"
            + "\t\t<key name=\"k\">v</key>\n"
            + "\t</section>\n</ini>", xml);
        // The stray line comes back as a ; comment, and the output has a blank line before [Two],
        // as the input did.
        assertEquals("; top\n;junk\n[Main]\nname=Zoë & <co>\nempty=\n\n[Two]\nk=v\n", fromXML(ini, xml, ISO_8859_1));
    }
}
