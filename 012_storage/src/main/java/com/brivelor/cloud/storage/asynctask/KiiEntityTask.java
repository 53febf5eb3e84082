package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.EntityResult;

/**
 * Work unit whose token identifies its running AsyncTask in the shared map.
 */
public abstract class KiiEntityTask {

	public abstract EntityResult executeTask();

	public Integer token;

	public KiiEntityTaskCallBack callback;
	
	public KiiEntityTask(int token,KiiEntityTaskCallBack callback){
		this.token = token;
		this.callback = callback;
	}
	
	/**
	 * The task is registered before it starts, so the map lookup finds it while it runs.
	 */
	public final void updateProgress(int progress){
		synchronized (KiiAsyncTaskMananger.lock) {
			KiiEntityAsyncTask task = (KiiEntityAsyncTask) KiiAsyncTaskMananger.mTaskMap
					.get(new Integer(token));
			task.sendProgress(progress);
		}
	}
}
