package com.obnono.cubeacon;

import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the callbacks that start ranging or monitoring, and tells which of the two the device
 * supports.
 */
class RangingManager {

    interface Callback {
        void startRanging();

        void startMonitoring();
    }

    private static final RangingManager instance = new RangingManager();
    /**
     * LinkedHashSet keeps registration order and holds a callback registered twice only once.
     */
    private final Set<Callback> callbacks = new LinkedHashSet<>();

    static RangingManager getInstance() {
        return instance;
    }

    /**
     * BLE scanning, which ranging and monitoring both use, came with Android 5.0.
     */
    static boolean isRangingSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Tied to the same Android 5.0 check as ranging.
     */
    static boolean isMonitoringSupported() {
        return isRangingSupported();
    }

    synchronized void register(Callback callback) {
        // A null callback is ignored.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    synchronized void unregister(Callback callback) {
        // Removing a callback that is not registered does nothing.
        callbacks.remove(callback);
    }
}
