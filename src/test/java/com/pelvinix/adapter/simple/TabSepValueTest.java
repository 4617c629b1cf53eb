/*
 * Covers TabSepValue and CommaSepValue. Each input line becomes a row and each field becomes a
 * column, or, with first=yes, an element named by the header. Parameters choose quoting rules,
 * collapsing, numbering, separators and line endings, and every case also checks the text fromXML
 * writes.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvinix.adapter.EmptyFileException;

import org.junit.jupiter.api.Test;

/** The TAB and CSV adapters, to XML and back. */
class TabSepValueTest {

    @Test
    void tabWithHeaderGoesToNamedElementsAndBack() throws Exception {
        // The quoted second field holds a tab, which must not split the field.
        String tab = "id\tfull name\n1\t\"Smith\tJ\"\n2\tLee\n";
        TabSepValue ab = new TabSepValue();
        ab.setIndented(false);
        // first=yes takes element names from the first line. The space in full name becomes an
        // underscore, and the header written back keeps the underscore.
        ab.setAdapterParam("first", "yes");
        ab.setAdapterParam("newline", "lf");

        String xml = toXML(ab, tab, UTF_8);

        assertTrue(xml.contains("<table><row><id>1</id><full_name>Smith\tJ</full_name></row><row><id>2</id><full_name>Lee</full_name></row></table>"), xml);
        assertEquals(tab.replace("full name", "full_name"), fromXML(ab, xml, UTF_8));
    }

    @Test
    void csvQuotesEscapesAndEmptyValuesGoToXMLAndBack() throws Exception {
        // The first field is quoted because it holds a comma, the second is single-quoted with a
        // doubled quote, the third has backslash-escaped quotes, and the fourth is empty.
        String csv = "\"Smith, J\",'a''b',\"say \\\"hi\\\"\",,x\r\n";
        CommaSepValue ab = new CommaSepValue();
        ab.setIndented(false);
        ab.setAdapterParam("newline", "crlf");
        // number=yes adds row and column attributes counted from 1.
        ab.setAdapterParam("number", "yes");

        String xml = toXML(ab, csv, UTF_8);

        assertTrue(xml.contains("<row row=\"1\">"), xml);
        assertTrue(xml.contains("<column column=\"1\">Smith, J</column>"), xml);
        assertTrue(xml.contains("<column column=\"2\">a'b'</column>"), xml);   // without double=yes the quote ends at the first '
        assertTrue(xml.contains("<column column=\"3\">say \"hi\"</column>"), xml);
        assertTrue(xml.contains("<column column=\"4\"/>"), xml);
        // Output uses double quotes with backslash escapes: a'b' comes back double-quoted, x stays
        // bare and the empty field stays empty.
        assertEquals("\"Smith, J\",\"a'b'\",\"say \\\"hi\\\"\",,x\r\n", fromXML(ab, xml, UTF_8));

        CommaSepValue twice = new CommaSepValue();
        twice.setIndented(false);
        twice.setAdapterParam("double", "yes");
        twice.setAdapterParam("collapse", "yes");
        twice.setAdapterParam("newline", "lf");
        // double=yes reads a doubled quote as one quote. With collapse=yes, the run of empty
        // fields gives no columns, so four fields yield two columns.
        String doubled = toXML(twice, "'a''b',,,\"x\"\"y\"\n", UTF_8);
        assertTrue(doubled.contains("<row><column>a'b</column><column>x\"y</column></row>"), doubled);
        // On output, a quote inside a field is doubled rather than escaped.
        assertEquals("\"a'b\",\"x\"\"y\"\n", fromXML(twice, doubled, UTF_8));
    }

    @Test
    void separatorsAndLineEndsFollowTheParameters() throws Exception {
        CommaSepValue ab = new CommaSepValue();
        ab.setIndented(false);
        // setConfigUrl takes the parameters in URL form. sep gets the percent-decoded ; plus |,
        // and both split fields below; first=yes follows after the colon. On output, fields are
        // joined with ;.
        ab.setConfigUrl("sep=%3B|:first=yes");
        ab.setAdapterParam("newline", "cr");

        // Lines end with \r, \n and \r\n alike, and the newline inside quotes stays part of the
        // value.
        String xml = toXML(ab, "a;b|c\r\"1\n2\";3|4\n5;6\r\n", UTF_8);

        assertTrue(xml.contains("<table><row><a>1\n2</a><b>3</b><c>4</c></row><row><a>5</a><b>6</b></row></table>"), xml);
        // With newline=cr, every row ends with \r, including the one that was read with \r\n.
        assertEquals("a;b;c\r\"1\n2\";3;4\r5;6\r", fromXML(ab, xml, UTF_8));
    }

    @Test
    void emptyInputIsAnEmptyFile() {
        // An empty string is refused with EmptyFileException instead of giving an empty table.
        assertThrows(EmptyFileException.class, () -> toXML(new TabSepValue(), "", UTF_8));
    }
}
