package com.brivelor.cloud.storage;

import android.net.Uri;
import android.os.Bundle;

import com.brivelor.cloud.storage.utils.Utils;

/**
 * Defines a message received when an object or a bucket was updated, deleted or created. 
 * Received message information should be parsed by {@link PushMessageBundleHelper#parse(Bundle)}
 */
public class PushToAppMessage extends ReceivedMessage {
	enum BucketType {
		READ_WRITE,
		SYNC
	}
	
	private BucketType bucketType;
	private String objectScopeGroupId;
	private String objectScopeUserId;
	private String bucketId;
	private String objectId;
	
	
	/**
	 * bucketType must be "rw" or "sync" or the constructor throws; the other fields may be null.
	 */
	PushToAppMessage(Bundle bundle) {
		super(bundle.getString("sender"), bundle.getString("objectScopeType"));
		this.bucketType = parseBucketType(bundle.getString("bucketType"));
		this.objectScopeGroupId = bundle.getString("objectScopeGroupID");
		this.objectScopeUserId = bundle.getString("objectScopeUserID");
		this.bucketId = bundle.getString("bucketID");
		this.objectId = bundle.getString("objectID");
	}
	
	private KiiGroup getGroup() {
		return KiiGroup.createById(objectScopeGroupId);
	}

	private KiiUser getUser() {
		return KiiUser.createByUri(Uri.parse(Utils.path(ApiConstants.uriPrefix, "users", objectScopeUserId)));
	}
	
	/**
	 * Gets KiiBucket from which KiiObject was updated or deleted.
	 * 
	 * @return KiiBucket, null if a message does not contain KiiBucket.
	 * @see #containsKiiBucket()
	 */
	public KiiBucket getKiiBucket() {
		// Returns null for sync buckets or a missing bucket ID instead of throwing.
		if (!containsKiiBucket()) return null;
		
		ScopeType scopeType = getScopeType();
		if (ScopeType.APP.equals(scopeType)) {
			return Kii.bucket(bucketId);
		} else if (ScopeType.APP_AND_GROUP.equals(scopeType)) {
			return getGroup().bucket(bucketId);
		} else if (ScopeType.APP_AND_USER.equals(scopeType)) {
			return getUser().bucket(bucketId);
		} else {
			// Reached when objectScopeType was absent or unrecognized, since the scope type is
			// then null.
			throw new RuntimeException("Unexpected error!");
		}
	}
	
	/**
	 * Gets KiiObject that was updated or deleted.
	 * 
	 * @return KiiObject, null if a message does not contain KiiObject.
	 * @see #containsKiiObject()        
	 */
	public KiiObject getKiiObject() {
		if (!containsKiiObject()) return null;
		
		String objectUri = null;
		ScopeType scopeType = getScopeType();
		if (ScopeType.APP.equals(scopeType)) {
			objectUri = Utils.path(ApiConstants.uriPrefix, "buckets", bucketId, "objects", objectId);
		} else if (ScopeType.APP_AND_GROUP.equals(scopeType)) {
			objectUri = Utils.path(ApiConstants.uriPrefix, "groups", objectScopeGroupId, "buckets", bucketId, "objects", objectId);
	    } else if (ScopeType.APP_AND_USER.equals(scopeType)) {
	    	objectUri = Utils.path(ApiConstants.uriPrefix, "users", objectScopeUserId, "buckets", bucketId, "objects", objectId);
	    } else {
	    	throw new RuntimeException("Unexpected error!");
	    }
		return KiiObject.createByUri(Uri.parse(objectUri));
	}
	
	/**
	 * Gets KiiFileBucket from which KiiFile was updated or deleted.
	 * 
	 * @return KiiFileBucket, null if a message does not contain KiiFileBucket.
	 * @see #containsKiiFileBucket()
	 */
	public KiiFileBucket getKiiFileBucket() {
		if (!containsKiiFileBucket()) return null;
		
		// File buckets are only supported in user scope; any other scope throws even though
		// containsKiiFileBucket returned true.
		if (ScopeType.APP_AND_USER.equals(getScopeType())) {
			return getUser().fileBucket(bucketId);
		} else {
			throw new RuntimeException("Unexpected error!");
		}
	}
	
	/**
	 * Gets KiiFile that was updated or deleted.
	 * 
	 * @return KiiFile, null if a message does not contain KiiFile.
	 * @see #containsKiiFile()     
	 */
	public KiiFile getKiiFile() {
		if (!containsKiiFile()) return null;
		
		// Files live in a bucket whose ID carries a sync: prefix, e.g. bucket b1 becomes sync:b1.
		String syncBucketId = "sync:" + bucketId;
		String objectUri = Utils.path(ApiConstants.uriPrefix, "users", objectScopeUserId, "buckets", syncBucketId, "objects", objectId);
		
		return KiiFile.createByUri(Uri.parse(objectUri));
	}
	
	/**
	 * Maps the bucket type string; any value other than rw or sync, including null, aborts
	 * parsing.
	 */
	private BucketType parseBucketType(String bucketType) {
		if ("rw".equals(bucketType)) {
			return BucketType.READ_WRITE;
		} else if ("sync".equals(bucketType)) {
			return BucketType.SYNC;
		} else {
			throw new RuntimeException("Unexpected Error!");
		}
	}
	
	/**
	 * Checks whether the message contains KiiFile that was updated or deleted.
	 * 
	 * @return          true if the message contains KiiFile.           
	 */
	public boolean containsKiiFile() {
		
		boolean result = false;
		
		if (containsKiiFileBucket()) {
			if (ScopeType.APP_AND_USER.equals(getScopeType())) {
				result = (objectId != null);
			} 
		}
		return result;
	}
	
	/**
	 * Checks whether the message contains KiiObject that was updated or deleted.
	 * 
	 * @return          true if the message contains KiiObject.       
	 */
	public boolean containsKiiObject()
	{
		boolean result = false;
		
		if (containsKiiBucket()) {
		
			ScopeType scopeType = getScopeType();
			if (ScopeType.APP.equals(scopeType) || 
				ScopeType.APP_AND_GROUP.equals(scopeType) || 
				ScopeType.APP_AND_USER.equals(scopeType)) {
				result = (objectId != null);
			}
		}
		
		return result;
	}
	
	/**
	 * Check whether the message contains KiiBucket from which KiiObject was updated or deleted.
	 * 
	 * @return          true if the message contains KiiBucket.
	 */
	public boolean containsKiiBucket() {
		// Only read/write buckets count as KiiBucket; sync buckets are reported through
		// containsKiiFileBucket.
		return BucketType.READ_WRITE.equals(bucketType) && bucketId != null;
	}
	
	/**
	 * Check whether the message contains KiiFileBucket from which KiiFile was updated or deleted.
	 * 
	 * @return          true if the message contains KiiFileBucket.      
	 */
	public boolean containsKiiFileBucket() {
		return BucketType.SYNC.equals(bucketType) && bucketId != null;
	}
	
	@Override
	public PushMessageBundleHelper.MessageType pushMessageType() {
		return PushMessageBundleHelper.MessageType.PUSH_TO_APP;
	}
}
