package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.query.KiiQuery;

/**
 * @brief The bucket callback abstract class.
 */
public abstract class KiiBucketCallBack<T> implements CountCallBack {
    /**
     * CallBack interface which notify delete task has started.
     * 
     * @param token The token of callback.
     */
    public void onTaskStart(int token){
        
    }

    /**
     * CallBack interface which notify delete task has canceled.
     * 
     * @param token The token of callback.
     */
    public void onTaskCancel(int token) {
    }

    /**
     * CallBack interface which notify delete task has execute completed.
     * 
     * @param token The token of callback.
     * @param exception of execute result.
     */
    public void onDeleteCompleted(int token,
            Exception exception) {
    }

    /**
     * Empty by default so subclasses that only handle delete or task events need not implement the
     * count result; override to receive it.
     */
    @Override
    public void onCountCompleted(KiiBucket bucket, KiiQuery query, int count,
            Exception errorException) {        
    }
}
