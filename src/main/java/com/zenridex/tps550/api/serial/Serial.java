package com.zenridex.tps550.api.serial;

import com.zenridex.tps550.api.DeviceAlreadyOpenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A serial port: the device file at the path, opened for reading and writing. A path without a
 * leading slash is relative to the working folder. The line itself (speed, raw mode) is set up by
 * the device, so baudrate and flags are kept only for the caller.
 */
public class Serial {
    private static final Set<String> openPorts = new HashSet<>();

    private final String path;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public Serial(String path, int baudrate, int flags) throws SecurityException, IOException, DeviceAlreadyOpenException {
        File device = new File(path);
        this.path = device.getCanonicalPath();
        synchronized (openPorts) {
            if (!openPorts.add(this.path)) {
                throw new DeviceAlreadyOpenException(path);
            }
        }
        try {
            inputStream = new FileInputStream(device);
            outputStream = new FileOutputStream(device, true);
        } catch (IOException e) {
            release();
            throw e;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException ignored) {
            // the port is released all the same
        }
        release();
    }

    private void release() {
        synchronized (openPorts) {
            openPorts.remove(path);
        }
    }

    /** a followed by b. */
    public static byte[] merge(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
