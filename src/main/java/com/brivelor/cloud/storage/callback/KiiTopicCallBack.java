package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiPushMessage;
import com.brivelor.cloud.storage.KiiTopic;

/**
 * Callback of the async methods of KiiTopic. The default methods do nothing.
 */
public abstract class KiiTopicCallBack {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	public void onSaveCompleted(int token, KiiTopic target, Exception exception) {

	}

	/**
	 * Both the topic and the sent message are passed back, so one callback can serve several
	 * sends.
	 */
	public void onSendMessageCompleted(int token, KiiTopic target,
			KiiPushMessage message, Exception exception) {

	}

	public void onDeleteCompleted(int token, Exception exception) {

	}
}
