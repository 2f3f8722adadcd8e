/*
 * Fills a CommandBuffer until a write is refused, reads every frame back in order, then checks
 * that the emptied buffer returns null and accepts writes again.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CommandBufferTest {

    /** Frames come out in order, as copies of the caller's array, until the buffer is full. */
    @Test
    public void framesAreCopiedInOrderUntilFull() {
        CommandBuffer cb = new CommandBuffer();
        byte[] frame = { 'c', 0 };
        int written = 0;
        while (true) {
            // The one array is reused, so each frame read back matching its own index shows the
            // buffer kept a copy.
            frame[1] = (byte) written;
            // A false return means full; written counts the frames that fitted.
            if (!cb.writeCommand(ByteBuffer.wrap(frame))) break;
            written++;
        }
        assertTrue(written > 1);
        for (int i = 0; i < written; i++)
            assertArrayEquals(new byte[] { 'c', (byte) i }, cb.readCommand());
        assertNull(cb.readCommand());
        assertTrue(cb.writeCommand(ByteBuffer.wrap(frame)));
    }
}
