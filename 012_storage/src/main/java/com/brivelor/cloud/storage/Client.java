/*
 * Keeps the per-app settings and login state that the managers read: the context, id and key come
 * in through the constructor, while the access token and login user are set later through setters
 * and stay null until then. Subclasses decide the server base URL and which user and file managers
 * to hand out.
 */
package com.brivelor.cloud.storage;

import android.content.Context;
import android.util.Log;

import com.brivelor.cloud.storage.dataType.KiiUser;
import com.brivelor.cloud.storage.manager.AuthManager;
import com.brivelor.cloud.storage.manager.FileManager;

/**
 * An Abstract Client.
 * 
 */
public abstract class Client {

	/**
	 * Log tag used by log(), which writes every message at debug level.
	 */
	final String TAG = "KiiClient";

	protected String mAppId;// Application Id

	protected String mAppKey;// Application Key

	protected String mAppName;// Application Name

	protected String mUserAccessToken;// User Access Token

	protected KiiUser mLoginUser;// Login user

	protected Context mContext;// Context

	public Client(Context context, String mAppId, String mAppKey) {
		this.mContext = context;
		this.mAppId = mAppId;
		this.mAppKey = mAppKey;
	}

	public Context getContext() {
		return mContext;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppKey() {
		return mAppKey;
	}

	public String getUserAccessToken() {
		return mUserAccessToken;
	}

	public void setUserAccessToken(String mUserAccessToken) {
		this.mUserAccessToken = mUserAccessToken;
	}

	public KiiUser getloginUser() {
		return mLoginUser;
	}

	public void setLoginUser(KiiUser mLoginUser) {
		this.mLoginUser = mLoginUser;
	}

	/**
	 * Subclasses return the server root address; DefaultClient returns a constant.
	 */
	public abstract String baseURL();

	public abstract AuthManager getKiiUserManager();

	public abstract FileManager getKiiFileManager();

	public void log(String log) {
		Log.d(TAG, log);
	}
}
