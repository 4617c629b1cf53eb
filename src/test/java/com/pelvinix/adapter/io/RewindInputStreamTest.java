/*
 * Checks RewindInputStream.available after the mark is disabled.
 */
package com.pelvinix.adapter.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class RewindInputStreamTest {

    @Test
    void availableCountsWhatIsLeftWithTheMarkDisabled() throws Exception {
        RewindInputStream ris = new RewindInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        ris.disableMark();
        ris.read();
        ris.read();

        // Three bytes in and two read leaves 1 available.
        assertEquals(1, ris.available());
    }
}
