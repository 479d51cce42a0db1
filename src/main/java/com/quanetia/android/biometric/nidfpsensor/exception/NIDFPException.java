/*
 * Fingerprint sensor failures, built only through the static factories since the constructor is
 * private. Each factory appends its code to the message, so openNIDFPSensorFailed(-3) reads "Open
 * fingerprint sensor failed (-3)" and getErrorCode returns -3.
 */
package com.quanetia.android.biometric.nidfpsensor.exception;

public class NIDFPException extends Exception {
    private final int errorCode;

    private NIDFPException(String message, int errorCode) {
        super(message + " (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static NIDFPException openNIDFPSensorFailed(int errorCode) {
        return new NIDFPException("Open fingerprint sensor failed", errorCode);
    }

    public static NIDFPException closeNIDFPSensorFailed(int errorCode) {
        return new NIDFPException("Close fingerprint sensor failed", errorCode);
    }

    public static NIDFPException CaptureFail(int errorCode) {
        return new NIDFPException("Capture failed", errorCode);
    }
}
