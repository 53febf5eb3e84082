/*
 * Runs one file request off the main thread and reports its outcome to the request's callback. The
 * task's type, copied at construction, picks which completion method receives the result fields,
 * while onPreExecute and onCancelled report start and cancellation. After completion or
 * cancellation the token is removed from the shared registry, so setToken has to be called before
 * execute for the callbacks and the removal to use the right token.
 */
package com.brivelor.cloud.async.worker;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.callback.KiiFileCallBack;

public class KiiFileAsyncTask extends AsyncTask<Object, Void, KiiFileResult> {
	private KiiFileTask mTask = null;
	private KiiFileCallBack mCallBack = null;
	private int mType = 0;
	private int mToken;

	/**
	 * Callback and type are read once here, so changing the request's fields later does not affect
	 * this run.
	 */
	public KiiFileAsyncTask(KiiFileTask task) {
		mTask = task;
		mCallBack = mTask.callback;
		mType = mTask.type;
	}

	@Override
	protected KiiFileResult doInBackground(Object... params) {

		if (mTask == null) {
			return null;
		}
		return mTask.executeTask();
	}

	@Override
	protected void onPostExecute(KiiFileResult result) {
		// A type outside the ten known codes reports nothing, but the token is still unregistered
		// below.
		if (mCallBack != null) {
			switch (mType) {
			case KiiFileTask.TYPE_UPLOAD:
				mCallBack.onUploadCompleted(mToken, result.success, result.file,
						result.exception);
				break;

			case KiiFileTask.TYPE_UPDATE:
				mCallBack.onUpdateCompleted(mToken, result.success, result.file,
						result.exception);
				break;

			case KiiFileTask.TYPE_DOWNLOAD_BODY:
				// Download, empty-trash and delete results carry no file, so only success and
				// exception are passed on.
				mCallBack.onDownloadBodyCompleted(mToken, result.success,
						result.exception);
				break;

			case KiiFileTask.TYPE_REFRESH:
				mCallBack.onRefreshCompleted(mToken, result.success, result.file,
						result.exception);
				break;

			case KiiFileTask.TYPE_EMPTY_TRASH:
				mCallBack.onEmptyTrashCompleted(mToken, result.success,
						result.exception);
				break;

			case KiiFileTask.TYPE_DELETE:
				mCallBack.onDeleteCompleted(mToken, result.success, result.exception);
				break;

			case KiiFileTask.TYPE_MOVE_TRASH:
				mCallBack.onMoveTrashCompleted(mToken, result.success, result.file,
						result.exception);
				break;

			case KiiFileTask.TYPE_RESTORE_TRASH:
				mCallBack.onRestoreTrashCompleted(mToken, result.success,
						result.file, result.exception);
				break;

			case KiiFileTask.TYPE_LIST_WORKING:
				// Both list types hand over the files list rather than a single file.
				mCallBack.onListWorkingCompleted(mToken, result.success,
						result.files, result.exception);
				break;

			case KiiFileTask.TYPE_LIST_TRASH:
				mCallBack.onListTrashCompleted(mToken, result.success, result.files,
						result.exception);
				break;

			default:
				break;
			}
		}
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
