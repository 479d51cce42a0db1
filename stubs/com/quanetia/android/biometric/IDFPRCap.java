/*
 * Stand-in for the fingerprint sensor's native capture library. No sensor is here: a handle is given
 * for an open USB connection, parameters are kept per handle, and capture draws a synthetic
 * fingerprint-like image (curved ridges) of the set width and height, different on each capture.
 */
package com.quanetia.android.biometric;

import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IDFPRCap {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, int[]> devices = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    /** A non-zero handle for an open connection, 0 otherwise. Parameters start at 256 x 360. */
    public static long openDevice(ZKUSBHOSTAPIService service) {
        if (service == null || !service.isOpen()) return 0;
        long handle = nextHandle.getAndIncrement();
        devices.put(handle, new int[]{0, 256, 360});
        return handle;
    }

    public static int closeDevice(long handle) {
        return devices.remove(handle) != null ? 0 : -1;
    }

    public static int setParameter(long handle, int code, byte[] value, int len) {
        int[] params = devices.get(handle);
        if (params == null || code < 1 || code > 2 || len < 4) return -1;
        params[code] = (value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24;
        return 0;
    }

    public static int getParameter(long handle, int code, byte[] value, int[] len) {
        int[] params = devices.get(handle);
        if (params == null || code < 1 || code > 2 || len[0] < 4) return -1;
        for (int i = 0; i < 4; i++) value[i] = (byte) (params[code] >> (8 * i));
        len[0] = 4;
        return 0;
    }

    /** Fills the buffer with an image of the set size and returns its length, or -1. */
    public static int capture(long handle, byte[] image, int len) {
        int[] params = devices.get(handle);
        if (params == null) return -1;
        int w = params[1], h = params[2];
        if (len < w * h) return -1;
        double cx = w * (0.4 + 0.2 * random.nextDouble()), cy = h * (0.4 + 0.2 * random.nextDouble());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = Math.hypot(x - cx, (y - cy) * 0.8);
                double v = 128 + 100 * Math.sin(r / 3.0 + Math.atan2(y - cy, x - cx)) + random.nextGaussian() * 8;
                image[y * w + x] = (byte) Math.max(0, Math.min(255, v));
            }
        }
        return w * h;
    }

    /** 0 while the sensor is open. */
    public static int checkSensor(long handle, int connectLost) {
        return devices.containsKey(handle) ? 0 : -1;
    }
}
