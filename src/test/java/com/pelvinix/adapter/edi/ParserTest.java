/*
 * Drives Parser directly on ISO-8859-1 bytes. sniffed reads one segment and reports the dialect
 * name and the separators found from the opening bytes, ignoring the exception that follows once
 * parsing goes past that point. Cases cover EDIFACT with UNA, IATA from UNB alone, X12 from ISA,
 * HL7 from MSH, and refusal of XML input.
 */
package com.pelvinix.adapter.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvinix.adapter.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ParserTest {

    private static Parser parser(String in) {
        return new Parser(new ByteArrayInputStream(in.getBytes(StandardCharsets.ISO_8859_1)), "test");
    }

    // the dialect and separators it sniffed: element, component, decimal, release, segment
    private static String sniffed(String in) {
        Parser p = parser(in);
        try {
            p.readSegment();
        } catch (Exception e) {
            // past the sniff, EDIFACT, IATA and X12 need their dictionaries: out of reach here
        }
        return p.getName() + " " + p.getElementSeparator() + p.getComponentSeparator()
            + p.getDecimalNotation() + p.getReleaseCharacter() + p.getSegmentTerminator();
    }

    @Test
    void sniffsTheDialectFromTheFirstBytes() {
        // UNA ":*.! ~" gives component :, element *, decimal ., release ! and terminator ~,
        // reported as "*:.!~" in the order element, component, decimal, release, segment.
        assertEquals("EDIFACT *:.!~", sniffed("UNA:*.! ~UNB*UNOA:3*SENDER*RECEIVER*060101:1200*1~"));
        // With no UNA, IATA gets + : , ? and ', so its default decimal mark is a comma.
        assertEquals("IATA +:,?'", sniffed("UNB+IATA:1+SENDER+RECEIVER+060101:1200+1'"));
        // X12 takes * from the character after ISA, > from the last ISA element and ~ from the
        // byte after it. The release character is reported as \0.
        assertEquals("X12 *>,\0~", sniffed("ISA*00*          *00*          *ZZ*SENDER         "
            + "*ZZ*RECEIVER       *060101*1200*U*00401*000000001*0*T*>~GS*PO*SENDER*RECEIVER*20060101*1200*1*X*004010~"));
        // HL7 takes | from the character after MSH and ^ from the first encoding character, with \
        // as release and \r ending segments.
        assertEquals("HL7 |^,\\\r", sniffed("MSH|^~\\&|SENDAPP|SENDFAC\r"));
        InvalidFormatException e = assertThrows(InvalidFormatException.class,
            () -> parser("<?xml version=\"1.0\"?><EDIFACT/>").readSegment());
        assertEquals("Unable to determine type of EDI file", e.getMessage());
    }

    @Test
    void hl7RepetitionAndSubcomponentComeFromMSH2() throws Exception {
        Parser p = parser("MSH|^~\\&|SENDAPP\r");
        p.readSegment();
        // In "^~\&" the repetition character is the second encoding character and the tertiary
        // separator the fourth.
        assertEquals("~&", "" + p.getRepetitionCharacter() + p.getTertiarySeparator());
    }
}
