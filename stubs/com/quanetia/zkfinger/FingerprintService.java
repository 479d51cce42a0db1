/*
 * Stand-in for the fingerprint algorithm library. The quality score comes from the image's contrast
 * (the spread of its grey levels), with the share of noisy pixels written back; the match score is
 * the similarity of the image, sampled evenly at the feature's length, to the feature's bytes.
 */
package com.quanetia.zkfinger;

public class FingerprintService {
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

    /** 0 to 100 from the grey levels' spread; noisePercent[0] gets the share of isolated pixels. */
    public static int FP_GetQualityScore(byte[] image, byte[] noisePercent) {
        if (image == null || image.length < 3) return 0;
        double sum = 0, sq = 0;
        int noisy = 0;
        for (int i = 0; i < image.length; i++) {
            int v = image[i] & 0xFF;
            sum += v;
            sq += (double) v * v;
            if (i > 0 && i < image.length - 1) {
                int neighbours = ((image[i - 1] & 0xFF) + (image[i + 1] & 0xFF)) / 2;
                if (Math.abs(v - neighbours) > 64) noisy++;
            }
        }
        double mean = sum / image.length;
        double deviation = Math.sqrt(Math.max(0, sq / image.length - mean * mean));
        if (noisePercent != null && noisePercent.length > 0) noisePercent[0] = (byte) (noisy * 100 / image.length);
        return (int) Math.min(100, deviation * 100 / 64);
    }

    /** 0 and the similarity (0 to 100) in score[0]; -1 for an empty image or feature. */
    public static int FP_ImageMatch(byte[] image, byte[] feature, float[] score) {
        if (image == null || feature == null || image.length == 0 || feature.length == 0) return -1;
        long diff = 0;
        for (int i = 0; i < feature.length; i++) {
            int sample = image[(int) ((long) i * image.length / feature.length)] & 0xFF;
            diff += Math.abs(sample - (feature[i] & 0xFF));
        }
        score[0] = 100f - diff * 100f / (255f * feature.length);
        return 0;
    }
}
