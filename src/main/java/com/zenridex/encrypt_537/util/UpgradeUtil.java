package com.zenridex.encrypt_537.util;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

/** Helpers of the firmware upgrade. */
public class UpgradeUtil {
    /** The whole file, or null when it can't be read. */
    public static byte[] getBinData(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /** CRC-32 of the first len bytes, as the image header keeps it: a signed 4-byte value. */
    public static long calCRC(byte[] data, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, len);
        return (int) crc.getValue();
    }

    /** 0 after the pause, non-zero when interrupted. */
    public static int sleep(int ms) {
        try {
            Thread.sleep(ms);
            return 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
