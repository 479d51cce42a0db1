package com.zenridex.tps550.api;

/** Raised when the terminal's device layer refuses an operation. */
public class ZenridexException extends Exception {
    public ZenridexException() {
        super();
    }

    public ZenridexException(String message) {
        super(message);
    }
}
