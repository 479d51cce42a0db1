package com.quanetia.android.biometric.core.exception;

/** A transport failure: the error code says which step, the internal one what the device said. */
public class BiometricTransportException extends Exception {
    public static final int NO_DEVICE = -1;
    public static final int NO_PERMISSION = -2;
    public static final int OPEN_FAILED = -3;
    public static final int NOT_INITIALISED = -4;

    private final int errorCode;
    private final int internalErrorCode;

    public BiometricTransportException(String message, int errorCode, int internalErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }
}
