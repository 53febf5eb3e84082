/*
 * Wraps a user operation's response and returns its user, either set directly or parsed from the
 * first entity when the status is 200.
 */
package com.brivelor.cloud.storage.response;

import com.brivelor.cloud.storage.dataType.KiiUser;

public class UserResult extends Result {
	public static final int ACTION_TYPE_CREATED_COMPLETED = 0;
	public static final int ACTION_TYPE_LOGIN_COMPLETED = 1;
	public static final int ACTION_TYPE_RESETPWD_COMPLETED = 2;
	public static final int ACTION_TYPE_UPDATED_COMPLETED = 3;
	KiiUser mUser;

	public UserResult(ApiResponse response) {
		super(response);
	}

	/**
	 * @hide
	 * 
	 * @param user
	 */
	public void setKiiUser(KiiUser user) {
		mUser = user;
	}

	public KiiUser getKiiUser() {
		// A user once found is cached, and a failed lookup leaves it null so later calls try
		// again.
		if (mUser == null && isAvailable()) {
			if (getResult(KiiUser.class) != null) {
				mUser = getResult(KiiUser.class);
			}
		}
		return mUser;
	}
}
