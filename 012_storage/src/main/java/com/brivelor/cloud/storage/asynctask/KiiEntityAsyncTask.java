/*
 * Runs a KiiEntityTask's executeTask on the AsyncTask background thread and reports to the task's
 * callback on the main thread: start before running, progress as published, then completion or
 * cancellation. A non-null result is stored in the callback and reported as success; null reports
 * failure. After completion or cancellation the token's entry is removed from the shared task map
 * under its lock.
 */
package com.brivelor.cloud.storage.asynctask;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.response.EntityResult;

/**
 * 
 * A KiiEntityAsyncTask for KiiEntityTask
 * 
 */
public class KiiEntityAsyncTask extends AsyncTask<Object, Integer, EntityResult> {
	private KiiEntityTaskCallBack mCallBack;
	private int mToken;
	private KiiEntityTask mTask;

	public KiiEntityAsyncTask(KiiEntityTask task) {
		this.mTask = task;
		this.mCallBack = task.callback;
		this.mToken = task.token;
	}

	@Override
	protected EntityResult doInBackground(Object... params) {
		if (mTask == null) {
			return null;
		}
		return mTask.executeTask();
	}

	@Override
	protected void onPostExecute(EntityResult result) {
		if (mCallBack != null) {
			if (result != null) {
				mCallBack.setResult(result);
				mCallBack.onTaskCompleted(mToken, true);
			} else {
				mCallBack.onTaskCompleted(mToken, false);
			}
		}
		synchronized (KiiAsyncTaskMananger.lock) {
			KiiAsyncTaskMananger.mTaskMap.remove(new Integer(mToken));
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mCallBack != null) {
			mCallBack.onTaskProgressing(mToken, values[0]);
		}
		super.onProgressUpdate(values);
	}

	/**
	 * Lets the running task push progress from its worker thread; publishProgress routes the value
	 * to onProgressUpdate, which passes values[0] to the callback.
	 */
	public void sendProgress(int progress) {
		this.publishProgress(progress);
	}

	@Override
	protected void onCancelled() {
		if (mCallBack != null) {
			mCallBack.onTaskCancel(mToken);
		}
		synchronized (KiiAsyncTaskMananger.lock) {
			KiiAsyncTaskMananger.mTaskMap.remove(new Integer(mToken));
		}
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		if (mCallBack != null) {
			mCallBack.onTaskStart(mToken);
		}
		super.onPreExecute();
	}

}
