/*
 * Checks how SmartResult writes adapter output to different Result targets and picks an encoding.
 * The targets are a bare StringWriter, an OutputResult with a set encoding, a StreamResult on a
 * file used for both toXML and fromXML, a file URL, and a writer with a system id. The toXML
 * helper converts the INI line "k=Zoë" with no BOM and LF line ends. serialize drives XMLWriter
 * directly to see how characters that the target charset cannot hold are written.
 */
package com.pelvinix.adapter.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvinix.adapter.simple.CommaSepValue;
import com.pelvinix.adapter.simple.WindowsIni;
import com.pelvinix.converter.OutputResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartResultTest {

    private static void toXML(Result result) throws Exception {
        WindowsIni ini = new WindowsIni();
        ini.setBOM(false);
        ini.setAdapterParam("newline", "lf");
        // The input is ISO-8859-1 encoded, so ë is a single byte.
        ini.setSource(new ByteArrayInputStream("k=Zoë\n".getBytes(StandardCharsets.ISO_8859_1)));
        ini.setResult(result);
        ini.toXML();
    }

    @Test
    void toXmlWritesIntoABareWriter() throws Exception {
        StringWriter out = new StringWriter();

        toXML(new StreamResult(out));

        // A bare writer receives characters, so the declaration says UTF-8 and ë is written as is.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ini>\n\t<key name=\"k\">Zoë</key>\n</ini>",
            out.toString());
    }

    @Test
    void toXmlKeepsTheEncodingOfAnOutputResult() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputResult result = new OutputResult(out);
        result.setEncoding("ISO-8859-1");

        toXML(result);

        // The encoding set on the OutputResult is declared, and ë, which ISO-8859-1 can hold,
        // stays literal.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<ini>\n\t<key name=\"k\">Zoë</key>\n</ini>",
            out.toString("ISO-8859-1"));
    }

    @Test
    void aStreamResultOfAFileIsWrittenBothWays(@TempDir Path dir) throws Exception {
        File xml = dir.resolve("out.xml").toFile(), back = dir.resolve("back 1.csv").toFile();
        CommaSepValue csv = new CommaSepValue();
        csv.setAdapterParam("newline", "lf");
        csv.setSource(new ByteArrayInputStream("a,b\n".getBytes(StandardCharsets.ISO_8859_1)));
        csv.setResult(new StreamResult(xml));
        csv.toXML();
        // The same adapter then reads the XML file it just wrote and writes CSV to a second file.
        csv.setSource(xml);
        csv.setResult(new StreamResult(back));
        csv.fromXML();

        assertTrue(Files.readString(xml.toPath()).contains("<table>\n\t<row>"));
        assertEquals("a,b\n", Files.readString(back.toPath()));
    }

    @Test
    void aFileUrlAndAWriterBesideASystemIdAreWrittenAsGiven(@TempDir Path dir) throws Exception {
        // Try-with-resources closes the stream, so the byte is in the file before it is read.
        try (OutputStream os = new SmartResult(dir.resolve("u.xml").toUri().toURL()).getOutputStream()) {
            os.write('u');
        }
        assertEquals("u", Files.readString(dir.resolve("u.xml")));

        StringWriter w = new StringWriter();
        StreamResult sr = new StreamResult(w);
        sr.setSystemId(dir.resolve("x.xml").toUri().toString());
        // When a StreamResult has both a writer and a system id, the writer is used and no file is
        // created.
        assertSame(w, new SmartResult(sr).getOutputResult().getWriter());
        assertFalse(Files.exists(dir.resolve("x.xml")));
    }

    private static String serialize(String charset, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputResult result = new OutputResult(out);
        result.setEncoding(charset);
        XMLWriter xw = new SmartResult(result).getXMLWriter();
        xw.startElement("t");
        xw.characters(text);
        xw.leave(0);
        xw.flush();
        // The regex drops everything up to <t> and from </t> onward, leaving only the element
        // text.
        return out.toString(charset).replaceAll("(?s).*<t>|</t>.*", "");
    }

    @Test
    void charactersOutsideTheCharsetAreReferenced() throws Exception {
        // é fits neither ISO-8859-5 nor windows-1251, so it becomes a four-digit uppercase hex
        // reference. In US-ASCII the surrogate pair becomes one reference to its code point,
        // 1F600.
        assertEquals("&#x00E9;", serialize("ISO-8859-5", "\u00e9"));
        assertEquals("&#x00E9;", serialize("windows-1251", "\u00e9"));
        assertEquals("\u00e9", serialize("ISO-8859-1", "\u00e9"));
        assertEquals("&#x1F600;", serialize("US-ASCII", "\ud83d\ude00"));
    }

    @Test
    void aBareWriterTakesTheEncodingAnAdapterAsksFor() throws Exception {
        StringWriter out = new StringWriter();
        XMLWriter xw = new SmartResult(out).getXMLWriter();
        // On a bare writer, the encoding asked for by the adapter is the one declared.
        xw.encoding("ISO-8859-1");
        xw.startElement("t");
        xw.leave(0);
        xw.flush();

        assertTrue(out.toString().startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"), out.toString());
    }
}
