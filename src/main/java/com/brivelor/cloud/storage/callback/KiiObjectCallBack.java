/*
 * Receives the outcomes of asynchronous object tasks through no-op methods that a subclass
 * overrides as needed.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.query.KiiQueryResult;

public abstract class KiiObjectCallBack {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	/**
	 * Unlike the file callbacks these carry no success flag; the outcome comes only through the
	 * result and exception arguments.
	 */
	public void onSaveCompleted(int token,
			KiiObject resultObject, Exception exception) {

	}

	public void onRefreshCompleted(int token,
			KiiObject resultObject, Exception exception) {

	}

	public void onDeleteCompleted(int token,
			Exception exception) {

	}

	public void onDeleteBodyCompleted(int token, KiiObject resultObject,
			Exception exception) {

	}

	public void onQueryCompleted(int token,
			KiiQueryResult<KiiObject> result, Exception exception) {

	}

	public void onDeleteByQueryComplete(int token,
			Exception exception) {

	}
}
