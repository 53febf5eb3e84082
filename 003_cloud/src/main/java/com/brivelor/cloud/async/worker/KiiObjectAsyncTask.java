/*
 * Runs one object request in the background and forwards its result to the callback method chosen
 * by the request's type: save and refresh pass one object, query passes a query result, and the
 * two delete kinds pass only success and exception. Start and cancellation are reported too, and
 * the token is unregistered after completion or cancellation.
 */
package com.brivelor.cloud.async.worker;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

public class KiiObjectAsyncTask extends
		AsyncTask<Object, Void, KiiObjectResult> {
	private KiiObjectTask mTask = null;
	private KiiObjectCallBack mCallBack = null;
	private int mType = 0;
	private int mToken;

	/**
	 * Reading the callback and type here fixes them for this run.
	 */
	public KiiObjectAsyncTask(KiiObjectTask objTask) {
		mTask = objTask;
		mCallBack = mTask.callback;
		mType = mTask.type;
	}

	@Override
	protected KiiObjectResult doInBackground(Object... params) {

		if (mTask == null) {
			return null;
		}
		return mTask.executeTask();
	}

	@Override
	protected void onPostExecute(KiiObjectResult result) {
		if (mCallBack != null) {
			switch (mType) {
			case KiiObjectTask.TYPE_SAVE:
				mCallBack.onSaveCompleted(mToken, result.success, result.object,
						result.exception);
				break;

			case KiiObjectTask.TYPE_DELETE:
				mCallBack.onDeleteCompleted(mToken, result.success,
						result.exception);
				break;

			case KiiObjectTask.TYPE_REFRESH:
				mCallBack.onRefreshCompleted(mToken, result.success,
						result.object, result.exception);
				break;

			case KiiObjectTask.TYPE_QUERY:
				mCallBack.onQueryCompleted(mToken, result.success,
						result.objects, result.exception);
				break;

			case KiiObjectTask.TYPE_QUERY_DELETE:
				mCallBack.onDeleteByQueryComplete(mToken, result.success, result.exception);
				break;

			default:
				break;
			}
		}
		// Runs even without a callback or for an unknown type, so a finished task does not stay in
		// the registry.
		KiiAsyncTastManager.unregisterTask(mToken);
	}

	@Override
	protected void onCancelled() {
		if (mCallBack != null) {
			mCallBack.onTaskCancel(mToken);
		}
		KiiAsyncTastManager.unregisterTask(mToken);
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		if (mCallBack != null) {
			mCallBack.onTaskStart(mToken);
		}
		super.onPreExecute();
	}

	public void setToken(int token) {
		mToken = token;
	}

}
