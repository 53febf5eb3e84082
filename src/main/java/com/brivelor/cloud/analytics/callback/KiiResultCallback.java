package com.brivelor.cloud.analytics.callback;

import com.brivelor.cloud.analytics.aggregationresult.AnalyticsResult;
import com.brivelor.cloud.analytics.aggregationresult.ResultQuery;

/**
 * Callback of the async KiiAnalytics.getResult, called on the main thread.
 */
public abstract class KiiResultCallback {

    /**
     * The ruleId and query are passed back so that one callback can serve several requests.
     */
    public void onGetCompleted(String ruleId, ResultQuery query, AnalyticsResult result,
            Exception e) {
    }
}
