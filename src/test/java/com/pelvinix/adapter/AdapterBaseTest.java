package com.pelvinix.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvinix.adapter.simple.JavaProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The adapters' command line harness: toXML, parse, fromXML and toXML again for each sample. */
class AdapterBaseTest {

    @Test
    void testRunsEachSampleToXMLAndBack(@TempDir Path dir) throws Exception {
        Path props = Files.createDirectories(dir.resolve("JavaProps"));
        Files.write(props.resolve("shop.properties"), "# stock\nname=Caf\\u00e9\nbeans=42\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(props.resolve("broken.properties"), "a=1\n".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(props.resolve("broken.properties.testing"), "@broken=yes\n".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream log = new ByteArrayOutputStream();

        int errors = new JavaProperties().test(new PrintStream(log, true), dir + "/", false);

        String out = log.toString();
        assertEquals(1, errors, out);   // the @broken sample converts, so its expected failure is reported
        assertTrue(out.contains("EXPECTED FAILURE DID NOT OCCUR"), out);
        String xml = Files.readString(dir.resolve("Debug/shop.xml"));
        assertTrue(xml.contains("<property name=\"name\">Caf\u00e9</property>"), xml);
        assertTrue(xml.contains("<!-- stock-->"), xml);
        String back = Files.readString(dir.resolve("Debug/shop.properties"), StandardCharsets.ISO_8859_1);
        assertTrue(back.contains("name=Caf\\u00e9") && back.contains("beans=42"), back);
        assertEquals(xml, Files.readString(dir.resolve("Debug/shop.copy.xml")));
    }
}
