/*
 * Round-trips RTF text through the RTF adapter. A group that begins with a control word becomes an
 * element of that name, with any numeric parameter as a value attribute; other groups become
 * rtf_group, and hex escapes and control symbols become rtf_ elements. Broken escapes and
 * unfinished input raise InvalidFormatException with fixed messages.
 */
package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.InvalidFormatException;

import org.junit.jupiter.api.Test;

class RTFTest {

    @Test
    void groupsAndControlWordsGoToXmlAndBack() throws Exception {
        RTF rtf = new RTF();
        // \* marks generator as ignorable, and \{, \} and \\ become literal characters. \'e9 is a
        // hex escape and \~ a non-breaking space. The space after a control word is kept as the
        // element's text.
        String in = "{\\rtf1\\ansi{\\*\\generator Pad;}{\\b bold \\{x\\}\\\\}\\par\\'e9\\~end}";

        String xml = toXML(rtf, in, ISO_8859_1);

        assertEquals("<rtf value=\"1\"><ansi/>"
            + "<generator ignorable=\"yes\"> Pad;</generator><b> bold {x}\\</b><par/>"
            + "<rtf_hex value=\"e9\"/><rtf_nbspace/>end</rtf>", xml);
        assertEquals(in, fromXML(rtf, xml, ISO_8859_1));
    }

    @Test
    void groupsOpeningWithAGroupOrASymbolKeepTheirNesting() throws Exception {
        RTF rtf = new RTF();
        String in = "{\\rtf1{{\\b x}}{}{\\'e9 a}{\\{b}{\\~}}";

        String xml = toXML(rtf, in, ISO_8859_1);

        // Groups starting with another group, with nothing, with a hex escape or with a control
        // symbol all become rtf_group, and the nested b group keeps its own element.
        assertEquals("<rtf value=\"1\"><rtf_group><b> x</b></rtf_group><rtf_group/>"
            + "<rtf_group><rtf_hex value=\"e9\"/> a</rtf_group><rtf_group>{b</rtf_group>"
            + "<rtf_group><rtf_nbspace/></rtf_group></rtf>", xml);
        assertEquals(in, fromXML(rtf, xml, ISO_8859_1));
    }

    @Test
    void rawEightBitBytesComeBackUnchanged() throws Exception {
        RTF rtf = new RTF();
        // The raw é byte outside any escape must come back as the same character.
        assertEquals("{\\rtf1 caf\u00e9}", fromXML(rtf, toXML(rtf, "{\\rtf1 caf\u00e9}", ISO_8859_1), ISO_8859_1));
    }

    @Test
    void brokenEscapesAreRefused() {
        // zz is not hex, the backslash at the very end has nothing after it, and the group that is
        // never closed ends mid-token.
        assertEquals("RTF hex escape must be followed by two hex characters",
            assertThrows(InvalidFormatException.class, () -> toXML(new RTF(), "{\\rtf1\\'zz}", ISO_8859_1)).getMessage());
        assertEquals("RTF backslash can't be last character in file",
            assertThrows(InvalidFormatException.class, () -> toXML(new RTF(), "{\\rtf1\\", ISO_8859_1)).getMessage());
        assertEquals("RTF file ended in the middle of a token",
            assertThrows(InvalidFormatException.class, () -> toXML(new RTF(), "{\\rtf1", ISO_8859_1)).getMessage());
    }
}
