package com.brivelor.cloud.internal.async;

import com.brivelor.cloud.async.executor.KiiTask;
import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;
import com.brivelor.cloud.storage.callback.KiiACLCallBack;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.util.Set;

/**
 * A task whose work is executeTask() and whose outcome goes to a callback on the main looper.
 * The callback's type and the callback id choose the method that is called: for KiiACLCallBack,
 * 1 is save and 2 is listACLEntries; a KiiBucketCallBack hears of a delete; a KiiQueryCallBack of
 * a query. A task with another callback overrides executeCompletionCallback.
 */
public abstract class CallbackTask implements KiiTask, Runnable {

    private final int callbackId;
    private final Object callback;
    /**
     * Starts as an empty result, so setExeption and getException work before run replaces it.
     */
    protected TaskResult taskResult = new TaskResult();
    private int taskId;

    /**
     * callback may be null. Every dispatch then does nothing, because instanceof is false for
     * null.
     */
    public CallbackTask(int callbackId, Object callback) {
        this.callbackId = callbackId;
        this.callback = callback;
    }

    /**
     * Does the work on a pool thread. A failure goes into the returned result, not out.
     */
    public abstract TaskResult executeTask();

    @Override
    public void run() {
        // Replaces the whole result. A failure stored through setExeption before run is lost.
        taskResult = executeTask();
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(int id) {
        taskId = id;
    }

    @Override
    public void setExeption(Exception e) {
        taskResult.exception = e;
    }

    @Override
    public Exception getException() {
        return taskResult.exception;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executeCompletionCallback() {
        // Callback types are tested in this order. A callback that implements several of these
        // interfaces is treated as the first match.
        if (callback instanceof KiiACLCallBack) {
            KiiACLCallBack cb = (KiiACLCallBack) callback;
            // Any id other than 1 is taken as a listing, so a new KiiACLCallBack operation needs
            // its own branch here.
            if (callbackId == 1) {
                cb.onSaveCompleted(taskId, (KiiACL) taskResult.target, taskResult.exception);
            } else {
                cb.onListACLEntriesCompleted(taskId, (KiiACL) taskResult.target,
                        (Set<KiiACLEntry>) taskResult.result, taskResult.exception);
            }
        } else if (callback instanceof KiiBucketCallBack) {
            ((KiiBucketCallBack<?>) callback).onDeleteCompleted(taskId, taskResult.exception);
        } else if (callback instanceof KiiQueryCallBack) {
            ((KiiQueryCallBack<Object>) callback).onQueryCompleted(taskId,
                    (KiiQueryResult<Object>) taskResult.result, taskResult.exception);
        }
    }

    @Override
    public void executeStartCallback() {
        // A callback of any other type, or null, gets no start notice.
        if (callback instanceof KiiACLCallBack) {
            ((KiiACLCallBack) callback).onTaskStart(taskId);
        } else if (callback instanceof KiiBucketCallBack) {
            ((KiiBucketCallBack<?>) callback).onTaskStart(taskId);
        } else if (callback instanceof KiiQueryCallBack) {
            ((KiiQueryCallBack<?>) callback).onTaskStart(taskId);
        }
    }

    @Override
    public void executeCancelCallback() {
        if (callback instanceof KiiACLCallBack) {
            ((KiiACLCallBack) callback).onTaskCancel(taskId);
        } else if (callback instanceof KiiBucketCallBack) {
            ((KiiBucketCallBack<?>) callback).onTaskCancel(taskId);
        } else if (callback instanceof KiiQueryCallBack) {
            ((KiiQueryCallBack<?>) callback).onTaskCancel(taskId);
        }
    }
}
