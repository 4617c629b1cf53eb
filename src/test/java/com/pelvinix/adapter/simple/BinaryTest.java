/*
 * Converts bytes to digits in a base and back with the Binary adapter, using DATA: the bytes 0, 1,
 * '<' and 0xFF followed by 29 'a' bytes, 33 in all. The tests check the default hex layout, the
 * base, space and wrap parameters, and how digit text without separators is read back.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Binary adapter: bytes as digits in a base from 2 to 36, and the bytes again from the digits. */
class BinaryTest {

    /**
     * 33 bytes, one more than the first line holds in the default layout.
     */
    private static final String DATA = "\0\1<\u00ff" + "a".repeat(29);

    @Test
    void bytesToHexLinesAndBack() throws Exception {
        Binary a = new Binary();
        a.setAdapterParam("newline", "lf");

        String xml = toXML(a, DATA, ISO_8859_1);

        // Two hex digits per byte, 32 bytes on the first line (4 + 28), then the 33rd byte on a
        // line of its own.
        assertEquals("<file base=\"16\">00013cff" + "61".repeat(28) + "\n61\n</file>", xml);
        assertEquals(DATA, fromXML(a, xml, ISO_8859_1));
    }

    @Test
    void baseSeparatorAndWrapParameters() throws Exception {
        Binary a = new Binary();
        a.setAdapterParam("newline", "lf");
        a.setAdapterParam("base", "2");
        a.setAdapterParam("space", "\" \"");
        a.setAdapterParam("wrap", "no");

        String xml = toXML(a, DATA, ISO_8859_1);

        // In base 2 with a space separator, numbers are not padded (0, 1, 111100), and wrap "no"
        // keeps them on one line.
        assertEquals("<file base=\"2\">0 1 111100 11111111" + " 1100001".repeat(29) + "\n</file>", xml);
        // the base comes back from the attribute, not from a parameter
        assertEquals(DATA, fromXML(new Binary(), xml, ISO_8859_1));
    }

    @Test
    void lastUnpaddedNumberWithNothingAfterItIsKept() throws Exception {
        // "1 11" in base 2 gives 1 and 3. "01023" with no base attribute reads as hex pairs 01 and
        // 02, then a lone 3 that is kept.
        assertEquals("\1\3", fromXML(new Binary(), "<file base=\"2\">1 11</file>", ISO_8859_1));
        assertEquals("\1\2\3", fromXML(new Binary(), "<file>01023</file>", ISO_8859_1));
    }
}
