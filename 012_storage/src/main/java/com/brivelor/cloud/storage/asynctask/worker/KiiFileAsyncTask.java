/*
 * Runs one KiiFileTask in the background, passes its FileResult to the task's callback, and then
 * removes the token's entry from the manager's shared map under the shared lock.
 */
package com.brivelor.cloud.storage.asynctask.worker;

import android.os.AsyncTask;

import com.brivelor.cloud.storage.asynctask.KiiFileTaskCallBack;
import com.brivelor.cloud.storage.response.FileResult;

public class KiiFileAsyncTask extends AsyncTask<KiiFileTask,Void, FileResult> {

    private KiiFileTaskCallBack mCallBack;
    private int mToken;

    public KiiFileAsyncTask() {
    }

    @Override
    protected FileResult doInBackground(KiiFileTask... params) {
        // Callback and token are taken from the single task given to execute; with none or
        // several, they stay unset, no callback runs and the result is null.
        if (params.length == 1 && params[0]!=null) {
        	mCallBack = params[0].callback;
        	mToken =  params[0].token;
            return params[0].executeTask();
        }else
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileResult result) {
        if (mCallBack != null) {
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

    
}
