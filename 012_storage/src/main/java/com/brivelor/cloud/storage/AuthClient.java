package com.brivelor.cloud.storage;

import android.content.Context;

import com.brivelor.cloud.storage.manager.AuthManager;
import com.brivelor.cloud.storage.manager.FileManager;

/**
 * Client whose base URL can be changed after construction, and which supplies no file manager.
 */
public class AuthClient extends Client {

	static final String DEFAULT_BASE_URL = "https://api-dev.example:12110";

	private String mBaseURL = null;

	private AuthManager mUserManager = null;

	public AuthClient(final Context context, final String appId, final String appKey) {
		super(context, appId, appKey);
		// The manager is built before the URL is set, so it must not read baseURL() while it is
		// being constructed.
		mUserManager = new AuthManager(this);
		mBaseURL = DEFAULT_BASE_URL;
	}

	public void setBaseURL(final String url) {
		mBaseURL = url;
	}

	@Override
	public String baseURL() {
		return mBaseURL;
	}

	@Override
	public AuthManager getKiiUserManager() {
		return mUserManager;
	}

	@Override
	public FileManager getKiiFileManager() {
		// Always null, so callers of getKiiFileManager() on this client must handle a missing file
		// manager.
		return null;
	}

}
