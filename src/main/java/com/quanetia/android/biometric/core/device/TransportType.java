package com.quanetia.android.biometric.core.device;

/** How the host reaches a biometric device. */
public enum TransportType {
    USB
}
