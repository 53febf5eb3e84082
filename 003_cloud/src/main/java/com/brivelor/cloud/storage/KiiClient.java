/*
 * Holds a single process-wide client with app id, app key, base URL and the logged-in user.
 * initialize must run first; until then the id, key, URL and user getters return null and
 * isLoggedIn returns false. Login state is only whether a user is stored, and logOut clears both
 * that user and the engine's access token.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.worker.KiiAsyncTastManager;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.utils.Utils;

public class KiiClient {

	final String TAG = "KiiClient";
	private static KiiClient mClient = null;
	protected String mAppId;
	protected String mAppKey;
	private KiiUser mLoginUser;
	private String mBaseURL;

	static KiiClient getInstance() {
		return mClient;
	}

	public static String getBaseURL() {
		if (mClient == null)
			return null;
		return mClient.mBaseURL;
	}

	public static String getAppId() {
		if (mClient == null)
			return null;
		return mClient.mAppId;
	}

	public static String getAppKey() {
		if (mClient == null)
			return null;
		return mClient.mAppKey;
	}

	protected  void setCurrentUser(KiiUser user) {
		Utils.checkInitialize(false);
		mClient.mLoginUser = user;
	}

	/**
	 * Delegates to the shared token registry, so it cancels file, object and user tasks alike.
	 */
	public static boolean cancelTask(int token) {
		return KiiAsyncTastManager.cancelTask(token);
	}

	private KiiClient(String appId, String appKey) {
		mAppId = appId;
		mAppKey = appKey;
	}

	public static void initialize(String appId, String appKey) {
		initialize(appId, appKey, ConstantValues.DEFAULT_BASE_URL);
	}

	/**
	 * Only the first call takes effect; later calls, even with a different server URL, are
	 * ignored.
	 */
	public static void initialize(String appId, String appKey, String serverUrl) {
		if (mClient == null) {
			mClient = new KiiClient(appId, appKey);
			mClient.mBaseURL = serverUrl;
		}
	}

	public static String getSDKVersion() {
		return ConstantValues.SDK_VERSION;
	}

	public static KiiUser getCurrentUser() {
		if (mClient == null)
			return null;
		return mClient.mLoginUser;
	}

	public static boolean isLoggedIn() {
		if (mClient == null)
			return false;
		if (mClient.mLoginUser != null)
			return true;
		return false;
	}

	public static void logOut() {
		Utils.checkInitialize(true);
		mClient.mLoginUser = null;
		KiiCloudEngine.clearAccessToken();
	}

}
