/*
 * Turns the SDK's beacon events into overridable hooks for an activity. onCreate registers the
 * shared ranging callback with the ranging manager before the base onCreate runs. It then installs
 * a listener whose callbacks each forward to one of the empty protected methods. onStart starts
 * scanning or asks for Bluetooth, and onActivityResult passes the Bluetooth-enable answer back to
 * CBApp. onDestroy stops the service only when the scanner no longer reports ranging. Subclasses
 * override just the hooks they need.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class CBActivity extends Activity {

    protected void onImmediateBeacon(CBBeacon immediateBeacon) {}

    protected void onNearBeacon(CBBeacon nearBeacon) {}

    protected void onFarBeacon(CBBeacon farBeacon) {}

    protected void onExitedBeacon(CBBeacon exitedBeacon, long stayTime) {}

    protected void onEnteredBeacon(CBBeacon enterBeacon) {}

    protected void onNearestBeaconChanged(CBBeacon oldBeacon, CBBeacon nearestBeacon) {}

    protected void onEmptyBeacon() {}

    protected void onNearestBeaconRange(Double distance) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CBApp.prepareRanging(this);
        super.onCreate(savedInstanceState);

        CubeaconLog.verbose("Cubeacon service created");
        // Passing this activity lets CBApp cast it to Activity and load the cached beacons. The
        // keyed CBApp.setup must already have created the instance, because loading reads the
        // instance's region list and scanner.
        CBApp.setBeaconListener(this, new CBConstant.BeaconListener() {
            @Override
            public void onBeaconStay(CBBeacon beacon, long stayTime) {
                // CBApp delivers onBeaconStay when a beacon is exited, with the stay already
                // divided down to seconds, so it maps to onExitedBeacon.
                CBActivity.this.onExitedBeacon(beacon, stayTime);
            }

            @Override
            public void onBeaconRanged(CBBeacon beacon) {
                CBActivity.this.onEnteredBeacon(beacon);
            }

            @Override
            public void onNearestChanged(CBBeacon oldBeacon, CBBeacon beacon) {
                CBActivity.this.onNearestBeaconChanged(oldBeacon, beacon);
            }

            @Override
            public void onUpdate() {
                // CBApp sends onUpdate when a scan reports no beacons at all, so it maps to
                // onEmptyBeacon.
                CBActivity.this.onEmptyBeacon();
            }

            @Override
            public void onDistance(Double distance) {
                // distance is null when no beacon is in range or when the nearest reading reports
                // a distance of zero.
                CBActivity.this.onNearestBeaconRange(distance);
            }

            @Override
            public void onBeaconImmediate(CBBeacon beacon) {
                CBActivity.this.onImmediateBeacon(beacon);
            }

            @Override
            public void onBeaconNear(CBBeacon beacon) {
                CBActivity.this.onNearBeacon(beacon);
            }

            @Override
            public void onBeaconFar(CBBeacon beacon) {
                CBActivity.this.onFarBeacon(beacon);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Depending on the device, startService shows a toast when BLE is missing, opens the
        // system Bluetooth-enable prompt, or starts ranging right away.
        CBApp.startService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CBApp acts only on its own Bluetooth request code; any other result passes through
        // without effect there.
        CBApp.onBluetoothResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Scanning is left running while the scanner still reports ranging, so the service
        // outlives this activity in that case.
        if (!CBApp.getInstance().beaconScanner.isRanging())
            CBApp.stopService(this);
    }

}
