package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.utils.Utils;

/**
 * Defines the abstract class for a message received via push.
 */
public abstract class ReceivedMessage {
	enum ScopeType {
		APP,
		APP_AND_GROUP,
		APP_AND_USER
	};
	
	private ScopeType scopeType;
	private String sender;

	/**
	 * The scope type string must match an enum name exactly, e.g. "APP_AND_USER"; anything else
	 * leaves it null.
	 */
	ReceivedMessage(String sender, String scopeType) {
		this.sender = sender;
		setScopeType(scopeType);
	}

	/**
	 * Leaves the scope type null.
	 */
	ReceivedMessage( String sender) {
		this.sender = sender;
	}
	
	/**
	 * Gets the user who sent the message.
	 * 
	 * @return the user who sent the message, or null if not available.
	 */
	public KiiUser getSender() {
		if(sender == null) {
			return null;
		}
		return KiiUser.createByUri(Uri.parse(Utils.path(ApiConstants.uriPrefix, "users", sender)));
	}
	
	/**
	 * Gets the type of subscribed push message.
	 * 
	 * @return the type of subscribed push message.
	 */
	public abstract PushMessageBundleHelper.MessageType pushMessageType();
	
	/**
	 * valueOf throws on null or unknown names; both are turned into a null scope type instead.
	 */
	private void setScopeType(String scopeType) {
		try {
			this.scopeType = ScopeType.valueOf(scopeType);
		} catch (Exception e) {
			this.scopeType = null;
		}
	}
	
	ScopeType getScopeType() {
		return scopeType;
	}
}
