package com.obnono.cubeacon;

import com.brivelor.cloud.analytics.KiiAnalytics;
import com.brivelor.cloud.analytics.KiiEvent;

import java.io.IOException;
import java.util.Map;

/**
 * Stores the beacon events for analytics; the upload service sends them later.
 */
class AnalyticsReporter {

    /**
     * @param params String or Float values; empty strings are left out
     */
    static void report(CBConstant.AnalyticsEvent type, Map<String, Object> params) {
        try {
            KiiEvent event = KiiAnalytics.event(type.name());
            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();
                // Float values keep their numeric type; any other non-null value is stored as its
                // string form, and null or empty-string values are dropped.
                if (value instanceof Float) {
                    event.set(param.getKey(), (Float) value);
                } else if (value != null && !value.toString().isEmpty()) {
                    event.set(param.getKey(), value.toString());
                }
            }
            event.push();
        } catch (IOException | IllegalStateException e) {
            CubeaconLog.error("Cannot store the analytics event", e);
        }
    }
}
