/*
 * A unit of file work: the token keys it in the task map, and the callback receives its outcome.
 */
package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.FileResult;

public abstract class KiiFileTask {

	public abstract FileResult executeTask();

	public KiiFileTaskCallBack callback;
	
	public int token;
	
	public KiiFileTask(int token,KiiFileTaskCallBack callback){
		this.token = token;
		this.callback = callback;
	}
}
