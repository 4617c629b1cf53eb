package com.pelvinix.adapter.simple;

import static com.pelvinix.adapter.AdapterTrips.fromXML;
import static com.pelvinix.adapter.AdapterTrips.toXML;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Base-64 adapter: a file's bytes as base-64 text, and the bytes again from that text. */
class BaseSixtyFourTest {

    @Test
    void bytesToBase64AndBack(@TempDir Path dir) throws Exception {
        // NUL, '<', '&' and bytes above 7F cannot go into XML text as they are, and base-64
        // carries them.
        Path file = Files.write(dir.resolve("x.b64"), new byte[] {0, '<', '&', (byte) 0xE9, (byte) 0xFF});
        BaseSixtyFour a = new BaseSixtyFour();
        // len=yes adds the length attribute: 5 bytes, encoded as 8 characters with one '=' of
        // padding.
        a.setAdapterParam("len", "yes");

        String xml;
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            xml = toXML(a, in);
        }

        assertEquals("<file length=\"5\">ADwm6f8=</file>", xml);
        // line breaks and blanks inside the text are skipped
        assertEquals("\0<&\u00e9\u00ff", fromXML(a, "<file>\n  ADwm\n  6f8=\n</file>", ISO_8859_1));
    }
}
