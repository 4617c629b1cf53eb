/*
 * Checks that FIFOBuffer.get indexes from the oldest byte not yet pulled.
 */
package com.pelvinix.adapter.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FIFOBufferTest {

    @Test
    void getCountsFromTheBytesNotYetPulled() {
        FIFOBuffer b = new FIFOBuffer();
        b.put((byte) 1);
        b.put((byte) 2);
        b.put((byte) 3);
        b.pull();

        // After 1 is pulled, index 0 is 2 and index 1 is 3, and index 2 is past the two bytes
        // left, so it throws.
        assertEquals(2, b.get(0));
        assertEquals(3, b.get(1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> b.get(2));
    }
}
