/*
 * Static shortcuts that write error and info messages to Android's log under the tag "Biometric".
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "Biometric";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
