/*
 * Wraps a single FacebookSession built from the consumer key and passes every call straight
 * through to it, so authorization, the activity-result callback, API requests and token or expiry
 * reads and writes all act on that one session.
 */
package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivelor.facebook.sdk.FacebookSession;
import com.brivelor.facebook.sdk.FacebookError;

import java.io.IOException;

class Facebook {

	/**
	 * Created once per wrapper; KiiFacebookConnect.initialize replaces the whole wrapper when the
	 * consumer key changes, which drops any token held here.
	 */
	private FacebookSession session = null;

	Facebook(String consumerkey) {
		session = new FacebookSession(consumerkey);
	}

	
	public void authorize(Activity activity, String[] permissions,
			FacebookSession.DialogListener kiiFacebookDialogListener) {
		session.authorize(activity, permissions, kiiFacebookDialogListener);
	}

	public boolean isSessionValid() {
		return session.isSessionValid();
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		session.authorizeCallback(requestCode, resultCode, data);
	}

	public String request(Bundle parameters) throws IOException, FacebookError {
		return session.request(parameters);
	}

	public String getAccessToken() {
		return session.getAccessToken();
	}
	
	public void setAccessToken(String token) {
		session.setAccessToken(token);
	}

	public void setAccessExpires(long accessExpires) {
		session.setAccessExpires(accessExpires);
	}	
	
	public long getAccessExpires() {
		return session.getAccessExpires();
	}
	
}
