/*
 * Installs or uninstalls push for one registration id on a background thread and reports the
 * result through KiiPushCallBack. run() calls install or uninstall on the KiiPushInstallation with
 * regId, storing any exception rather than throwing it. executeCompletionCallback then passes that
 * exception, null on success, to onInstallCompleted or onUninstallCompleted. None of the callback
 * methods checks the callback for null, so each one needs a non-null callback.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiPushInstallation;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;

/**
 * Implementation of async mechanism for InstallationCallback.
 */
public class KiiPushInstallationTask implements KiiTask, Runnable {

    public enum TaskType {
        INSTALL,
        UNINSTALL
    }

    TaskType type;
    KiiPushCallBack callback;
    KiiPushInstallation installation;
    /**
     * Passed unchanged to both install and uninstall.
     */
    String regId;
    Exception exception;
    int taskId;

    /**
     * Constructor.
     * @param target KiiPushInstallation instance
     * @param callback KiiPushCallback instance
     * @param registrationId registration id
     * @param type task type
     */
    public KiiPushInstallationTask(KiiPushInstallation target,
    		String registrationId,
            KiiPushCallBack callback,
            TaskType type) {
        this.callback = callback;
        this.installation = target;
        this.regId = registrationId;
        this.type = type;
    }

    @Override
    public void run() {
        // A null type throws NullPointerException here instead of reaching the default branch.
        switch(this.type){
        case INSTALL:
            install();
            break;
        case UNINSTALL:
            uninstall();
            break;
        default:
            throw new RuntimeException("Unknown type");
        }
    }

    private void install() {
        try{
            installation.install(this.regId);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void uninstall() {
        try{
            installation.uninstall(this.regId);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    @Override
    public int getTaskId() {
        return this.taskId;
    }

    @Override
    public void setTaskId(int id) {
        this.taskId = id;
    }

    @Override
    public void setExeption(Exception ex) {
        this.exception = ex;
    }

    @Override
    public Exception getException() {
        return this.exception;
    }

    @Override
    public void executeCompletionCallback() {
        // taskId is the value given to setTaskId, and is 0 if the task ran without going through
        // KiiTaskExecutor.execute.
        switch(this.type){
        case INSTALL:
            callback.onInstallCompleted(taskId, exception);
            break;
        case UNINSTALL:
            callback.onUninstallCompleted(taskId, exception);
            break;
        default:
            throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public void executeStartCallback() {
        callback.onTaskStart(this.taskId);
    }

    @Override
    public void executeCancelCallback() {
        callback.onTaskCancel(this.taskId);
    }
}
