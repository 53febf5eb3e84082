package com.brivelor.cloud.storage;

import android.os.Bundle;

/**
 * A push message that is neither about a bucket nor sent to a topic: the bundle is the message.
 */
public class DirectPushMessage extends ReceivedMessage {

	private Bundle message;

	DirectPushMessage(Bundle bundle) {
		// The sender is the bundle's "sender" string, and it is null when that key is absent.
		super(bundle.getString("sender"));
		// The bundle itself is stored, not a copy.
		this.message = bundle;
	}

	/**
	 * @return the bundle as it was received
	 */
	public Bundle getMessage() {
		return message;
	}

	@Override
	public PushMessageBundleHelper.MessageType pushMessageType() {
		return PushMessageBundleHelper.MessageType.DIRECT_PUSH;
	}
}
