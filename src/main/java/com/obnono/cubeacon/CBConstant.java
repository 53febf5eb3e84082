package com.obnono.cubeacon;

/**
 * Constants, listener interfaces and errors of the Cubeacon SDK.
 */
public final class CBConstant {

    private CBConstant() {
    }

    /**
     * Beacon events, as CBActivity hands them to its hooks.
     */
    interface BeaconListener {
        void onBeaconStay(CBBeacon beacon, long stayTime);

        void onBeaconRanged(CBBeacon beacon);

        void onNearestChanged(CBBeacon oldBeacon, CBBeacon beacon);

        void onUpdate();

        /**
         * Boxed, so a null distance can be passed; GeoHelper.calculateDistance yields null when
         * the distance is unknown.
         */
        void onDistance(Double distance);

        void onBeaconImmediate(CBBeacon beacon);

        void onBeaconNear(CBBeacon beacon);

        void onBeaconFar(CBBeacon beacon);
    }

    /**
     * Tells that a refresh of the beacons and storylines ended; the exception is null on success.
     */
    public interface RefreshCallback {
        void onRefreshCompleted(Exception exception);
    }

    public enum StatusLevel {
        INFO, ERROR
    }

    /**
     * Zone of a beacon by its distance.
     */
    public enum Proximity {
        IMMEDIATE, NEAR, FAR, UNKNOWN
    }

    /**
     * Events a storyline can be bound to; the names are the "event" values of the stories.
     */
    public enum CBEventType {
        /**
         * Renaming a constant breaks matching with the "event" strings of stored stories.
         */
        IMMEDIATE, NEAR, FAR, ENTER, EXIT
    }

    /**
     * Types of the analytics events.
     */
    public enum AnalyticsEvent {
        CHANGE, ENTER, EXIT, STAY
    }

    public enum RegionTransition {
        ENTERING, EXITING
    }

    /**
     * Kinds of campaign; the names are the "campaign" values of the stories.
     */
    public enum CBCampaignType {
        /**
         * IMAGE.toString() is compared with a story's "campaign" to decide on download and
         * display, so the name must stay.
         */
        IMAGE, TEXT
    }

    /**
     * Both return the exception without throwing it; the caller throws.
     */
    static RuntimeException propertiesNotFound(String file) {
        return new IllegalStateException(String.format("Cannot find %s on classpath or in assets.", file));
    }

    static RuntimeException invalidProperties(String file) {
        return new IllegalArgumentException(String.format(
                "%s must set CB_ID, CB_KEY, KII_APP_ID, KII_APP_KEY and KII_SITE.", file));
    }
}
