package com.brivelor.cloud.storage.asynctask.worker;

import com.brivelor.cloud.storage.asynctask.KiiEntityTaskCallBack;
import com.brivelor.cloud.storage.response.EntityResult;

/**
 * Background work for an entity request; executeTask runs off the main thread.
 */
public abstract class KiiEntityTask {

    public KiiEntityTaskCallBack callback ;
    public  Integer token;

	public KiiEntityTask(int _token, KiiEntityTaskCallBack _callback) {
		this.token = _token;
        this.callback = _callback;
	}

    public abstract EntityResult executeTask();

    /**
     * update entity task progress 
     * @param progress
     */
    public final void updateProgress(int progress){
        // The entry is put before the task starts, and each task has its own token.
        synchronized (KiiAsyncTaskMananger.lock) {
            KiiEntityAsyncTask task = (KiiEntityAsyncTask)KiiAsyncTaskMananger.mTaskMap.get(new Integer(this.token));
            task.sendProgress(progress);
        }
    }
}
