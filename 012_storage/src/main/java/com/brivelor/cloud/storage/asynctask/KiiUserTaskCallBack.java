/*
 * Holds a user task's result, which is set before onTaskCompleted reports success, plus an
 * exception slot; only onTaskCompleted must be implemented.
 */
package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.UserResult;

public abstract class KiiUserTaskCallBack {
	
	private UserResult result;
	
	private Exception exception;
	
	public abstract void onTaskCompleted(int token, boolean success);
	
	public final UserResult getResult() {
		return result;
	}

	public final void setResult(UserResult result) {
		this.result = result;
	}

	public final Exception getException() {
		return exception;
	}

	public final void setException(Exception exception) {
		this.exception = exception;
	}
}
