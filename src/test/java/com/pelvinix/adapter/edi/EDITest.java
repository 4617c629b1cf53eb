/*
 * Exercises the EDI adapter in both directions: HL7 text into XML through hl7ToXML, XML into
 * EDIFACT, IATA and X12 text through fromXML, and X12 reading. HL7 elements are named
 * segment.field and segment.field.component; empty fields stay as empty elements while empty
 * components are dropped. The writing cases set separators through adapter parameters or an
 * edi_decimal processing instruction and check the UNA string written ahead of the data. The X12
 * case expects reading to stop with a licence message.
 */
package com.pelvinix.adapter.edi;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EDITest {

    /** HL7 to XML, unindented and without the dictionaries (HL7 has none). */
    private static String hl7ToXML(String in) throws Exception {
        EDI edi = new EDI();
        edi.setIndented(false);
        edi.setAdapterParam("val", "no");
        return toXML(edi, in, ISO_8859_1);
    }

    @Test
    void hl7ToXMLKeepsMSH() throws Exception {
        // Segments end in both \r and \n here, and both split segments. The encoding characters
        // count as MSH.1 and are split at ^, which leaves an empty first component and "~\&" as
        // the second. SENDAPP is therefore MSH.2, and the empty PID.3.2 and PID.3.3 components are
        // left out.
        String xml = hl7ToXML("MSH|^~\\&|SENDAPP|SENDFAC|||200601011200||ADT^A01|MSG1|P|2.5\r"
            + "EVN|A01|200601011200\nPID|1||12345^^^HOSP^MR||DOE^JOHN\r");
        assertEquals("<HL7>"
            + "<MSH><MSH.1><MSH.1.2>~\\&amp;</MSH.1.2></MSH.1><MSH.2>SENDAPP</MSH.2><MSH.3>SENDFAC</MSH.3>"
            + "<MSH.4/><MSH.5/><MSH.6>200601011200</MSH.6><MSH.7/><MSH.8><MSH.8.1>ADT</MSH.8.1><MSH.8.2>A01</MSH.8.2></MSH.8>"
            + "<MSH.9>MSG1</MSH.9><MSH.10>P</MSH.10><MSH.11>2.5</MSH.11></MSH>"
            + "<EVN><EVN.1>A01</EVN.1><EVN.2>200601011200</EVN.2></EVN>"
            + "<PID><PID.1>1</PID.1><PID.2/><PID.3><PID.3.1>12345</PID.3.1><PID.3.4>HOSP</PID.3.4><PID.3.5>MR</PID.3.5></PID.3>"
            + "<PID.4/><PID.5><PID.5.1>DOE</PID.5.1><PID.5.2>JOHN</PID.5.2></PID.5></PID></HL7>", xml);
    }

    @Test
    void hl7KeepsTheTextBetweenEscapeSequences() throws Exception {
        // The \T\ and \F\ escape sequences are expected verbatim in the element text, not turned
        // into separators.
        String xml = hl7ToXML("MSH|^~\\&|APP\rNTE|1||Fasting \\T\\ rested \\F\\ seated\r");
        assertTrue(xml.contains("<NTE.3>Fasting \\T\\ rested \\F\\ seated</NTE.3>"), xml);
    }

    @Test
    void hl7ReleasedSeparatorIsTheSeparatorAlone() throws Exception {
        // In "7\|\8" each backslash releases the character after it, so the expected text is "7|8"
        // with both backslashes gone.
        String xml = hl7ToXML("MSH|^~\\&|APP\rNTE|1||pH 7\\|\\8\r");
        assertTrue(xml.contains("<NTE.3>pH 7|8</NTE.3>"), xml);
    }

    @Test
    void hl7EscapeSequenceBeforeTheSegmentEndKeepsTheNextSegment() throws Exception {
        // The backslash that closes \T\ must not release the following \r; otherwise PID would be
        // read as part of the NTE segment.
        String xml = hl7ToXML("MSH|^~\\&|APP\rNTE|1||Fasting \\T\\\rPID|1\r");
        assertTrue(xml.endsWith("<NTE.3>Fasting \\T\\</NTE.3></NTE><PID><PID.1>1</PID.1></PID></HL7>"), xml);
    }

    @Test
    void xmlToEDIFACTWritesUNAAndItsSeparators() throws Exception {
        EDI edi = new EDI();
        // With eol "no" no line break follows a segment, and the edi_decimal instruction sets the
        // decimal mark. The expected UNA ":+.? '" lists component, element, decimal, release, a
        // space and the terminator. Text holding separators, as in BGM02 "PO+1:A", is written with
        // ? before each one, and absent positions give empty slots such as "::9" and "++".
        edi.setAdapterParam("eol", "no");
        String edifact = fromXML(edi, "<?edi_decimal .?><EDIFACT>"
            + "<UNB><UNB01><UNB0101>UNOA</UNB0101><UNB0102>3</UNB0102></UNB01><UNB02><UNB0201>SENDER</UNB0201></UNB02>"
            + "<UNB03><UNB0301>RECEIVER</UNB0301></UNB03><UNB04><UNB0401>060101</UNB0401><UNB0402>1200</UNB0402></UNB04>"
            + "<UNB05>1</UNB05></UNB><ORDERS>"
            + "<UNH><UNH01>1</UNH01><UNH02><UNH0201>ORDERS</UNH0201><UNH0202>D</UNH0202><UNH0203>96A</UNH0203>"
            + "<UNH0204>UN</UNH0204></UNH02></UNH>"
            + "<BGM><BGM01><BGM0101>220</BGM0101></BGM01><BGM02>PO+1:A</BGM02><BGM03>9</BGM03></BGM>"
            + "<DTM><DTM01><DTM0101>137</DTM0101><DTM0102>20060101</DTM0102><DTM0103>102</DTM0103></DTM01></DTM>"
            + "<NAD><NAD01>BY</NAD01><NAD02><NAD0201>5412345000013</NAD0201><NAD0203>9</NAD0203></NAD02></NAD>"
            + "<GROUP_2><LIN><LIN01>1</LIN01><LIN03><LIN0301>4000862141404</LIN0301><LIN0302>EN</LIN0302></LIN03></LIN>"
            + "<QTY><QTY01><QTY0101>21</QTY0101><QTY0102>2.5</QTY0102></QTY01></QTY></GROUP_2>"
            + "<UNS><UNS01>S</UNS01></UNS><UNT><UNT01>8</UNT01><UNT02>1</UNT02></UNT></ORDERS>"
            + "<UNZ><UNZ01>1</UNZ01><UNZ02>1</UNZ02></UNZ></EDIFACT>", ISO_8859_1);
        assertEquals("UNA:+.? 'UNB+UNOA:3+SENDER+RECEIVER+060101:1200+1'UNH+1+ORDERS:D:96A:UN'"
            + "BGM+220+PO?+1?:A+9'DTM+137:20060101:102'NAD+BY+5412345000013::9'LIN+1++4000862141404:EN'"
            + "QTY+21:2.5'UNS+S'UNT+8+1'UNZ+1+1'", edifact);
    }

    @Test
    void xmlToIATAWritesUNAAndItsSeparators() throws Exception {
        EDI edi = new EDI();
        // Element * and segment ~ replace the defaults, and newline "lf" puts a line break after
        // every terminator, including the one ending UNA. With no MSG0101 element, the expected
        // output starts the element with an empty component, giving "MSG*:22".
        edi.setAdapterParam("newline", "lf");
        edi.setAdapterParam("element", "*");
        edi.setAdapterParam("segment", "~");
        edi.setAdapterParam("decimal", ".");
        String iata = fromXML(edi, "<IATA>"
            + "<UNB><UNB01><UNB0101>IATA</UNB0101><UNB0102>1</UNB0102></UNB01><UNB02><UNB0201>SENDER</UNB0201></UNB02>"
            + "<UNB03><UNB0301>RECEIVER</UNB0301></UNB03><UNB04><UNB0401>060101</UNB0401><UNB0402>1200</UNB0402></UNB04>"
            + "<UNB05>1</UNB05></UNB><PNRGOV>"
            + "<UNH><UNH01>1</UNH01><UNH02><UNH0201>PNRGOV</UNH0201><UNH0202>11</UNH0202><UNH0203>1</UNH0203>"
            + "<UNH0204>IA</UNH0204></UNH02></UNH>"
            + "<MSG><MSG01><MSG0102>22</MSG0102></MSG01></MSG><UNT><UNT01>3</UNT01><UNT02>1</UNT02></UNT></PNRGOV>"
            + "<UNZ><UNZ01>1</UNZ01><UNZ02>1</UNZ02></UNZ></IATA>", ISO_8859_1);
        assertEquals("UNA:*.? ~\nUNB*IATA:1*SENDER*RECEIVER*060101:1200*1~\nUNH*1*PNRGOV:11:1:IA~\n"
            + "MSG*:22~\nUNT*3*1~\nUNZ*1*1~\n", iata);
    }

    @Test
    void xmlToX12TakesTheRepetitionSeparatorFromISA11() throws Exception {
        // %s is filled with the ISA11 value for each case.
        String isa = "<X12><ISA><ISA01>00</ISA01><ISA11>%s</ISA11></ISA></X12>";
        EDI edi = new EDI();
        edi.setAdapterParam("eol", "no");
        // The repeat parameter "~" and the ISA11 "^" both name a repetition separator, and the
        // expected exception says it has already been set.
        edi.setAdapterParam("repeat", "~");
        Exception e = assertThrows(Exception.class, () -> fromXML(edi, String.format(isa, "^"), ISO_8859_1));
        assertTrue(String.valueOf(e.getMessage()).contains("The repeat symbol has already been set"), e.toString());
        EDI old = new EDI(); // below version 00402 ISA11 is the letter U
        old.setAdapterParam("eol", "no");
        // With no repeat parameter and default separators, ISA11 "U" is written as plain data
        // followed by the ' terminator.
        assertTrue(fromXML(old, String.format(isa, "U"), ISO_8859_1).contains("+U'"));
    }

    @Test
    void x12ReadingStopsAtTheLicenceEachTime() {
        String x12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *060101*1200*U*00401*000000001*0*T*>~"
            + "GS*PO*SENDER*RECEIVER*20060101*1200*1*X*004010~GE*0*1~IEA*1*000000001~";
        // A fresh EDI on each of the two passes checks that the licence stop happens on every
        // read, not only the first.
        for (int i = 0; i < 2; i++) {
            EDI edi = new EDI();
            edi.setAdapterParam("val", "no");
            RuntimeException e = assertThrows(RuntimeException.class, () -> toXML(edi, x12, ISO_8859_1));
            assertTrue(e.getMessage().startsWith("A licence is needed"), e.getMessage());
        }
    }
}
