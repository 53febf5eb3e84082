/*
 * Does push subscription work on a background thread: subscribing to or unsubscribing from a
 * bucket or any KiiSubscribable, and checking whether a KiiSubscribable is subscribed. run()
 * picks, by type, a helper that calls KiiPushSubscription and stores any exception.
 * executeCompletionCallback then reports the matching target, the check result and that exception
 * to KiiPushCallBack. The constructor used must match the type, because each constructor fills
 * only the fields that its types read.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiPushSubscription;
import com.brivelor.cloud.storage.KiiSubscribable;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;

/**
 * Executor task for push subscription(/bucket).
 *
 */
public class KiiPushSubscriptionTask implements KiiTask, Runnable {

	public enum TaskType {
		SUBSCRIBE_BUCKET,
		UNSUBSCRIBE_BUCKET,
        SUBSCRIBE,
        UNSUBSCRIBE,
        CHECK_SUBSCTIPTION
	}

	TaskType type;
	KiiPushCallBack callback;
	KiiPushSubscription subscription;
	/**
	 * Set only by the bucket constructor; null for tasks built with the KiiSubscribable
	 * constructor.
	 */
	KiiBucket bucket;
	/**
	 * Set only by the second constructor, so SUBSCRIBE, UNSUBSCRIBE and CHECK_SUBSCTIPTION need
	 * that constructor; a bucket task leaves this null.
	 */
	KiiSubscribable subscribable;
	String regId;
    /**
     * Result of CHECK_SUBSCTIPTION; it stays false when the check throws, so a false alongside a
     * non-null exception means the check did not finish.
     */
    boolean subscribed;
	Exception exception;
	int taskId;


	/**
	 * Constructor.
	 * @param type TaskType
	 * @param target target SDK instance
	 * @param bucket bucket to subscribe.
	 * @param regId registration id.
	 * @param callback callback class
	 */
	public KiiPushSubscriptionTask(TaskType type, KiiPushSubscription target,
			KiiBucket bucket,
			String regId,
			KiiPushCallBack callback) {
		this.type = type;
		this.callback = callback;
		this.subscription = target;
		this.bucket = bucket;
		this.regId = regId;
	}

	/**
     * Constructor.
     * @param type TaskType
     * @param target target SDK instance
     * @param subscribable target instance which implements KiiSubscribable
     * @param callback callback class
     */
    public KiiPushSubscriptionTask(TaskType type, KiiPushSubscription target,
            KiiSubscribable subscribable,
            KiiPushCallBack callback) {
        // bucket and regId stay null with this constructor.
        this.type = type;
        this.callback = callback;
        this.subscription = target;
        this.subscribable = subscribable;
    }

	@Override
	public void run() {
		switch(type){
		case SUBSCRIBE_BUCKET:
		    subscribeBucket();
			break;
		case UNSUBSCRIBE_BUCKET:
		    unsubscribeBucket();
			break;
        case SUBSCRIBE:
            subscribe();
            break;
        case UNSUBSCRIBE:
            unsubscribe();
            break;
        case CHECK_SUBSCTIPTION:
            checkSubscription();
            break;
		default:
			throw new RuntimeException("Unknown type");
		}
	}

    private void checkSubscription() {
        try{
            // Only this branch writes subscribed; the other types never change it.
            subscribed = subscription.isSubscribed(subscribable);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void subscribeBucket() {
        try{
            subscription.subscribeBucket(bucket);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void unsubscribeBucket() {
        try{
            subscription.unsubscribeBucket(bucket);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void subscribe() {
        try{
            subscription.subscribe(subscribable);
        }catch(Exception ex){
            this.exception = ex;
        }
    }

    private void unsubscribe() {
        try{
            subscription.unsubscribe(subscribable);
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
		switch (type){
		case SUBSCRIBE_BUCKET:
		    // Bucket types report the bucket and the subscribable types report the subscribable,
		    // each with the exception stored by run(), or null on success.
		    callback.onSubscribeBucketCompleted(taskId, bucket, exception);
			break;
		case UNSUBSCRIBE_BUCKET:
		    callback.onUnSubscribeBucketCompleted(taskId, bucket, exception);
			break;
        case SUBSCRIBE:
            callback.onSubscribeCompleted(taskId, subscribable, exception);
            break;
        case UNSUBSCRIBE:
            callback.onUnSubscribeCompleted(taskId, subscribable, exception);
            break;
        case CHECK_SUBSCTIPTION:
            callback.onCheckSubscriptionCompleted(taskId,subscribable,subscribed,exception);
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
