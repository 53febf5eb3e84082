package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.worker.KiiAsyncTastManager;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.utils.Utils;

/**
 * 
 * This class performs the main process of the Cloud Storage.<br>
 * Initialization of the Cloud Storage is performed with 
 * {@link KiiClient#initialize(String, String)} method.
 * 
 */
public class KiiClient {
	final String TAG = "KiiClient";
	private static KiiClient mClient = null;

	/**
	 * Package-private access to the singleton; null until initialize has run.
	 */
	static KiiClient getInstance() {
		return mClient;
	}

	/** Base URL of this SDK **/
	private String mBaseURL;
	protected String mAppId;
	protected String mAppKey;

	private KiiUser mLoginUser;

	/**
	 * Retrieve Base URL of this SDK
	 * 
	 * @return Base URL
	 */
	public static String getBaseURL() {
		// Every static getter returns null (or false) before initialize, instead of throwing.
		if (null == mClient) {
			return null;
		}
		return mClient.mBaseURL;
	}

	/**
	 * Retrieve app ID
	 * 
	 * @return app ID
	 */
	public static String getAppId() {
		if (null == mClient) {
			return null;
		}
		return mClient.mAppId;
	}

	/**
	 * Retrieve app key
	 * 
	 * @return app key
	 */
	public static String getAppKey() {
		if (null == mClient) {
			return null;
		}
		return mClient.mAppKey;
	}

	/**
	 * 
	 * Cancel an asynchronous task.<br>
	 * 
	 * @param token
	 *            Value that is returned when the asynchronous task is started.
	 **/
	public static boolean cancelTask(int token) {
		return KiiAsyncTastManager.cancelTask(token);
	}

	/**
	 * Set {@link KiiUser} that was retrieved from cloud as current logged in User.
	 * 
	 * @param user
	 *            requested {@link KiiUser}
	 */
	void setCurrentUser(KiiUser user) {
		// Must run before dereferencing mClient, since the singleton is null until initialize is
		// called.
		Utils.checkInitialize(false);
		mClient.mLoginUser = user;
	}

	private KiiClient(String appID, String appKey) {
		this.mAppId = appID;
		this.mAppKey = appKey;
	}

	/**
	 * Initialize the SDK with {@code appID} and {@code appKey} and {@code baseUrl} default url: https://api.brivelor.com/app/api
	 * 
	 * @param appID
	 *            app ID
	 * @param appKey
	 *            app key
	 */
	public static void initialize(String appID, String appKey) {
		initialize(appID, appKey, ConstantValues.DEFAULT_BASE_URL);
	}
	
	/**
	 * Initialize the SDK with {@code appID} and {@code appKey} and {@code baseUrl} custom url
	 * 
	 * @param appID
	 *            app ID
	 * @param appKey
	 *            app key
	 * @param baseUrl
	 *            custom base url
	 */
	public static void initialize(String appID, String appKey, String baseUrl) {
		// Only the first call creates the client; later calls with other IDs, keys or base URL are
		// ignored, so the SDK cannot be re-initialized to another app in the same process.
		if (mClient == null) {
			mClient = new KiiClient(appID, appKey);
			// The base URL is stored here rather than in the constructor, so the two-argument
			// initialize passes the default through this same path.
			mClient.mBaseURL = baseUrl; // allows custom url
		}
	}

	/**
	 * Get version string of the SDK.
	 * 
	 * @return SDK version
	 */
	public static String getSDKVersion() {
		return ConstantValues.SDK_VERSION;
	}

	/**
	 * Get the current user.
	 * 
	 * @return current logged in user
	 */
	public static KiiUser getCurrentUser() {
		if (null == mClient) {
			return null;
		}
		return mClient.mLoginUser;
	}

	/**
	 * Check if user is logged in.
	 * 
	 * @return true when current user exists<p>
	 * false when current user doesn't exist
	 */
	public static boolean isLoggedIn() {
		if (null == mClient) {
			return false;
		}
		return mClient.mLoginUser != null;
	}

	/**
	 * Log out: clear the current user and the access token.
	 */
	public static void logOut() {
		Utils.checkInitialize(false);
		// The user is cleared before the access token; both must be cleared so isLoggedIn and
		// later requests agree.
		mClient.mLoginUser = null;
		KiiCloudEngine.clearAccessToken();
	}

	public static String getBuildNumber() {
		return ConstantValues.BUILDNUMER;
	}
}
