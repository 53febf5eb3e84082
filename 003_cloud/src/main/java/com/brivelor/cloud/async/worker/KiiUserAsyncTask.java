/*
 * Runs one user request in the background and reports to the callback method matching its type:
 * login, register and update pass the user, while password change, delete and refresh pass only
 * success and exception. The callback hears of start and cancellation as well, and the token
 * leaves the shared registry once the task ends either way.
 */
package com.brivelor.cloud.async.worker;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.callback.KiiUserCallBack;

public class KiiUserAsyncTask extends AsyncTask<Object, Void, KiiUserResult> {
	private KiiUserTask mTask = null;
	private KiiUserCallBack mCallBack = null;
	private int mType = 0;
	private int mToken;

	/**
	 * Type and callback are copied here, before any background work begins.
	 */
	public KiiUserAsyncTask(KiiUserTask task) {
		mTask = task;
		mCallBack = mTask.callback;
		mType = mTask.type;
	}

	@Override
	protected KiiUserResult doInBackground(Object... params) {
		if (mTask == null) {
			return null;
		}
		return mTask.executeTask();
	}

	@Override
	protected void onPostExecute(KiiUserResult result) {
		if (mCallBack != null) {
			switch (mType) {
			case KiiUserTask.TYPE_LOGIN:
				mCallBack.onLoginCompleted(mToken, result.success, result.user,
						result.exception);
				break;

			case KiiUserTask.TYPE_REGISTER:
				mCallBack.onRegisterCompleted(mToken, result.success, result.user,
						result.exception);
				break;

			case KiiUserTask.TYPE_CHANGEPWD:
				mCallBack.onChangePasswordCompleted(mToken, result.success,
						result.exception);
				break;

			case KiiUserTask.TYPE_UPDATE:
				mCallBack.onUpdateCompleted(mToken, result.success, result.user,
						result.exception);
				break;

			case KiiUserTask.TYPE_DELETE:
				mCallBack.onDeleteCompleted(mToken, result.success, result.exception);
				break;

			case KiiUserTask.TYPE_REFRESH:
				mCallBack.onRefreshCompleted(mToken, result.success,
						result.exception);
				break;

			default:
				break;
			}
		}
		KiiAsyncTastManager.unregisterTask(mToken);
	}

	/**
	 * Android calls this instead of onPostExecute after a cancel, so the token is unregistered
	 * here as well.
	 */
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
