/*
 * Tests the ProgressDotD adapter on .d data, where each line holds blank-separated values and a
 * trailer follows a line holding only a period. Values may be quoted, escaped, or marked unknown
 * or default. The cases check both the parsed columns and that toXML reads back what fromXML
 * writes.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The DotD adapter: Progress .d rows and trailer as XML, and the .d file again from the XML. */
class ProgressDotDTest {

    @Test
    void rowsAndTrailerToXMLAndBack() throws Exception {
        ProgressDotD a = new ProgressDotD();
        a.setIndented(false);
        a.setAdapterParam("newline", "lf");
        // Quoted values lose their quotes, and a doubled quote stands for one. ? and - stay as
        // text but gain unknown and default attributes.
        String rows = "\"Juva Ltd\" 42 ? - \"say \"\"hi\"\"\"\na<b 1.5 yes\n";

        // The lines between the two periods form the trailer, and its codepage setting becomes an
        // attribute. PSC and the final numeric line do not appear in the XML.
        String xml = toXML(a, rows + ".\nPSC\ncodepage=ISO8859-1\n.\n0000000045\n", ISO_8859_1);

        assertEquals("<table><row><column>Juva Ltd</column><column>42</column><column unknown=\"yes\">?</column>"
                + "<column default=\"yes\">-</column><column>say \"hi\"</column></row>"
                + "<row><column>a&lt;b</column><column>1.5</column><column>yes</column></row>"
                + "<trailer codepage=\"ISO8859-1\"/></table>", xml);
        String d = fromXML(a, xml, ISO_8859_1);
        // Only the start is compared, so whatever fromXML writes after the second period is not
        // checked.
        assertTrue(d.startsWith(rows + ".\nPSC\ncodepage=ISO8859-1\n.\n"), d);
    }

    @Test
    void valuesWithQuotesLineBreaksAndEscapesComeBackWhole() throws Exception {
        ProgressDotD a = new ProgressDotD();
        a.setIndented(false);
        String xml = "<table><row><column>a\"b</column><column>it's</column><column>two\nlines</column>"
                + "<column>C:\\dir</column><column>a~b</column></row></table>";

        // fromXML followed by toXML must give back the same XML, so quotes, apostrophes, newlines,
        // backslashes and tildes must survive the adapter's own escaping.
        assertEquals(xml, toXML(a, fromXML(a, xml, ISO_8859_1), ISO_8859_1));
    }

    @Test
    void aLeadingBlankGivesNoColumnInTheFirstRowEither() throws Exception {
        ProgressDotD a = new ProgressDotD();
        a.setIndented(false);
        // A leading blank is a separator, not an empty column, on the first line just as on the
        // second.
        assertEquals("<table><row><column>1</column></row><row><column>1</column></row></table>",
                toXML(a, " 1\n 1\n", ISO_8859_1));
    }

    @Test
    void escapesMultiLineValuesAndEndMarker() throws Exception {
        // Inside quotes a newline stays in the value. ~t is a tab, \101 is the octal escape for A,
        // and '' inside single quotes is an apostrophe. The NUL ends the second line's values, so
        // junk is dropped.
        String d = "\"two\nlines\" a~tb \\101 'it''s'\nx\0junk\n";
        ProgressDotD a = new ProgressDotD();
        a.setIndented(false);

        String xml = toXML(a, d, ISO_8859_1);

        assertEquals("<table><row><column>two\nlines</column><column>a\tb</column><column>A</column><column>it's</column></row>"
                + "<row><column>x</column></row></table>", xml);
    }
}
