/*
 * Receives the outcome of push installation and subscription tasks. A subclass overrides only the
 * hooks for the tasks it starts. Each hook gets the task token and the exception, and the
 * subscription hooks also get their target.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiSubscribable;

/**
 * Callback of the async methods of KiiPushInstallation and KiiPushSubscription. The default
 * methods do nothing.
 */
public abstract class KiiPushCallBack {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	public void onInstallCompleted(int token, Exception exception) {

	}

	public void onUninstallCompleted(int token, Exception exception) {

	}

	/**
	 * This is the bucket-only pair of the subscribe hooks. onSubscribeCompleted below takes any
	 * KiiSubscribable target instead.
	 */
	public void onSubscribeBucketCompleted(int token, KiiBucket target,
			Exception exception) {

	}

	public void onUnSubscribeBucketCompleted(int token, KiiBucket target,
			Exception exception) {

	}

	public void onSubscribeCompleted(int token, KiiSubscribable target,
			Exception exception) {

	}

	public void onUnSubscribeCompleted(int token, KiiSubscribable target,
			Exception exception) {

	}

	/**
	 * isSubscribed carries the answer of the check, next to the target and the exception.
	 */
	public void onCheckSubscriptionCompleted(int token, KiiSubscribable target,
			boolean isSubscribed, Exception exception) {

	}
}
