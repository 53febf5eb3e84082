/*
 * Wraps a push bundle that carries a topic key, copying the sender, scope type, group or user ID
 * and topic name out of it at construction. getKiiTopic rebuilds the topic from these fields,
 * picking its scope from the scope type, and containsKiiTopic tells callers whether that call will
 * return a topic.
 */
package com.brivelor.cloud.storage;

import android.net.Uri;
import android.os.Bundle;

import com.brivelor.cloud.storage.utils.Utils;

/**
 * Defines a message sent to a topic via KiiTopic#sendMessage(KiiPushMessage)
 * @see KiiTopic#sendMessage(KiiPushMessage)
 */
public class PushToUserMessage extends ReceivedMessage {
	private String groupId;
	private String userId;
	private String topic;
	
	PushToUserMessage(Bundle bundle) {
		super(bundle.getString("sender"), bundle.getString("objectScopeType"));
		this.groupId = bundle.getString("objectScopeGroupID");
		this.userId = bundle.getString("objectScopeUserID");
		this.topic = bundle.getString("topic");
	}
	
	public KiiTopic getKiiTopic() {
		if (!containsKiiTopic()) return null;
		
		KiiTopic topic = null;
		ScopeType scopeType = getScopeType();
		
		// APP passes a null scope, which KiiTopic treats as an app scope topic.
		if (ScopeType.APP.equals(scopeType)) {
			topic = new KiiTopic(null, this.topic);
		} else if (ScopeType.APP_AND_GROUP.equals(scopeType)) {
			KiiGroup group = getGroup();
			topic = new KiiTopic(group, this.topic);
		} else if (ScopeType.APP_AND_USER.equals(scopeType)) {
	    	KiiUser user = getUser();
			topic = new KiiTopic(user, this.topic);
	    } else {
	    	throw new RuntimeException("Unexpected Error.");
	    }
		
		return topic;
	}
	
	public boolean containsKiiTopic()
	{
    	// A missing scope type, or one that is not an exact enum name, leaves getScopeType null,
    	// so such a message reports no topic.
    	return topic!=null && getScopeType()!=null;
	}
	
	private KiiGroup getGroup() {
		return KiiGroup.createById(groupId);
	}

	private KiiUser getUser() {
		return KiiUser.createByUri(Uri.parse(Utils.path(ApiConstants.uriPrefix, "users", userId)));
	}
	
	@Override
	public PushMessageBundleHelper.MessageType pushMessageType() {
		return PushMessageBundleHelper.MessageType.PUSH_TO_USER;
	}
}
