/*
 * Checks which input SmartSource hands to SAX when a StreamSource has both a reader and a system
 * id.
 */
package com.pelvinix.adapter.io;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartSourceTest {

    @Test
    void aReaderBesideASystemIdIsTheInput(@TempDir Path dir) throws Exception {
        Path other = Files.writeString(dir.resolve("other.xml"), "<a/>");
        Reader r = new StringReader("<b/>");

        org.xml.sax.InputSource is = new SmartSource(new StreamSource(r, other.toUri().toString())).getInputSource();

        // The reader is used and no byte stream is set, so other.xml, whose content differs, is
        // never read.
        assertNull(is.getByteStream());
        assertSame(r, is.getCharacterStream());
    }
}
