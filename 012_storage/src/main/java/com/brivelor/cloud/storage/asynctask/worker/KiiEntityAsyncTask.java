/*
 * Runs one KiiEntityTask off the main thread and reports its start, progress, completion or
 * cancellation to the task's callback under the task's token. The manager puts it in the shared
 * task map before execute, and onPostExecute or onCancelled removes that entry again under the
 * shared lock.
 */
package com.brivelor.cloud.storage.asynctask.worker;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.asynctask.KiiEntityTaskCallBack;
import com.brivelor.cloud.storage.response.EntityResult;

public class KiiEntityAsyncTask extends AsyncTask<Object,Integer, EntityResult> {

    private KiiEntityTaskCallBack mCallBack;
    private KiiEntityTask mTask;
    private int mToken;

    /**
     * Callback and token are copied here rather than in doInBackground, so onPreExecute, which
     * runs first, already has them.
     */
    public KiiEntityAsyncTask(KiiEntityTask _task) {
        mTask = _task;
        mCallBack = _task.callback;
        mToken = _task.token;
    }

    @Override
    protected EntityResult doInBackground(Object... params) {
    	if(mTask == null){
    		return null;
    	}
        
		return mTask.executeTask();
	}

    @Override
    protected void onPostExecute(EntityResult result) {
        if (mCallBack != null) {
            // A null result from executeTask counts as failure, and setResult is called only on
            // success.
            if (result != null) {
                mCallBack.setResult(result);
                mCallBack.onTaskCompleted(mToken, true);
            } else {
                mCallBack.onTaskCompleted(mToken, false);
            }
        }
        // remove the task
        synchronized (KiiAsyncTaskMananger.lock) {
            KiiAsyncTaskMananger.mTaskMap.remove(new Integer(mToken));
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mCallBack != null) {
        	// Only the first value is passed on, since sendProgress publishes one value per call.
        	mCallBack.onTaskProgressing(mToken, values[0]);
            
        }
        super.onProgressUpdate(values);
    }
    
    
    /**
     * Called from the worker thread through the manager or updateProgress; publishProgress hands
     * the value to onProgressUpdate on the main thread.
     */
    public void sendProgress(int currentProgress) {
        publishProgress(currentProgress);
    }
    
    @Override
    protected void onCancelled() {
        if (mCallBack != null) {
        	mCallBack.onTaskCancel(mToken);
            
        }
        synchronized (KiiAsyncTaskMananger.lock) {
            KiiAsyncTaskMananger.mTaskMap.remove(new Integer(mToken));
        }
        super.onCancelled();
    }
    
    @Override
    protected void onPreExecute() {
        if (mCallBack != null) {
        	mCallBack.onTaskStart(mToken);
            
        }
        super.onPreExecute();
    }

    
}
