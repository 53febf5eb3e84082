package com.obnono.cubeacon;

/**
 * The last storyline event fired for a beacon, and when.
 */
class EventRecord {
    /**
     * Null and zero mean no event has been fired for the beacon yet.
     */
    CBConstant.CBEventType eventType = null;
    long timestamp = 0;
}
