/*
 * Concrete client bound to one fixed base URL that creates one AuthManager and one FileManager at
 * construction, each given this client. Every getter call returns those same two instances.
 */
package com.brivelor.cloud.storage;

import android.content.Context;

import com.brivelor.cloud.storage.manager.AuthManager;
import com.brivelor.cloud.storage.manager.FileManager;

public class DefaultClient extends Client {

	private AuthManager mUserManager;

	private FileManager mFileManager;

	static final String BASE_URL = "https://dev-api.example:12110";

	public DefaultClient(Context context, String mAppId, String mAppKey) {
		super(context, mAppId, mAppKey);
		mUserManager = new AuthManager(this);
		mFileManager = new FileManager(this);
	}

	@Override
	public String baseURL() {
		return BASE_URL;
	}

	@Override
	public AuthManager getKiiUserManager() {
		return mUserManager;
	}

	@Override
	public FileManager getKiiFileManager() {
		return mFileManager;
	}

}
