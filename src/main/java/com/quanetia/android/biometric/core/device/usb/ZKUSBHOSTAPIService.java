/*
 * Holds one open USB connection; close releases it once and sets it to null, so isOpen turns false
 * and later closes do nothing.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDeviceConnection;

/** An open USB host connection to a sensor. */
public class ZKUSBHOSTAPIService {
    private UsbDeviceConnection connection;

    ZKUSBHOSTAPIService(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public boolean isOpen() {
        return connection != null;
    }

    void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
