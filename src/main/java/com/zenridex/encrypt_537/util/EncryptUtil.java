package com.zenridex.encrypt_537.util;

public class EncryptUtil {
    /** The value as 4 little-endian bytes. */
    public static byte[] intToByte(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** a, b and c joined in order; a null one is passed over. */
    public static byte[] merge(byte[] a, byte[] b, byte[] c) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : new byte[][]{a, b, c}) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }
}
