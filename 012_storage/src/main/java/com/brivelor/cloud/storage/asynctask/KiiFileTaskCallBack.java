/*
 * Holds a file task's result, which is set before onTaskCompleted reports success, plus an
 * exception slot; only onTaskCompleted must be implemented.
 */
package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.FileResult;

public abstract class KiiFileTaskCallBack {
	
	private FileResult result;
	
	private Exception exception;
	
	public abstract void onTaskCompleted(int token, boolean success);
	
	public final FileResult getResult() {
		return result;
	}

	public final void setResult(FileResult result) {
		this.result = result;
	}

	public final Exception getException() {
		return exception;
	}

	public final void setException(Exception exception) {
		this.exception = exception;
	}
}
