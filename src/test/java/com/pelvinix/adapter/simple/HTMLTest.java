/*
 * Runs the HTML adapter through the AdapterTrips helpers, which take a text and a charset and
 * return the converted text. Each case builds its own HTML instance, so the errors and warnings
 * parameters set in one case never reach another.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvinix.adapter.InvalidFormatException;

import org.junit.jupiter.api.Test;

/** The HTMLTidy adapter: HTML tidied into XHTML, and HTML again from the XHTML. */
class HTMLTest {

    @Test
    void htmlToXHTMLAndBack() throws Exception {
        HTML a = new HTML();

        // The input holds two entities and a br that is never closed, and it has no DOCTYPE. The
        // assertions below expect the br self-closed and followed by a newline, with both entities
        // still escaped.
        String xml = toXML(a, "<html><head><title>T&amp;C</title></head><body><p>a &lt; b<br>c</p></body></html>", ISO_8859_1);

        assertTrue(xml.startsWith("<html xmlns=\"http://www.w3.org/1999/xhtml\">"), xml);
        assertTrue(xml.contains("<title>T&amp;C</title>") && xml.contains("<p>a &lt; b<br/>\nc</p>"), xml);
        String html = fromXML(a, xml, UTF_8);
        assertTrue(html.contains("<title>T&amp;C</title>") && html.contains("<p>a &lt; b"), html);
    }

    @Test
    void accentedLettersFromXMLStayOneCharacter() throws Exception {
        String html = fromXML(new HTML(), "<html><body><p>Caf\u00e9 cr\u00e8me</p></body></html>", UTF_8);

        // é and è come back as the decimal references &#233; and &#232;, not as raw characters.
        assertTrue(html.contains("<p>Caf&#233; cr&#232;me</p>"), html);
    }

    @Test
    void errorsAndWarningsAbortAsTheParametersSay() throws Exception {
        String bad = "<title>T</title><p>a<foo>b</foo>";
        // With default parameters, the unknown foo element makes toXML throw, and the message
        // names the tag.
        InvalidFormatException e = assertThrows(InvalidFormatException.class, () -> toXML(new HTML(), bad, ISO_8859_1));
        assertTrue(e.getMessage().contains("<foo> is not recognized"), e.getMessage());

        HTML lenient = new HTML();
        // errors=no lets the same input through: the foo tags are dropped and their text b stays
        // in the paragraph, giving <p>ab</p>.
        lenient.setAdapterParam("errors", "no");
        String xml = toXML(lenient, bad, ISO_8859_1);
        assertTrue(xml.contains("<p>ab</p>"), xml);

        HTML strict = new HTML();
        // warnings=yes makes a warning alone fatal; this input has no unknown tag, yet it fails on
        // the missing DOCTYPE.
        strict.setAdapterParam("warnings", "yes");
        e = assertThrows(InvalidFormatException.class, () -> toXML(strict, "<title>T</title><p>a", ISO_8859_1));
        assertTrue(e.getMessage().contains("missing <!DOCTYPE>"), e.getMessage());
    }
}
