package com.obnono.cubeacon;

import com.brivelor.cloud.analytics.KiiAnalytics;

import java.util.Locale;

/**
 * Sites, distances and beacon UUIDs.
 */
class GeoHelper {

    /**
     * @param site a site name (JP, US, CN, SG) or a base URL
     * @return the base URL of the cloud
     */
    static String toKiiSite(String site) {
        // A full URL is taken as is; anything else must be a Site name in any case, or valueOf
        // throws IllegalArgumentException.
        if (site.startsWith("http://") || site.startsWith("https://")) {
            return site;
        }
        return KiiAnalytics.Site.valueOf(site.toUpperCase(Locale.US)).getBaseUri();
    }

    /**
     * @param site a site name (JP, US, CN, SG) or a base URL
     * @return the base URL of the analytics service
     */
    static String toAnalyticsSite(String site) {
        return toKiiSite(site);
    }

    /**
     * @return the signal's distance in meters, to two decimals; null when unknown
     */
    static Double calculateDistance(BeaconSignal signal) {
        // A distance of exactly 0 counts as unknown.
        if (signal == null || signal.getDistance() == 0) {
            return null;
        }
        // E.g. 1.2345 m: round(123.45) is 123, giving 1.23.
        return Math.round(signal.getDistance() * 100) / 100.0;
    }

    /**
     * @return the UUID in the form that beacons and regions are matched by: upper case
     */
    static String normalizeName(String uuid) {
        // Trims as well, so " abc " becomes "ABC"; a null UUID throws.
        return uuid.trim().toUpperCase(Locale.US);
    }
}
