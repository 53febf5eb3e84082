/*
 * Runs the single KiiUserTask passed to execute on a background thread, then on the main thread
 * stores a non-null result in its callback and reports success, or reports failure for null, and
 * removes the token from the shared map.
 */
package com.brivelor.cloud.storage.asynctask;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.response.UserResult;

public class KiiUserAsyncTask extends AsyncTask<KiiUserTask, Void, UserResult> {

	private KiiUserTaskCallBack mCallBack;

	private int mToken;

	@Override
	protected UserResult doInBackground(KiiUserTask... params) {
		// With anything but exactly one non-null task, null is returned; callback and token stay
		// unset, so nothing is reported and removal uses token 0.
		if (params.length != 1 || params[0] == null) {
			return null;
		}
		mCallBack = params[0].callback;
		mToken = params[0].token;
		return params[0].executeTask();
	}

	@Override
	protected void onPostExecute(UserResult result) {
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
