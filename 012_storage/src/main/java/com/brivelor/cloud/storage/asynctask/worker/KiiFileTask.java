/*
 * Holds the token and callback for a file job whose executeTask is run in the background by
 * KiiFileAsyncTask.
 */
package com.brivelor.cloud.storage.asynctask.worker;

import com.brivelor.cloud.storage.asynctask.KiiFileTaskCallBack;
import com.brivelor.cloud.storage.response.FileResult;

public abstract class KiiFileTask {

    public  int token;
    public KiiFileTaskCallBack callback ;

	public KiiFileTask(int _token, KiiFileTaskCallBack _callback) {
		token = _token;
		this.callback = _callback;
	}

	
	
    /**
     * 执行任务
     */
    public abstract FileResult executeTask();
}
