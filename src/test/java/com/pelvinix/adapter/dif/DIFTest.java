/*
 * Round-trips DIF and SDI spreadsheet text through the adapters with AdapterTrips.toXML and
 * fromXML, then checks the exact messages of InvalidFormatException for malformed input. Every
 * input starts with the preamble from header, so each case only writes its data section. Setting
 * newline to "lf" makes the written text match the LF-separated input.
 */
package com.pelvinix.adapter.dif;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.InvalidFormatException;

import org.junit.jupiter.api.Test;

class DIFTest {

    /**
     * Each header entry is a keyword line, a "0,n" number line and a quoted string line; TABLE's
     * string "t" becomes the title attribute, and the VECTORS and TUPLES counts go into their
     * number lines.
     */
    private static String header(int vectors, int tuples) {
        return "TABLE\n0,1\n\"t\"\nVECTORS\n0," + vectors + "\n\"\"\nTUPLES\n0," + tuples + "\n\"\"\nDATA\n0,0\n\"\"\n";
    }

    @Test
    void difGoesToXmlAndBack() throws Exception {
        DIF dif = new DIF();
        dif.setAdapterParam("newline", "lf");
        // "-1,0 BOT" opens a row, "1,0" plus a quoted line is a string cell with doubled quotes
        // standing for one quote, "0,12 V" is the number 12, "0,1 TRUE" is 1 flagged TRUE, "0,0
        // NA" is an empty cell flagged NA, and "-1,0 EOD" ends the data.
        String in = header(2, 2) + "-1,0\nBOT\n1,0\n\"say \"\"hi\"\" <x>\"\n0,12\nV\n"
            + "-1,0\nBOT\n0,1\nTRUE\n0,0\nNA\n-1,0\nEOD\n";

        String xml = toXML(dif, in, US_ASCII);

        assertEquals("<file version=\"1\" title=\"t\">\n"
            + "\t<row>\n\t\t<column>say \"hi\" &lt;x></column>\n\t\t<column>12</column>\n\t</row>\n"
            + "\t<row>\n\t\t<column flag=\"TRUE\">1</column>\n\t\t<column flag=\"NA\"/>\n\t</row>\n</file>", xml);
        // The written text must equal the input exactly, so the header and the doubled quotes are
        // produced again.
        assertEquals(in, fromXML(dif, xml, US_ASCII));
    }

    @Test
    void sdiKeepsFormatsAndRepeats() throws Exception {
        SDI sdi = new SDI();
        sdi.setAdapterParam("newline", "lf");

        // In SDI, "-3,0" with "#0" gives the next cell its format attribute, and "-5,2" after the
        // 7 yields a repeat="2" column plus a separate 7.
        String xml = toXML(sdi, header(3, 1) + "-1,0\nBOT\n1,0\n\"a\"\n-3,0\n\"#0\"\n0,7\nV\n-5,2\n\"\"\n-1,0\nEOD\n", US_ASCII);

        assertEquals("<file version=\"1\" title=\"t\">\n"
            + "\t<row>\n\t\t<column format=\"#0\">a</column>\n\t\t<column repeat=\"2\">7</column>\n"
            + "\t\t<column>7</column>\n\t</row>\n</file>", xml);
        // Written back, the format line loses its quotes and the repeated 7 comes out as two plain
        // "0,7 V" cells.
        assertEquals(header(3, 1) + "-1,0\nBOT\n1,0\n\"a\"\n-3,0\n#0\n0,7\nV\n0,7\nV\n-1,0\nEOD\n",
            fromXML(sdi, xml, US_ASCII));
    }

    @Test
    void badInputIsRefusedWithAReason() {
        // Empty input has no DATA entry at all, and "TABLE\n0,1\nt" has an unquoted string line.
        assertEquals("DIF Header with no DATA section",
            assertThrows(InvalidFormatException.class, () -> toXML(new DIF(), "", US_ASCII)).getMessage());
        assertEquals("DIF Header entry \"TABLE\" third line \"t\" missing quotes",
            assertThrows(InvalidFormatException.class, () -> toXML(new DIF(), "TABLE\n0,1\nt\n", US_ASCII)).getMessage());
        // Type -3 is an SDI format entry, so plain DIF refuses it; SDI in turn refuses a repeat
        // count of 0, and a row that stops after BOT has no EOD.
        assertEquals("DIF Data type must be -1, 0 or 1",
            assertThrows(InvalidFormatException.class, () -> toXML(new DIF(), header(1, 1) + "-3,0\n\"#0\"\n", US_ASCII)).getMessage());
        assertEquals("SDI Data repeat count must be > 0",
            assertThrows(InvalidFormatException.class, () -> toXML(new SDI(), header(1, 1) + "-5,0\n\"\"\n", US_ASCII)).getMessage());
        assertEquals("DIF Data section missing EOD end-of-data marker",
            assertThrows(InvalidFormatException.class, () -> toXML(new DIF(), header(1, 1) + "-1,0\nBOT\n", US_ASCII)).getMessage());
    }
}
