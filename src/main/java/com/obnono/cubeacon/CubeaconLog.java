/*
 * Wraps android.util.Log under one tag. Verbose, debug and info messages are dropped unless
 * setEnabled(true) was called, while both error forms always log.
 */
package com.obnono.cubeacon;

import android.util.Log;

/**
 * The SDK's log, off until enableDebugLogging(true); errors are always logged.
 */
class CubeaconLog {
    private static final String TAG = "Cubeacon";
    /**
     * Static, so one switch covers the whole process.
     */
    private static boolean enabled = false;

    static void setEnabled(boolean enable) {
        enabled = enable;
    }

    static void verbose(String message) {
        if (enabled) Log.v(TAG, String.valueOf(message));
    }

    static void debug(String message) {
        if (enabled) Log.d(TAG, String.valueOf(message));
    }

    static void info(String message) {
        if (enabled) Log.i(TAG, String.valueOf(message));
    }

    static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
