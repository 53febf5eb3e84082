package com.brivelor.cloud.storage.asynctask;

/**
 * To use this class, please notice:<br>
 * <br>
 * 1. don't hold the Context (such as Activity etc.),to avoid memory leaks<br>
 * <br>
 * 2. check if the data is null, when "onTaskCompleted(int token, boolean
 * isSuccess)" is callback<br>
 */
public abstract class KiiTaskCallBack {

    /**
     * Null unless a task sets it; the shown workers never do.
     */
    protected Exception exception = null;

    /**
     * when the task is completed
     * 
     * @see #getException()
     */
    public abstract void onTaskCompleted(int token, boolean isSuccess);

    /**
     * when the task is progressing
     * 
     * @param token
     *            the task token
     * @param progress
     *            the progress status
     */
    public void onTaskProgressing(int token, int progress) {
    }

    /**
     * when the task is cancel
     * 
     * @param token
     *            the task token
     */
    public void onTaskCancel(int token) {
    }

    /**
     * when the task is started
     * 
     * @param token
     *            the task token
     */
    public void onTaskStart(int token) {
    }

    /**
     * Lets a task record why it failed, so the callback can read it in onTaskCompleted.
     */
    public final void setException(Exception _exception) {
        exception = _exception;
    }

    /**
     * get the exception data
     * 
     * @see #onTaskCompleted(int, boolean)
     */
    public final Exception getException() {
        return exception;
    }

}
