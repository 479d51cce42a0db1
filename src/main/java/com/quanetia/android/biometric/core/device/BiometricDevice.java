/*
 * Base of a biometric device: the constructor keeps the application context and builds a
 * USBTransportDevice over the parameter map, which subclasses reach through the protected
 * transportDevice field.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;

import java.util.Map;

/** A biometric device and the transport that reaches it. */
public abstract class BiometricDevice {
    protected final Context applicationContext;
    protected final USBTransportDevice transportDevice;

    protected BiometricDevice(Context applicationContext, TransportType transportType, Map<String, Object> deviceParamMap) {
        this.applicationContext = applicationContext;
        this.transportDevice = new USBTransportDevice(applicationContext, deviceParamMap);
    }
}
