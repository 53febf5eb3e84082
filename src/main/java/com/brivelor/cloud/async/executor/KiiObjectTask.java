/*
 * Runs one storage operation on a KiiObject, chosen by TaskType, as a Runnable for
 * KiiTaskExecutor, which sets the task id before submitting it. run() sends the task to a private
 * helper that calls the matching KiiObject method and stores any thrown exception instead of
 * letting it escape. executeCompletionCallback then uses the same type to pick the
 * KiiObjectCallBack method, passing that exception, or null on success. A null callback makes all
 * three callback methods no-ops.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

public class KiiObjectTask implements KiiTask, Runnable {

    public enum TaskType {
        SAVE,
        SAVE_ALLFIELDS,
        DELETE,
        REFRESH,
        DELETE_BODY
    }

    TaskType type;
    KiiObjectCallBack callback;
    KiiObject target;
    Exception exception;
    /**
     * Extra values from the constructor's varargs; only the two save types read them, and only
     * arguments[0], as a Boolean.
     */
    Object[] arguments;
    /**
     * Stays 0 until setTaskId is called; KiiTaskExecutor.execute assigns it from TaskMap before
     * the task is submitted.
     */
    int taskId;

    public KiiObjectTask(TaskType type, KiiObject target,
            KiiObjectCallBack callback, Object...args) {
        this.type = type;
        this.callback = callback;
        this.target = target;
        this.arguments = args;
    }

    @Override
    public void run() {
        // A null type makes this switch throw NullPointerException; the default branch is reached
        // only by a constant with no case.
        switch (type){
        case SAVE:
            save();
            break;
        case SAVE_ALLFIELDS:
            saveAllFields();
            break;
        case DELETE:
            delete();
            break;
        case REFRESH:
            refresh();
            break;
        case DELETE_BODY:
            deleteBody();
            break;
        default:
            throw new RuntimeException("Unknown type.");
        }
    }

    private void save() {
        try{
            // With no extra arguments the varargs array is empty, so the plain save() runs; when
            // arguments[0] is not a Boolean, neither save call is made and no exception is
            // recorded.
            if(arguments != null && arguments.length > 0){
                if(arguments[0] instanceof Boolean){
                    target.save((Boolean)arguments[0]);
                }
            }else{
                target.save();
            }
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void saveAllFields() {
        try{
            // A missing or non-Boolean flag becomes a RuntimeException here, which the catch below
            // stores as the task's exception.
            if(arguments == null || arguments.length <= 0)
                throw new RuntimeException("Unexpected error");

            if(!(arguments[0] instanceof Boolean))
                throw new RuntimeException("Unexpected error");

            target.saveAllFields((Boolean)arguments[0]);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void delete() {
        try{
            target.delete();
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void deleteBody(){
        try{
            target.deleteBody();
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void refresh() {
        try{
            target.refresh();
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
        return exception;
    }

    @Override
    public void executeCompletionCallback() {
        if(this.callback == null){
            return;
        }
        switch (type){
        case SAVE:
        case SAVE_ALLFIELDS:
            // Both save types report through onSaveCompleted with the same target; a delete
            // reports only the id and exception.
            callback.onSaveCompleted(taskId, target, exception);
            break;
        case DELETE:
            callback.onDeleteCompleted(taskId, exception);
            break;
        case REFRESH:
            callback.onRefreshCompleted(taskId, target, exception);
            break;
        case DELETE_BODY:
            callback.onDeleteBodyCompleted(taskId, target, exception);
            break;
        default:
            throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public void executeStartCallback() {
        if(this.callback == null){
            return;
        }
        callback.onTaskStart(this.taskId);
    }

    @Override
    public void executeCancelCallback() {
        if(this.callback == null){
            return;
        }

        callback.onTaskCancel(this.taskId);
    }
}
