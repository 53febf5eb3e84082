package com.brivelor.cloud.analytics.aggregationresult;

/**
 * Marker of the results that KiiAnalytics.getResult returns.
 */
public interface AnalyticsResult {
}
