package com.obnono.cubeacon;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Locale;

/**
 * One beacon as a BLE scan heard it: its ids, and its distance from the signal strength.
 */
class BeaconSignal {
    /** The manufacturer id under which proximity beacons advertise. */
    static final int MANUFACTURER_ID = 0x004C;

    private final String uuid;
    private final int major;
    private final int minor;
    private final double distance;

    /**
     * Example: measured power -59 and RSSI -79 give 10^((-59 + 79) / 20) = 10 m. An RSSI of 0
     * means unknown and gives distance 0.
     */
    BeaconSignal(String uuid, int major, int minor, int rssi, int txPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        // Log-distance path loss: the measured power is the RSSI at one meter.
        this.distance = rssi == 0 ? 0 : Math.pow(10, (txPower - rssi) / 20.0);
    }

    /**
     * Reads a proximity beacon advertisement: 0x02 0x15, a 16-byte UUID, 2-byte major and minor,
     * and the measured power.
     *
     * @return the signal, or null if the result is not a proximity beacon
     */
    static BeaconSignal fromScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
        // 23 bytes are needed: 2-byte prefix, 16-byte UUID, 2-byte major and minor, and 1 power
        // byte. Extra bytes are ignored.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02X", data[i] & 0xff));
            // Hyphens after UUID bytes 4, 6, 8 and 10 give the 8-4-4-4-12 uppercase form.
            if (i == 5 || i == 7 || i == 9 || i == 11) {
                hex.append('-');
            }
        }
        // Big-endian and unsigned, so major and minor range 0 to 65535.
        int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
        int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        // The power byte stays signed, so 0xC5 is read as -59 dBm.
        return new BeaconSignal(hex.toString(), major, minor, result.getRssi(), data[22]);
    }

    String getUuid() {
        return uuid;
    }

    int getMajor() {
        return major;
    }

    int getMinor() {
        return minor;
    }

    /**
     * @return the distance in meters, 0 when unknown
     */
    double getDistance() {
        return distance;
    }

    CBConstant.Proximity getProximity() {
        if (distance == 0) {
            return CBConstant.Proximity.UNKNOWN;
        }
        // Below 0.5 m is immediate, below 3 m near, anything farther far.
        return distance < 0.5 ? CBConstant.Proximity.IMMEDIATE
                : distance < 3 ? CBConstant.Proximity.NEAR : CBConstant.Proximity.FAR;
    }

    /**
     * @return "uuid-major-minor", the key of CBApp.beaconsById
     */
    String key() {
        // Locale.US keeps the digits ASCII so keys match those of CBApp.beaconsById.
        return String.format(Locale.US, "%s-%d-%d", uuid, major, minor);
    }
}
