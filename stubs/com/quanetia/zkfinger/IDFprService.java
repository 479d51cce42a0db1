/*
 * Stand-in for the fingerprint algorithm library of sensors with encrypted firmware: the same scores
 * as FingerprintService, with its own callback.
 */
package com.quanetia.zkfinger;

public class IDFprService {
    public interface CBInterface {
        int CheckSensor(int connectLost);
    }

    private static CBInterface callBack;

    public static void SetCallBack(CBInterface cb) {
        callBack = cb;
    }

    public static void ResetCallBack(CBInterface cb) {
        if (callBack == cb) callBack = null;
    }

    public static int FP_GetQualityScore(byte[] image, byte[] noisePercent) {
        return FingerprintService.FP_GetQualityScore(image, noisePercent);
    }

    public static int FP_ImageMatch(byte[] image, byte[] feature, float[] score) {
        return FingerprintService.FP_ImageMatch(image, feature, score);
    }
}
