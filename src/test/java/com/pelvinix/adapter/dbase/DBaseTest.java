/*
 * Round-trips dBase tables through the dBase2 to dBase5 adapters with AdapterTrips and checks what
 * each version refuses. The dbf builder makes the bytes by hand, so a round trip passes only when
 * fromXML writes exactly that layout. XML results are checked by indexing their lines split on
 * "\n".
 */
package com.pelvinix.adapter.dbase;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvinix.adapter.AdapterBase;
import com.pelvinix.adapter.EmptyFileException;
import com.pelvinix.adapter.InvalidFormatException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DBaseTest {

    private static final String TABLE = "<table date=\"20240505\" rows=\"2\">\n"
        + "\t<row row=\"1\">\n"
        + "\t\t<NAME type=\"C\" length=\"6\">A &amp; &lt;B</NAME>\n"
        + "\t\t<QTY type=\"N\" length=\"5\" decimals=\"1\">2.5</QTY>\n"
        + "\t\t<OK type=\"L\" length=\"1\">yes</OK>\n"
        + "\t</row>\n"
        + "\t<row row=\"2\" deleted=\"yes\">\n"
        + "\t\t<NAME>Jo</NAME>\n"
        + "\t\t<QTY>10.0</QTY>\n"
        + "\t\t<OK>no</OK>\n"
        + "\t</row>\n"
        + "</table>";

    /**
     * Builds a table dated 2024-05-05 in the layout that the version's own writer makes: dBase II if
     * <var>two</var>, else dBase III. Fields are "NAME TYPE LENGTH DECIMALS"; records are one string.
     */
    static byte[] dbf(boolean two, String records, String... fields) {
        // Each record begins with one flag byte, so width starts at 1 and grows by each field's
        // length. II places field descriptors every 16 bytes from offset 8, III every 32 bytes
        // from offset 32.
        int step = two ? 16 : 32, first = two ? 8 : 32, width = 1;
        // A III header is 32 bytes, 32 per field and one end byte, so three fields give 129; an II
        // header is always 521.
        byte[] h = new byte[two ? 521 : 32 + 32 * fields.length + 1];
        h[0] = (byte) (two ? 2 : 3);
        h[two ? 5 : 1] = 124;
        h[two ? 4 : 2] = h[3] = 5;
        if (!two)
            h[8] = (byte) h.length;
        for (int i = 0; i < fields.length; i++) {
            String[] f = fields[i].split(" ");
            // b is the start of this field's descriptor. III also stores at b+12 the field's
            // offset in the record, the width so far: QTY, after the flag and the six-byte NAME,
            // gets 7.
            int b = first + i * step, length = Integer.parseInt(f[2]);
            System.arraycopy(f[0].getBytes(ISO_8859_1), 0, h, b, f[0].length());
            h[b + 11] = (byte) f[1].charAt(0);
            h[b + (two ? 12 : 16)] = (byte) length;
            h[b + (two ? 15 : 17)] = Byte.parseByte(f[3]);
            if (!two)
                h[b + 12] = (byte) width;
            width += length;
        }
        // A 13 byte ends the descriptors. The record count is the string length over the width: 26
        // characters at width 13 give 2.
        h[first + fields.length * step] = 13;
        h[two ? 1 : 4] = (byte) (records.length() / width);
        h[two ? 6 : 10] = (byte) width;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(h);
        out.writeBytes(records.getBytes(ISO_8859_1));
        out.write(0x1A);
        // A 0x1A byte follows the records, and an II table is padded with zero bytes to 1024.
        return two ? Arrays.copyOf(out.toByteArray(), 1024) : out.toByteArray();
    }

    @ParameterizedTest
    @ValueSource(classes = {dBase2.class, dBase3.class, dBase3plus.class, dBase4.class, dBase5.class})
    void tableGoesToXmlAndBack(Class<? extends AdapterBase> version) throws Exception {
        AdapterBase a = version.getDeclaredConstructor().newInstance();
        a.setAdapterParam("newline", "lf");
        a.setAdapterParam("deleted", "yes");
        // Each 13-character record holds the flag, NAME in 6, QTY in 5 and OK in 1. The second
        // record starts with '*', which TABLE shows as deleted="yes"; it appears only because of
        // the deleted parameter.
        byte[] dbf = dbf(a instanceof dBase2, " A & <B  2.5T*Jo     10.0F", "NAME C 6 0", "QTY N 5 1", "OK L 1 0");

        String xml = toXML(a, dbf);

        assertEquals(TABLE, xml);
        assertEquals(new String(dbf, ISO_8859_1), fromXML(a, xml, ISO_8859_1));
    }

    @ParameterizedTest
    @ValueSource(classes = {dBase2.class, dBase3.class})
    void aRowsMissingColumnIsBlankAndA2028DateReadsBack(Class<? extends AdapterBase> version) throws Exception {
        AdapterBase a = version.getDeclaredConstructor().newInstance();
        String dbf = fromXML(a, "<table date=\"20280115\"><row><NAME>Ada</NAME><CITY>Oslo</CITY></row>"
            + "<row><NAME>Bo</NAME></row></table>", ISO_8859_1);

        // The lines run table, row, NAME, CITY, end of row, row, NAME, so xml[7] is the CITY of
        // the second row, which had none and comes back empty.
        String[] xml = toXML(a, dbf.getBytes(ISO_8859_1)).split("\n");

        assertEquals("<table date=\"20280115\" rows=\"2\">", xml[0]);
        assertEquals("<CITY/>", xml[7].trim());
    }

    @ParameterizedTest
    @ValueSource(classes = {dBase2.class, dBase3.class})
    void deletedRecordsAreLeftOutUnlessTheParameterIncludesThem(Class<? extends AdapterBase> version) throws Exception {
        AdapterBase a = version.getDeclaredConstructor().newInstance();
        // The width is 3, the flag and a two-byte NAME, so six characters make two records, the
        // second marked deleted.
        byte[] dbf = dbf(a instanceof dBase2, " Al*Jo", "NAME C 2 0");

        assertFalse(toXML(a, dbf).contains("Jo"));
        a.setAdapterParam("deleted", "yes");
        assertTrue(toXML(a, dbf).contains("<row row=\"2\" deleted=\"yes\">"));
    }

    @Test
    void aFourDigitYearAndAccentedLettersReadBack() throws Exception {
        DbfHeader h = new DbfHeader(0, 0);
        h.setDate("2024-05-05");

        assertEquals("20240505", h.getDate());
        // xml[2] is the first field, after the table and row lines. The ë is one ISO-8859-1 byte
        // and must come back as the same letter.
        assertEquals("<NAME type=\"C\" length=\"3\">Zo\u00eb</NAME>",
            toXML(new dBase2(), dbf(true, " Zo\u00eb", "NAME C 3 0")).split("\n")[2].trim());
    }

    @Test
    void eachVersionReadsOnlyItsOwnFieldTypes() throws Exception {
        // F holds 1.5 right-aligned in 10 characters; B holds blanks. dBase3 and dBase3plus refuse
        // F, dBase4 reads F but refuses B, and dBase5 reads B, giving no decimals attribute for
        // its zero decimals.
        byte[] f = dbf(false, String.format(" %10s", "1.5"), "X F 10 1");
        byte[] b = dbf(false, " ".repeat(11), "X B 10 0");

        assertEquals("III datatypes are only (C)haracter, (D)ate, (L)ogical, (M)emo and (N)umeric, not \"F\"",
            assertThrows(InvalidFormatException.class, () -> toXML(new dBase3(), f)).getMessage());
        assertThrows(InvalidFormatException.class, () -> toXML(new dBase3plus(), f));
        assertThrows(InvalidFormatException.class, () -> toXML(new dBase4(), b));
        assertEquals("<X type=\"F\" length=\"10\" decimals=\"1\">1.5</X>", toXML(new dBase4(), f).split("\n")[2].trim());
        assertEquals("<X type=\"B\" length=\"10\">          </X>", toXML(new dBase5(), b).split("\n")[2].trim());
    }

    @Test
    void badInputIsRefusedWithAReason() throws Exception {
        byte[] two = dbf(true, " Jo", "NAME C 2 0");
        byte[] three = dbf(false, " Jo", "NAME C 2 0");

        assertThrows(EmptyFileException.class, () -> toXML(new dBase2(), new byte[0]));
        assertThrows(EmptyFileException.class, () -> toXML(new dBase3(), new byte[0]));
        assertEquals("File not a dBase II file - might be dBase III or higher",
            assertThrows(InvalidFormatException.class, () -> toXML(new dBase2(), three)).getMessage());
        assertEquals("File not a dBase III file - might be dBase II",
            assertThrows(InvalidFormatException.class, () -> toXML(new dBase3(), two)).getMessage());
        // Byte 4 of a III header is the record count, so claiming 2 records where only one follows
        // makes the second end early.
        three[4] = 2;
        assertEquals("File record 2 ended prematurely",
            assertThrows(InvalidFormatException.class, () -> toXML(new dBase3(), three)).getMessage());
        assertEquals("The source XML file has no columns",
            assertThrows(EmptyFileException.class, () -> fromXML(new dBase3(), "<table><row/></table>", ISO_8859_1)).getMessage());
    }
}
