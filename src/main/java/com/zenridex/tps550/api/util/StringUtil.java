package com.zenridex.tps550.api.util;

public class StringUtil {
    /** Terminal families whose card slots the SDK routes through the built-in reader. */
    public enum DeviceModelEnum {
        TPS900, TPS320, TPS390P, TPS390L, TPS900MB, TPS450CIC, TPS360IC
    }

    /** Upper-case hex of the bytes, two digits each; "" for null. */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
