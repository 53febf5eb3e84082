/*
 * Runs one continuous BLE scan and turns it into periodic deliveries. The scan callback files each
 * parsed advertisement into heard, keyed by beacon key. A runnable on the main looper drains that
 * map once per period. It sorts the signals that match the ranging region for the proximity
 * listener, and it compares the known, watched beacons against inside to report enters and exits.
 * startRanging and startMonitoring set the regions and then start; stopScanning cancels the
 * runnable, stops the scan and forgets the state. heard is the only state touched by the scan
 * callback, and it is guarded by its own lock.
 */
package com.obnono.cubeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for beacons over BLE. After each scan period it hands the ranged beacons, nearest first,
 * to the proximity listener, and the known beacons that entered or left the watched regions to
 * the enter listener; both on the UI thread.
 */
class BeaconScanner {

    interface ProximityListener {
        void onProximity(RegionInfo region, List<BeaconSignal> beacons);
    }

    interface BeaconEnterListener {
        void onBeaconEnter(CBBeacon beacon);

        void onBeaconExit(CBBeacon beacon, long intervalMs);
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Main-looper handler, so the period runnable, and with it both listeners, runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProximityListener proximityListener;
    private BeaconEnterListener enterListener;
    /**
     * With these defaults the first delivery comes 1000 ms after start, and then one every 1000 +
     * 0 ms.
     */
    private long scanPeriod = 1000;
    private long betweenScanPeriod = 0;

    private RegionInfo rangingRegion;
    private List<RegionInfo> watchedRegions = new ArrayList<>();
    private boolean scanning = false;
    /** Signals heard in the current period, by beacon key. */
    private final Map<String, BeaconSignal> heard = new LinkedHashMap<>();
    /** Beacons inside a watched region, by key, with the time they entered. */
    private final Map<String, Long> inside = new HashMap<>();

    /**
     * Results that are not proximity beacon advertisements parse to null and are dropped. A second
     * result for the same key in one period replaces the first signal but keeps its place in the
     * map's order.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BeaconSignal signal = BeaconSignal.fromScanResult(result);
            if (signal != null) {
                synchronized (heard) {
                    heard.put(signal.key(), signal);
                }
            }
        }
    };

    /**
     * Delivers, then reschedules itself. The BLE scan is never paused, so the between-scan pause
     * only lengthens the gap, and signals heard during it go into the next delivery. With 1000 and
     * 4000 ms, deliveries come 1 s, 6 s and 11 s after start. Because scanning is checked after
     * deliver, a stopScanning called from a listener ends the cycle.
     */
    private final Runnable period = new Runnable() {
        @Override
        public void run() {
            deliver();
            if (scanning) {
                handler.postDelayed(this, scanPeriod + betweenScanPeriod);
            }
        }
    };

    BeaconScanner(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter stays null when the Bluetooth service is missing; the checks below and start
        // treat that as no BLE.
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    void setProximityListener(ProximityListener listener) {
        proximityListener = listener;
    }

    void setEnterListener(BeaconEnterListener listener) {
        enterListener = listener;
    }

    /**
     * @param scanPeriodMs        how long the signals of one delivery are gathered
     * @param betweenScanPeriodMs the pause before the next period
     */
    void setIntervals(long scanPeriodMs, long betweenScanPeriodMs) {
        // The values are read each time the runnable is scheduled, so a change applies from the
        // next period on.
        scanPeriod = scanPeriodMs;
        betweenScanPeriod = betweenScanPeriodMs;
    }

    boolean isBleSupported() {
        return adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    boolean isRanging() {
        return scanning && rangingRegion != null;
    }

    /**
     * Ranges the beacons of the region; enter and exit are watched in it too.
     */
    void startRanging(RegionInfo region) {
        // The regions are set before start because start returns at once if a scan is already
        // running. The new regions then take effect at the next delivery without restarting the
        // scan.
        rangingRegion = region;
        watchedRegions = Collections.singletonList(region);
        start();
    }

    /**
     * Watches the regions for beacons that enter and leave, without ranging.
     */
    void startMonitoring(List<RegionInfo> regions) {
        // A null ranging region turns off proximity deliveries. The list is copied, so later
        // changes to the caller's list do not change what is watched.
        rangingRegion = null;
        watchedRegions = new ArrayList<>(regions);
        start();
    }

    private void start() {
        // A second start while scanning does nothing, so the scan and the period runnable are
        // never doubled.
        if (scanning) {
            return;
        }
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            CubeaconLog.error("Bluetooth LE scanner is not available");
            return;
        }
        try {
            scanner.startScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            CubeaconLog.error("Cannot start the BLE scan", e);
            return;
        }
        // scanning becomes true only after a scanner was obtained from a non-null adapter and
        // startScan returned, so stopScanning can use adapter without a null check.
        scanning = true;
        handler.postDelayed(period, scanPeriod);
    }

    void stopScanning() {
        // Removed first and unconditionally, so no delivery is pending afterwards even if the scan
        // had already stopped.
        handler.removeCallbacks(period);
        if (scanning) {
            scanning = false;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            try {
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } catch (SecurityException | IllegalStateException e) {
                CubeaconLog.error("Cannot stop the BLE scan", e);
            }
        }
        rangingRegion = null;
        // Beacons still inside get no exit callback, and after the next start every beacon that is
        // heard enters afresh.
        inside.clear();
        synchronized (heard) {
            heard.clear();
        }
    }

    /**
     * A null name, major or minor in the region matches any value, and the name is compared to the
     * signal's UUID text. For example, a region with only major 7 set matches every signal whose
     * major is 7.
     */
    private static boolean matches(RegionInfo region, BeaconSignal signal) {
        return (region.getRegionName() == null || region.getRegionName().equals(signal.getUuid()))
                && (region.getMajor() == null || region.getMajor() == signal.getMajor())
                && (region.getMinor() == null || region.getMinor() == signal.getMinor());
    }

    private boolean watched(BeaconSignal signal) {
        for (RegionInfo region : watchedRegions) {
            if (matches(region, signal)) {
                return true;
            }
        }
        return false;
    }

    private void deliver() {
        List<BeaconSignal> signals;
        // The map is copied and cleared under one lock, so a signal that arrives during delivery
        // goes to the next period and is neither lost nor delivered twice.
        synchronized (heard) {
            signals = new ArrayList<>(heard.values());
            heard.clear();
        }
        // The proximity listener is called every period, with an empty list when no beacon
        // matched.
        if (rangingRegion != null && proximityListener != null) {
            List<BeaconSignal> ranged = new ArrayList<>();
            for (BeaconSignal signal : signals) {
                if (matches(rangingRegion, signal)) {
                    ranged.add(signal);
                }
            }
            // For example, distances 2.0, 0 and 0.7 come out as 0.7, 2.0, then 0.
            Collections.sort(ranged, new Comparator<BeaconSignal>() {
                @Override
                public int compare(BeaconSignal a, BeaconSignal b) {
                    // An unknown distance (0) sorts last.
                    double da = a.getDistance() == 0 ? Double.MAX_VALUE : a.getDistance();
                    double db = b.getDistance() == 0 ? Double.MAX_VALUE : b.getDistance();
                    return Double.compare(da, db);
                }
            });
            proximityListener.onProximity(rangingRegion, ranged);
        }
        // Without a listener or the beacon table, inside is left as it is, so enters and exits
        // resume from that state once both exist.
        if (enterListener == null || CBApp.beaconsById == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Holds the keys of the known, watched beacons heard this period; a beacon stays inside
        // only while it is heard in every delivery.
        List<String> present = new ArrayList<>();
        for (BeaconSignal signal : signals) {
            CBBeacon beacon = CBApp.beaconsById.get(signal.key());
            if (beacon == null || !watched(signal)) {
                continue;
            }
            present.add(signal.key());
            // Enter fires once per stay. The stamp is taken from the elapsed-realtime clock, which
            // does not jump when the wall clock changes.
            if (!inside.containsKey(signal.key())) {
                inside.put(signal.key(), now);
                enterListener.onBeaconEnter(beacon);
            }
        }
        for (Iterator<Map.Entry<String, Long>> it = inside.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            // Missing for a single period counts as an exit, and the interval is the time spent
            // inside: entered at 10000 ms and missed at 25000 ms gives 15000 ms. The entry is
            // removed even when the beacon is gone from the table, and then no exit is reported.
            if (!present.contains(entry.getKey())) {
                it.remove();
                CBBeacon beacon = CBApp.beaconsById.get(entry.getKey());
                if (beacon != null) {
                    enterListener.onBeaconExit(beacon, now - entry.getValue());
                }
            }
        }
    }
}
