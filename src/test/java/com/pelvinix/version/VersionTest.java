/*
 * Captures standard output while Version.main runs and compares the trimmed text with the expected
 * banner.
 */
package com.pelvinix.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsTheBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Stylus Studio 2007 XML Deployment Components build 735f", bytes.toString().trim());
    }
}
