package com.pelvinix.adapter.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Sylk's own self-test over the project's ./testing/SYLK samples, as Sylk.main runs it from the root. */
class SylkSelfTest {

    @Test
    void selfTestPassesOnTheSamples() {
        // mkdirs simply returns false when testing/Debug already exists, so repeated runs do not
        // fail here.
        new File("testing/Debug").mkdirs();
        ByteArrayOutputStream log = new ByteArrayOutputStream();

        // Everything the self-test prints lands in log, which is also the failure message of both
        // assertions.
        int exit = Sylk.test(new Sylk(), new PrintStream(log, true));

        assertEquals(0, exit, log.toString());
        assertTrue(log.toString().contains("<--SYLK tested ok"), log.toString());
    }
}
