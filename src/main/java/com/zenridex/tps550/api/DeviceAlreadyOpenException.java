package com.zenridex.tps550.api;

/** Thrown when a serial port is opened while it is still open. */
public class DeviceAlreadyOpenException extends Exception {
    public DeviceAlreadyOpenException(String path) {
        super(path + " is already open");
    }
}
