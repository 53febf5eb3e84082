/*
 * Holds the token and callback for a user job whose executeTask is run in the background by
 * KiiUserAsyncTask.
 */
package com.brivelor.cloud.storage.asynctask.worker;

import com.brivelor.cloud.storage.asynctask.KiiUserTaskCallBack;
import com.brivelor.cloud.storage.response.UserResult;

public abstract class KiiUserTask {

    public  int token;
    public KiiUserTaskCallBack callback ;

	public KiiUserTask(int _token, KiiUserTaskCallBack _callback) {
		token = _token;
		this.callback = _callback;
	}

	
	
    /**
     * 执行任务
     */
    public abstract UserResult executeTask();

}
