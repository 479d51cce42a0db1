package com.zenridex.tps550.api.hardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HardReaderTest {
    /** The scanner stand-in: whatever is written to the port file. */
    private final File port = new File("dev/ttyHS1");
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));

    @Before
    public void emptyPort() throws Exception {
        port.getParentFile().mkdirs();
        new FileOutputStream(port).close();
    }

    @After
    public void removePort() {
        port.delete();
    }

    private void scan(byte[] data, int messagesWanted) throws Exception {
        try (FileOutputStream out = new FileOutputStream(port, true)) {
            out.write(data);
        }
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
        second.open();
        assertFalse(second.isOpen());

        scan("ABCDEFGHIJ".getBytes(), 1);
        assertEquals(Integer.valueOf(1), messages.get(0));
        byte[] four = new byte[4];
        assertEquals(4, reader.get(four));
        assertArrayEquals("ABCD".getBytes(), four);
        byte[] rest = new byte[16];
        assertEquals(6, reader.get(rest));
        assertEquals("EFGHIJ", new String(rest, 0, 6));
        assertEquals(0, reader.get(rest));

        reader.close();
        assertFalse(reader.isOpen());
        int seen = messages.size();
        scan("KL".getBytes(), seen + 1);
        assertEquals(seen, messages.size());
        second.open();
        assertTrue(second.isOpen());
        second.close();
    }

    @Test
    public void bufferKeepsAtMost4096BytesUntilDrained() throws Exception {
        HardReader reader = new HardReader(handler);
        reader.open();
        scan(new byte[5000], 5);
        assertEquals(4096, reader.get(new byte[8192]));
        reader.close();
    }
}
