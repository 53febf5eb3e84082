package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;

/**
 * The default methods do nothing. Override only the events the caller needs, and match them up by
 * token.
 */
public abstract class KiiUserCallBack {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	public void onLoginCompleted(int token, boolean success,
			KiiUser resultObject, Exception exception) {

	}

	public void onRegisterCompleted(int token, boolean success,
			KiiUser resultObject, Exception exception) {

	}

	public void onChangePasswordCompleted(int token, boolean success,
			Exception exception) {

	}

	public void onUpdateCompleted(int token, boolean success,
			KiiUser resultObject, Exception exception) {

	}

	public void onDeleteCompleted(int token, boolean success,
			Exception exception) {

	}

	/**
	 * Unlike onUpdateCompleted, this event passes no KiiUser, so read the refreshed state from the
	 * object that was refreshed.
	 */
	public void onRefreshCompleted(int token, boolean success,
			Exception exception) {

	}

}
