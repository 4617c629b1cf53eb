/*
 * Tests the Sylk adapter. Cell records are grouped by row into row and column elements, the
 * producer from the ID record becomes an attribute, and fromXML must write the original records
 * back.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.InvalidFormatException;

import org.junit.jupiter.api.Test;

class SylkTest {

    @Test
    void cellsGoToXmlAndBack() throws Exception {
        Sylk sylk = new Sylk();
        sylk.setAdapterParam("newline", "lf");
        // A C record without Y stays in the row of the record before it. ;; inside a quoted value
        // stands for one semicolon. The B and F records do not appear in the XML, yet the round
        // trip expects the input unchanged.
        String in = "ID;PXL;N;E\nB;Y2;X2;D 0 0 1 1\nF;W1 1 4\nF;W2 2 2\n"
            + "C;Y1;X1;K\"q\"\nC;X2;K7\nC;Y2;X1;K\"a;;<b\"\nC;X2;K12\nE\n";

        String xml = toXML(sylk, in, US_ASCII);

        assertEquals("<file producer=\"XL\">\n"
            + "\t<row>\n\t\t<column>q</column>\n\t\t<column>7</column>\n\t</row>\n"
            + "\t<row>\n\t\t<column>a;&lt;b</column>\n\t\t<column>12</column>\n\t</row>\n</file>", xml);
        assertEquals(in, fromXML(sylk, xml, US_ASCII));
    }

    @Test
    void fileMustHoldOneLeadingIdRecord() {
        // The ID record must come first and must appear only once; each case breaks one of these
        // rules.
        assertEquals("Sylk file must begin with 'ID' record",
            assertThrows(InvalidFormatException.class, () -> toXML(new Sylk(), "C;Y1;X1;K1\nE\n", US_ASCII)).getMessage());
        assertEquals("Sylk file must only contain one 'ID' record",
            assertThrows(InvalidFormatException.class, () -> toXML(new Sylk(), "ID;PXL\nID;PXL\nE\n", US_ASCII)).getMessage());
    }
}
