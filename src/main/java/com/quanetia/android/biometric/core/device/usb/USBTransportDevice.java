/*
 * Finds attached sensors by the vendor and product ids in the parameter map and opens a connection
 * to the chosen one. init must run first to fetch the UsbManager. open then filters the attached
 * devices, checks permission, opens a connection and records it both by index and as the current
 * one. close shuts a connection but keeps its entry, and free drops the entry without closing it.
 * destroy closes every recorded connection and forgets the manager, so init is needed again before
 * another open.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reaches sensors through Android's USB host: the sensors are the attached devices whose vendor and
 * product ids are the parameter map's "VID" and "PID", taken by index. Permission is not asked for:
 * a sensor without it is refused.
 */
public class USBTransportDevice {
    public static final String PARAM_VID = "VID";
    public static final String PARAM_PID = "PID";

    private final Context context;
    private final Map<String, Object> params;
    /**
     * Connections by sensor index; an entry stays after close until free removes it.
     */
    private final Map<Integer, ZKUSBHOSTAPIService> open = new HashMap<>();
    private UsbManager usbManager;
    /**
     * The service opened last, handed out by getConnectionService; free of its index or destroy
     * sets it back to null.
     */
    private ZKUSBHOSTAPIService current;

    public USBTransportDevice(Context context, Map<String, Object> params) {
        this.context = context;
        this.params = params;
    }

    public void init() throws BiometricTransportException {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new BiometricTransportException("No USB host", BiometricTransportException.NOT_INITIALISED, 0);
        }
    }

    public void open(int index) throws BiometricTransportException {
        if (usbManager == null) {
            throw new BiometricTransportException("Transport not initialised", BiometricTransportException.NOT_INITIALISED, 0);
        }
        List<UsbDevice> sensors = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Both params must be Integer values: the casts unbox them, so a missing key throws
            // NullPointerException.
            if (device.getVendorId() == (Integer) params.get(PARAM_VID) && device.getProductId() == (Integer) params.get(PARAM_PID)) {
                sensors.add(device);
            }
        }
        // The internal code carries how many sensors matched, so asking for index 2 with one
        // sensor attached reports 1.
        if (index < 0 || index >= sensors.size()) {
            throw new BiometricTransportException("No sensor " + index, BiometricTransportException.NO_DEVICE, sensors.size());
        }
        UsbDevice device = sensors.get(index);
        if (!usbManager.hasPermission(device)) {
            throw new BiometricTransportException("No permission for " + device.getDeviceName(), BiometricTransportException.NO_PERMISSION, 0);
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new BiometricTransportException("Open " + device.getDeviceName() + " failed", BiometricTransportException.OPEN_FAILED, 0);
        }
        current = new ZKUSBHOSTAPIService(connection);
        open.put(index, current);
    }

    /** The connection opened last. */
    public Object getConnectionService() {
        return current;
    }

    public void close(int index) throws BiometricTransportException {
        ZKUSBHOSTAPIService service = open.get(index);
        if (service != null) {
            service.close();
        }
    }

    public void free(int index) throws BiometricTransportException {
        ZKUSBHOSTAPIService service = open.remove(index);
        if (service == current) {
            current = null;
        }
    }

    public void destroy() {
        // Closing a service that close already shut does nothing, so entries left in the map by
        // close pass through here harmlessly.
        for (ZKUSBHOSTAPIService service : open.values()) {
            service.close();
        }
        open.clear();
        current = null;
        usbManager = null;
    }
}
