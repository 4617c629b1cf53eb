/*
 * Tests the WindowsWrite adapter, which only reads. The wri helper builds a minimal file in
 * memory, and the text run comes out as HTML-style XML with one div per page. Bad headers raise
 * InvalidFormatException, and one case validates the output against the schema that getXSD
 * returns.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.InvalidFormatException;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.Test;

/** The WinWrite adapter (to XML only): the text run of a .wri file as paragraphs and pages. */
class WindowsWriteTest {

    /** A 128-byte Write header (marker 31 BE, end of text at 0x0E), then the bytes of the text. */
    private static byte[] wri(String text, int end) {
        // copyOf pads with zeros, so every header byte except the two marker bytes and the end
        // pointer is zero.
        byte[] b = Arrays.copyOf(new byte[] {0x31, (byte) 0xBE}, 128 + text.length());
        // The end offset is stored low byte first at 0x0E and 0x0F; for example, 129 gives 0x81
        // then 0x00.
        b[0x0E] = (byte) end;
        b[0x0F] = (byte) (end >> 8);
        // The text starts at offset 128, right after the header. ISO_8859_1 gives one byte per
        // character, so exactly text.length() bytes are copied.
        System.arraycopy(text.getBytes(ISO_8859_1), 0, b, 128, text.length());
        return b;
    }

    @Test
    void textRunToXML() throws Exception {
        String text = "Dear R&D <team>,\r\nSee caf\u00e9.\fPage two";
        WindowsWrite a = new WindowsWrite();
        a.setIndented(false);

        // The end pointer stops at 128 plus the text length, so the two bytes after it do not
        // appear as text. \r\n ends a paragraph and \f ends a page, giving the hr between two
        // divs.
        String xml = toXML(a, wri(text + "\1\2", 128 + text.length()));

        assertEquals("<html><body><div><p>Dear R&amp;D &lt;team>,</p><p>See caf\u00e9.</p></div><hr/>"
                + "<div><p>Page two</p></div></body></html>", xml);
    }

    @Test
    void outputFitsTheAdaptersOwnSchema() throws Exception {
        WindowsWrite a = new WindowsWrite();
        Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new StringReader(a.getXSD()))).newValidator();
        // The second text has a form feed at the start and two in a row, so empty pages must also
        // fit the schema.
        for (String text : new String[] {"One\r\nTwo\fThree", "\fBlank page next\f\fEnd"})
            v.validate(new StreamSource(new StringReader(toXML(a, wri(text, 128 + text.length())))));
    }

    @Test
    void badHeadersAreReported() {
        // Changing the second marker byte gives a file of full size with a wrong marker.
        byte[] other = wri("x", 129);
        other[1] = 0x32;
        // A 100-byte array is shorter than the 128-byte header, and an end pointer of 100 points
        // inside the header.
        assertEquals("File is shorter than file header alone should be", assertThrows(InvalidFormatException.class,
                () -> toXML(new WindowsWrite(), new byte[100])).getMessage());
        assertEquals("File header marker isn't correct for a Windows Write file", assertThrows(InvalidFormatException.class,
                () -> toXML(new WindowsWrite(), other)).getMessage());
        assertEquals("End of text pointer points before start of text", assertThrows(InvalidFormatException.class,
                () -> toXML(new WindowsWrite(), wri("x", 100))).getMessage());
    }
}
