package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.query.KiiQueryResult;

/**
 * Callback of the async queries of buckets and of KiiQueryResult#getNextQueryResult.
 * The default methods do nothing.
 */
public abstract class KiiQueryCallBack<T> {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	/**
	 * T matches the class parameter and is the element type of the result.
	 */
	public void onQueryCompleted(int token, KiiQueryResult<T> result,
			Exception exception) {

	}
}
