/*
 * Receives an entity task's lifecycle events by token; only onTaskCompleted must be overridden,
 * while the start, progress and cancel hooks do nothing by default. The async task fills the
 * result slot before onTaskCompleted reports success.
 */
package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.EntityResult;

public abstract class KiiEntityTaskCallBack {
	
	private EntityResult result;
	
	private Exception exception;
	
	public void onTaskStart(int token){
		
	}
	
	public void onTaskProgressing(int token, int progress){
		
	}
	
	public void onTaskCancel(int token){
		
	}
	
	public abstract void onTaskCompleted(int token, boolean success);
	
	public final EntityResult getResult() {
		return result;
	}

	public final void setResult(EntityResult result) {
		this.result = result;
	}

	public final Exception getException() {
		return exception;
	}

	public final void setException(Exception exception) {
		this.exception = exception;
	}
}
