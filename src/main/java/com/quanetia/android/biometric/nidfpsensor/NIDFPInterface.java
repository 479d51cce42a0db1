package com.quanetia.android.biometric.nidfpsensor;

import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;

/** A fingerprint sensor reached by its index among the attached sensors. */
public interface NIDFPInterface {
    void open(int deviceIndex) throws NIDFPException;

    void close(int deviceIndex) throws NIDFPException;

    void destroy();
}
