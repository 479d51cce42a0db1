package com.zenridex.encrypt_537.util;

import android.util.Log;

import com.zenridex.tps550.api.serial.Serial;
import com.zenridex.tps550.api.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The serial link to the encryption chip. A frame is the tag, a 4-byte little-endian length and 8
 * class bytes, then as many bytes as the length says; an answer is read until it is whole.
 */
public class SerialUtil {
    private static final String TAG = "SerialUtil";
    /** The chip's port, relative to the working folder, and its speed. */
    private static final String PORT = "dev/ttyS3";
    private static final int BAUDRATE = 115200;
    private static final int TIMEOUT_MS = 1000;

    private Serial serial;

    public void open() {
        try {
            serial = new Serial(PORT, BAUDRATE, 0);
        } catch (Exception e) {
            Log.e(TAG, "open " + PORT + " failed: " + e);
        }
    }

    public void close() {
        if (serial != null) {
            serial.close();
            serial = null;
        }
    }

    public byte[] sendCommandAndReceive(byte[] cmd) {
        return sendCommandAndReceive(cmd, TIMEOUT_MS);
    }

    /** Writes one frame and returns the chip's whole answer, or null when none comes in time. */
    public byte[] sendCommandAndReceive(byte[] cmd, int timeoutMs) {
        if (serial == null) {
            return null;
        }
        try {
            InputStream in = serial.getInputStream();
            byte[] buf = new byte[2048];
            while (in.available() > 0) {
                in.read(buf); // a late answer to an earlier frame
            }
            serial.getOutputStream().write(cmd);
            serial.getOutputStream().flush();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                int n = in.available() > 0 ? in.read(buf) : 0;
                if (n <= 0) {
                    Thread.sleep(2);
                    continue;
                }
                answer.write(buf, 0, n);
                byte[] a = answer.toByteArray();
                if (a.length >= 8) {
                    int len = (a[4] & 0xFF) | (a[5] & 0xFF) << 8 | (a[6] & 0xFF) << 16 | (a[7] & 0xFF) << 24;
                    if (a.length >= 16 + len) {
                        return Arrays.copyOf(a, 16 + len);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "send failed: " + e);
        }
        return null;
    }

    /** Upper-case hex; "" for null. */
    public static String toHexString(byte[] data) {
        return StringUtil.toHexString(data);
    }
}
