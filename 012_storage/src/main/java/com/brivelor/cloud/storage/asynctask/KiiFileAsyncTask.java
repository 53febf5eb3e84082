/*
 * Runs the single KiiFileTask passed to execute on a background thread, then on the main thread
 * stores a non-null result in its callback and reports success, or reports failure for null.
 * Finally it drops the token's entry from the shared task map.
 */
package com.brivelor.cloud.storage.asynctask;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.response.FileResult;

public class KiiFileAsyncTask extends AsyncTask<KiiFileTask, Void, FileResult> {

	private KiiFileTaskCallBack mCallBack;

	private int mToken;

	@Override
	protected FileResult doInBackground(KiiFileTask... params) {
		if (params.length != 1 || params[0] == null) {
			return null;
		}
		mCallBack = params[0].callback;
		mToken = params[0].token;
		return params[0].executeTask();
	}

	@Override
	protected void onPostExecute(FileResult result) {
		
		if (mCallBack != null) {
			if (result != null) {
				mCallBack.setResult(result);
				mCallBack.onTaskCompleted(mToken, true);
			}else{
				mCallBack.onTaskCompleted(mToken, false);
			}
		}
		synchronized (KiiAsyncTaskMananger.lock) {
			KiiAsyncTaskMananger.mTaskMap.remove(new Integer(mToken));
		}
	}

}
