/*
 * Tests ConverterImpl with the sources and results it accepts: StreamSource, WriterSource and
 * OutputStreamSource in, and StreamResult, InputStreamResult and ReaderResult out. Each converter
 * gets its configuration from config with a NO_THREADS or TRY_THREAD policy. Conversions that may
 * finish later are polled through waitFor. Adapters are named by a string with optional parameters
 * after a colon, or by a converter description read from a source, and failures surface as
 * ConverterException.
 */
package com.pelvinix.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * The converters are made as ConverterFactory makes them, behind its licence check.
 */
class ConverterImplTest {

    /**
     * The CSV adapter with first=yes, so the first line supplies element names such as name and
     * qty, which the checks below look for.
     */
    private static final String CSV = "CSV:first=yes";

    private static Configuration config(int threadPolicy) {
        // The thread policy is set on what getCopy returns, not on the configuration object that
        // getConfiguration returned.
        Configuration cfg = ConverterFactory.newInstance().getConfiguration().getCopy();
        cfg.setThreadPolicy(threadPolicy);
        return cfg;
    }

    private static StreamSource text(String s) {
        // Every text source holds the string's UTF-8 bytes.
        return new StreamSource(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static void waitFor(Conversion c) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, before the assertion below
        // fails.
        for (int i = 0; i < 500 && !c.isFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(c.isFinished());
    }

    /** The text written into a WriterSource, converted to XML by the adapter. */
    private static String writtenToXml(String adapter, String text) throws Exception {
        // convert gets the WriterSource before anything is written to its writer. The text is then
        // written and the writer closed, so the input is complete when waitFor polls.
        ConverterImpl conv = new ConverterImpl(Converter.TO_XML, adapter, config(Configuration.NO_THREADS));
        WriterSource source = new WriterSource();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Conversion c = conv.convert(source, new StreamResult(bytes));
        source.getWriter().write(text);
        source.getWriter().close();
        waitFor(c);
        // The result bytes are decoded as UTF-8, so the checks compare characters.
        return bytes.toString("UTF-8");
    }

    @Test
    void toXmlIntoStreamResultAndInputStreamResult() throws Exception {
        ConverterImpl conv = new ConverterImpl(Converter.TO_XML, CSV, config(Configuration.NO_THREADS));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With NO_THREADS and a StreamResult, the conversion must already be finished when convert
        // returns.
        assertTrue(conv.convert(text("name,qty\nWidget,3\n"), new StreamResult(bytes)).isFinished());
        assertTrue(bytes.toString("UTF-8").contains("<qty>3</qty>"), bytes.toString("UTF-8"));

        for (int policy : new int[] {Configuration.NO_THREADS, Configuration.TRY_THREAD}) {
            conv = new ConverterImpl(Converter.TO_XML, CSV, config(policy));
            InputStreamResult result = new InputStreamResult();
            Conversion c = conv.convert(text("name,qty\nGadget,5\n"), result);
            // The whole stream is read before waitFor, so under TRY_THREAD the XML is consumed
            // while the conversion may still be running.
            String xml = new String(result.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The closing table tag shows that the stream held the whole document, not a prefix.
            assertTrue(xml.contains("<name>Gadget</name>") && xml.trim().endsWith("</table>"), xml);
            waitFor(c);
        }
    }

    @Test
    void fromXmlThroughOutputStreamSource() throws Exception {
        for (int policy : new int[] {Configuration.NO_THREADS, Configuration.TRY_THREAD}) {
            ConverterImpl conv = new ConverterImpl(Converter.FROM_XML, CSV, config(policy));
            OutputStreamSource source = new OutputStreamSource();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // convert comes first; the XML is written afterwards and the stream closed to end it,
            // and only then does waitFor check.
            Conversion c = conv.convert(source, new StreamResult(bytes));
            OutputStream os = source.getOutputStream();
            os.write("<table><row><name>Widget</name><qty>3</qty></row></table>".getBytes(StandardCharsets.UTF_8));
            os.close();
            waitFor(c);
            String eol = System.lineSeparator();
            // No newline parameter is set, so each row ends with the platform line separator.
            assertEquals("name,qty" + eol + "Widget,3" + eol, bytes.toString("UTF-8"));
        }
    }

    @Test
    void writerSourceAndReaderResultCarryTheCharacters() throws Exception {
        // Letters outside ASCII, written as characters into the WriterSource, must reach the XML
        // unchanged.
        String xml = writtenToXml("WinIni", "[caf\u00e9]\nnom=cr\u00e8me\n");
        assertTrue(xml.contains("<section name=\"caf\u00e9\">") && xml.contains(">cr\u00e8me</key>"), xml);

        ConverterImpl conv = new ConverterImpl(Converter.FROM_XML, "WinIni", config(Configuration.NO_THREADS));
        ReaderResult result = new ReaderResult();
        waitFor(conv.convert(text(xml), result));
        // The lines are rejoined with \n, so the check does not depend on the line ending the
        // adapter writes.
        String ini = new BufferedReader(result.getReader()).lines().collect(Collectors.joining("\n"));
        assertTrue(ini.startsWith("[caf\u00e9]") && ini.contains("nom=cr\u00e8me"), ini);
    }

    @Test
    void javaPropsReadsAWriterSourcesCharacters() throws Exception {
        String xml = writtenToXml("JavaProps", "nom=cr\u00e8me\n");
        // è written as a character must appear as itself in the property element.
        assertTrue(xml.contains("<property name=\"nom\">cr\u00e8me</property>"), xml);
    }

    @Test
    void convDocumentConvertsFlatFileTwice() throws Exception {
        // A converter description instead of an adapter name. It reads a comma-separated, LF-ended
        // region whose rows become item elements, each holding a string name and a number qty,
        // under the root orders.
        String conv = "<converter><input encoding=\"us-ascii\">in.csv</input><rootName>orders</rootName>"
            + "<region type=\"lines\"><sep>','</sep><eol>LF</eol>"
            + "<row><rowName>item</rowName><field type=\"string\"><name>name</name></field>"
            + "<field type=\"number\"><name>qty</name></field></row></region></converter>";
        ConverterImpl converter = new ConverterImpl(Converter.TO_XML, text(conv), config(Configuration.NO_THREADS));
        // One ConverterImpl serves both inputs, so it must keep what it took from the description
        // across conversions.
        for (String name : new String[] {"Widget", "Gadget"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            converter.convert(text(name + ",3\n"), new StreamResult(bytes));
            assertTrue(bytes.toString("UTF-8").contains("<item><name>" + name + "</name><qty>3</qty></item>"),
                bytes.toString("UTF-8"));
        }
    }

    @Test
    void errorsAreConverterExceptions() throws Exception {
        Configuration cfg = config(Configuration.NO_THREADS);
        ConverterException e = assertThrows(ConverterException.class,
            () -> new ConverterImpl(Converter.TO_XML, "Nonesuch:first=yes", cfg));
        assertTrue(e.getMessage().contains("Nonesuch"), e.getMessage());
        // FROM_XML is refused for WinWrite with this exact message.
        e = assertThrows(ConverterException.class, () -> new ConverterImpl(Converter.FROM_XML, "WinWrite", cfg));
        assertEquals("WinWrite is a read-only adapter", e.getMessage());

        List<TransformerException> reported = new ArrayList<>();
        // warning is ignored, while error and fatalError are both collected, so the count below
        // includes either kind.
        ErrorListener listener = new ErrorListener() {
            public void warning(TransformerException te) { }
            public void error(TransformerException te) { reported.add(te); }
            public void fatalError(TransformerException te) { reported.add(te); }
        };
        ConverterImpl conv = new ConverterImpl(Converter.FROM_XML, CSV, cfg);
        // The row end tag is missing, so the XML is not well-formed.
        e = assertThrows(ConverterException.class,
            () -> conv.convert(text("<table><row>a</table>"), new StreamResult(new ByteArrayOutputStream()), listener));
        // The parse error must be both the cause of the ConverterException and the exception
        // inside the single report the listener received.
        assertInstanceOf(SAXParseException.class, e.getCause());
        assertEquals(1, reported.size());
        assertEquals(e.getCause(), reported.get(0).getException());
    }
}
