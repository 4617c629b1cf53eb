package com.pelvinix.adapter.simple;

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

        String xml = SimpleTrips.toXML(a, "<html><head><title>T&amp;C</title></head><body><p>a &lt; b<br>c</p></body></html>".getBytes(ISO_8859_1));

        assertTrue(xml.startsWith("<html xmlns=\"http://www.w3.org/1999/xhtml\">"), xml);
        assertTrue(xml.contains("<title>T&amp;C</title>") && xml.contains("<p>a &lt; b<br/>\nc</p>"), xml);
        String html = SimpleTrips.fromXML(a, xml, UTF_8);
        assertTrue(html.contains("<title>T&amp;C</title>") && html.contains("<p>a &lt; b"), html);
    }

    @Test
    void errorsAndWarningsAbortAsTheParametersSay() throws Exception {
        byte[] bad = "<title>T</title><p>a<foo>b</foo>".getBytes(ISO_8859_1);
        InvalidFormatException e = assertThrows(InvalidFormatException.class, () -> SimpleTrips.toXML(new HTML(), bad));
        assertTrue(e.getMessage().contains("<foo> is not recognized"), e.getMessage());

        HTML lenient = new HTML();
        lenient.setAdapterParam("errors", "no");
        String xml = SimpleTrips.toXML(lenient, bad);
        assertTrue(xml.contains("<p>ab</p>"), xml);

        HTML strict = new HTML();
        strict.setAdapterParam("warnings", "yes");
        e = assertThrows(InvalidFormatException.class, () -> SimpleTrips.toXML(strict, "<title>T</title><p>a".getBytes(ISO_8859_1)));
        assertTrue(e.getMessage().contains("missing <!DOCTYPE>"), e.getMessage());
    }
}
