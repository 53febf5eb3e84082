/*
 * Uploads or pushes an event on a worker thread, then reports the outcome to the callback method
 * that matches the same task type. run dispatches on type and records any exception instead of
 * letting it escape. executeCompletionCallback, called afterwards, passes the event and that
 * exception, which is null on success, to onUploadCompleted or onPushCompleted.
 */
package com.brivelor.cloud.analytics.impl.async;

import com.brivelor.cloud.analytics.KiiEvent;
import com.brivelor.cloud.analytics.callback.KiiEventCallback;

public class EventTask implements Runnable, KiiTask {

    // member vars
	private Exception e;
	private TaskType type;
	private KiiEvent target;
	private KiiEventCallback callback;

	public static enum TaskType {
	    UPLOAD,
	    PUSH
	};

	// methods
	public EventTask(TaskType type, KiiEvent target, KiiEventCallback callback) {
		this.type = type;
		this.target = target;
		this.callback = callback;
	}
	
	public void setExeption(Exception e) {
		this.e = e;
	}

	public Exception getException() {
		return e;
	}

	public void executeCompletionCallback() {
	    switch (type) {
	    case UPLOAD:
	        callback.onUploadCompleted(target, e);
	        break;
	    case PUSH:
	        callback.onPushCompleted(target, e);
	        break;
        default:
            throw new RuntimeException("Unknown type");
	    }
	}

	public void run() {
        switch (type) {
        case UPLOAD:
            doUpload();
            break;
        case PUSH:
            doPush();
            break;
        default:
            throw new RuntimeException("Unknown type");
        }
	}

	private void doUpload() {
	    try {
            target.upload();
        } catch (Exception e) {
            this.e = e;
        }
	}

    private void doPush() {
        try {
            target.push();
        } catch (Exception e) {
            this.e = e;
        }
    }

}
