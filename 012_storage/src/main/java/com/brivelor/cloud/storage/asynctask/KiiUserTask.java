/*
 * A unit of user work: the token keys it in the task map, and the callback receives its outcome.
 */
package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.UserResult;

public abstract class KiiUserTask {

	public abstract UserResult executeTask();

	public KiiUserTaskCallBack callback;
	
	public int token;
	
	public KiiUserTask(int token,KiiUserTaskCallBack callback){
		this.token = token;
		this.callback = callback;
	}
}
