/*
 * Runs HardReader against a Scanner on "dev/ttyHS1", started before and stopped after each test. A
 * Handler on the main looper records each message's what. scan() feeds bytes to the scanner, then
 * idles the looper every 10 ms for up to 500 rounds (about 5 s) until the wanted message count is
 * reached. Tests check that only one reader holds the port at a time, that get returns buffered
 * bytes in order, that a closed reader posts nothing and that the buffer keeps at most 4096 bytes.
 */
package com.zenridex.tps550.api.hardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zenridex.tps550.api.ZenridexException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import scanner.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HardReaderTest {
    private Scanner scanner;
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));

    @Before
    public void startScanner() throws Exception {
        scanner = Scanner.start("dev/ttyHS1");
    }

    @After
    public void stopScanner() throws Exception {
        scanner.stop();
    }

    private void scan(byte[] data, int messagesWanted) throws Exception {
        scanner.scan(data);
        // The loop never fails on its own; when the count is not reached, the caller's assertions
        // decide.
        for (int i = 0; i < 500 && messages.size() < messagesWanted; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void scannedBytesReachHandlerAndComeOutInOrder() throws Exception {
        HardReader reader = new HardReader(handler);
        reader.open();
        assertTrue(reader.isOpen());
        HardReader second = new HardReader(handler);
        try {
            second.open();
            // While the first reader holds the port, the second open must throw ZenridexException.
            fail("opened a port that another reader holds");
        } catch (ZenridexException expected) { }
        assertFalse(second.isOpen());

        scan("ABCDEFGHIJ".getBytes(), 1);
        assertEquals(Integer.valueOf(1), messages.get(0));
        byte[] four = new byte[4];
        // Ten bytes are buffered: a 4-byte array takes "ABCD", a 16-byte array takes the remaining
        // 6, and the next get returns 0.
        assertEquals(4, reader.get(four));
        assertArrayEquals("ABCD".getBytes(), four);
        byte[] rest = new byte[16];
        assertEquals(6, reader.get(rest));
        assertEquals("EFGHIJ", new String(rest, 0, 6));
        assertEquals(0, reader.get(rest));

        reader.close();
        assertFalse(reader.isOpen());
        int seen = messages.size();
        // Waiting for one more message uses the whole timeout; the unchanged count shows the
        // closed reader posted nothing, and the later get of only "MN" shows "KL" was not kept.
        scan("KL".getBytes(), seen + 1);
        assertEquals(seen, messages.size());
        second.open();
        assertTrue(second.isOpen());
        scan("MN".getBytes(), seen + 1);
        assertEquals(2, second.get(rest));
        assertEquals("MN", new String(rest, 0, 2));
        second.close();
    }

    @Test
    public void bufferKeepsAtMost4096BytesUntilDrained() throws Exception {
        HardReader reader = new HardReader(handler);
        reader.open();
        // 5000 bytes are fed, but an 8192-byte array receives 4096, so bytes beyond that capacity
        // are not kept.
        scan(new byte[5000], 5);
        assertEquals(4096, reader.get(new byte[8192]));
        reader.close();
    }
}
