/*
 * Runs a grouped analytics result lookup on a worker thread and reports back through a callback.
 * run fetches the result for the rule id and query, then stores either the result or the caught
 * exception in fields. executeCompletionCallback later hands the rule id, query, result and
 * exception to the callback. The two calls share that state, so the callback must fire only after
 * run returns.
 */
package com.brivelor.cloud.analytics.impl.async;

import com.brivelor.cloud.analytics.KiiAnalytics;
import com.brivelor.cloud.analytics.aggregationresult.AnalyticsResult;
import com.brivelor.cloud.analytics.aggregationresult.ResultQuery;
import com.brivelor.cloud.analytics.callback.KiiResultCallback;

public class AnalyticsResultTask implements Runnable, KiiTask {
    public static enum ResultType {
        GROUPED,
    };
    private ResultType resType;
    private String ruleId;
    private ResultQuery query;
    private Exception e;

	private KiiResultCallback callback;
	private AnalyticsResult result;

	public AnalyticsResultTask(ResultType resType, String ruleId, ResultQuery query, KiiResultCallback callback) {
		this.resType = resType;
		this.ruleId = ruleId;
		this.query = query;
		this.callback = callback;
	}
	
	public void setExeption(Exception e) {
		this.e = e;
	}

	public Exception getException() {
		return e;
	}

	public void executeCompletionCallback() {
	    switch (resType) {
	    case GROUPED:
	        callback.onGetCompleted(this.ruleId, query, result, e);
	        break;
        default:
            throw new RuntimeException("Unknown type");
	    }
	}

	@Override
	public void run() {
        switch (resType) {
        case GROUPED:
            doGetGroupedResult();
            break;
        default:
            throw new RuntimeException("Unknown type");
        }
	}

	private void doGetGroupedResult() {
        try {
            // Failures are kept rather than thrown so the callback receives them; result stays
            // null in that case.
            result = KiiAnalytics.getResult(this.ruleId, this.query);
        } catch (Exception e) {
            this.e = e;
        }
	}
}
