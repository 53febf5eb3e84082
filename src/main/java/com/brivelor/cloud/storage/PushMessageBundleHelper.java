package com.brivelor.cloud.storage;

import android.os.Bundle;

import com.brivelor.cloud.storage.utils.Log;

/**
 * Turns a push Bundle into one of three ReceivedMessage subclasses by inspecting its keys.
 */
public class PushMessageBundleHelper {

	private static final String TAG = "PushMessageBundleHelper";
	
	/**
	 * Defines the type of received message from Kii Cloud.
	 *
	 */
	public enum MessageType {
		/**
		 * Defines a message about a KiiBucket or KiiObject
		 */
		PUSH_TO_APP,
		/**
		 * Defines a message sent to a KiiTopic
		 * @see KiiTopic#sendMessage(KiiPushMessage message)
		 */
		PUSH_TO_USER,
		/**
		 * Defines any other message
		 */
		DIRECT_PUSH
	}

	/**
	 * Parses a push message bundle received from Kii Cloud.
	 * 
	 * @param bundle The bundle received
	 * @return ReceivedMessage object containing received message information including message type, related KiiBucket, KiiObject, KiiFileBucket or KiiFile from Kii Cloud. 
	 * 
	 */
	public static ReceivedMessage parse(Bundle bundle) {
		// Even if the bundle is parsed from Intent, user can create a bundle 
		// in any way. Thus the following assumption should be checked. 
		if(bundle == null || bundle.isEmpty()) {
			throw new IllegalArgumentException("Bundle is null or empty.");
		}

		// for debugging
		Log.v(TAG, bundle.toString());
		
		// Only bundles whose origin is exactly "EVENT" are treated as bucket or object events; the
		// check runs before the topic check, so an event bundle with a topic key is still an app
		// message.
		if("EVENT".equals(bundle.getString("origin"))) {
			if (!hasRequiredFields(bundle)) {
				throw new IllegalArgumentException ("Bundle misses required fields");
			}
			
			return new PushToAppMessage(bundle);
		} else if(isTopicMessage(bundle)) {
			return new PushToUserMessage(bundle);
		} else {
			return new DirectPushMessage(bundle);
		}
	}

	private static boolean hasRequiredFields (Bundle bundle) {
		// Presence only matters here; a key mapped to null or an empty string still passes.
		String[] requiredKeys = new String[]{"origin", "bucketType", "bucketID","sender"};
		boolean hasAllRequiredFields = true;
		// we only check whether a key appears in bundle, not check its value is empty or not
		for (String key : requiredKeys) {
			if (!bundle.containsKey(key)) {
				hasAllRequiredFields = false;
				break;
			}
		}
		return hasAllRequiredFields;
	}
	
	private static boolean isTopicMessage (Bundle bundle) {
		return bundle.containsKey("topic");
	}
}
