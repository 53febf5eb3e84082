package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiACL;
import com.brivelor.cloud.storage.KiiACLEntry;

import java.util.Set;

/**
 * Callback of the async methods of KiiACL. The default methods do nothing.
 */
public abstract class KiiACLCallBack {

	/**
	 * The token pairs the start, cancel and completion events of one call.
	 */
	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	public void onSaveCompleted(int token, KiiACL acl, Exception exception) {

	}

	public void onListACLEntriesCompleted(int token, KiiACL acl,
			Set<KiiACLEntry> entries, Exception exception) {

	}
}
