/*
 * Stand-in for a beacon device, which is not rebuilt: the scan result that a proximity beacon's
 * BLE advertisement gives, for tests and the example to hand to the scanner through Robolectric's
 * Bluetooth shadows.
 */
package com.brivelor.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.UUID;

public class BeaconAdvertisement {

    /**
     * @param txPower the measured power: the RSSI at one meter
     * @param rssi    the strength with which the scan heard it
     */
    public static ScanResult scanResult(BluetoothAdapter adapter, String uuid, int major, int minor,
            int txPower, int rssi) {
        byte[] record = new byte[30];
        // Flags, then the manufacturer data: length, type, manufacturer id, 0x02 0x15.
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        UUID id = UUID.fromString(uuid);
        for (int b = 0; b < 8; b++) {
            record[9 + b] = (byte) (id.getMostSignificantBits() >>> (56 - 8 * b));
            record[17 + b] = (byte) (id.getLeastSignificantBits() >>> (56 - 8 * b));
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        // Fixed address and zero timestamp for every result; real scans report each beacon's own.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), rssi, 0);
    }
}
