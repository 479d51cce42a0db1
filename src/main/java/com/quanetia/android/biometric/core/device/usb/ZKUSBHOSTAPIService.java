package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** An open USB host connection to a sensor. */
public class ZKUSBHOSTAPIService {
    private final UsbDevice device;
    private UsbDeviceConnection connection;

    ZKUSBHOSTAPIService(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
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
