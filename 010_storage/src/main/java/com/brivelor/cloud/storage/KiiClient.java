/*
 * Keeps one process-wide client, created by the first initialize call, that holds the app id, app
 * key, base URL and logged-in user. Static getters read that single instance and return null or
 * false before initialization instead of failing. setCurrentUser and logOut call
 * Utils.checkInitialize first and then write the shared user field. logOut also clears the
 * engine's access token. Task cancellation passes straight to KiiAsyncTastManager.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.worker.KiiAsyncTastManager;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.utils.Utils;

public class KiiClient {

    final String TAG = "KiiClient";

    protected String mAppId;
    protected String mAppKey;
    private String mBaseURL;
    private KiiUser mLoginUser;

    /**
     * Stays null until the first initialize call, which is the case each static getter tests for.
     */
    private static KiiClient mClient = null;

    static KiiClient getInstance() {
        return mClient;
    }

    public static String getBaseURL() {
        if (mClient == null) {
            return null;
        }
        return mClient.mBaseURL;
    }

    public static String getAppId() {
        if (mClient == null) {
            return null;
        }
        return mClient.mAppId;
    }

    public static String getAppKey() {
        if (mClient == null) {
            return null;
        }
        return mClient.mAppKey;
    }

    public static boolean cancelTask(int token) {
        return KiiAsyncTastManager.cancelTask(token);
    }

    protected void setCurrentUser(KiiUser currentUser) {
        Utils.checkInitialize(false);
        // Writes through the static instance, so the user lands on the shared client.
        this.mClient.mLoginUser = currentUser;
    }

    private KiiClient(String appId, String appKey) {
        this.mAppId = appId;
        this.mAppKey = appKey;
    }

    public static void initialize(String appId, String appKey) {
        // Goes through the three-argument overload, so the first-call-only rule also applies here.
        initialize(appId, appKey, ConstantValues.DEFAULT_BASE_URL);
    }

    // Only the first call takes effect; later calls are ignored.
    public static void initialize(String appId, String appKey, String baseURL) {
        if (mClient == null) {
            mClient = new KiiClient(appId, appKey);
            mClient.mBaseURL = baseURL;
        }
    }

    public static String getSDKVersion() {
        return ConstantValues.SDK_VERSION;
    }

    public static KiiUser getCurrentUser() {
        if (mClient == null) {
            return null;
        }
        return mClient.mLoginUser;
    }

    public static boolean isLoggedIn() {
        if (mClient == null) {
            return false;
        }
        // Only checks whether a user object is set. It does not look at any access token.
        return mClient.mLoginUser != null;
    }

    public static void logOut() {
        Utils.checkInitialize(false);
        mClient.mLoginUser = null;
        // Resets both the local user and the engine's stored token, so neither outlives the
        // logout.
        KiiCloudEngine.clearAccessToken();
    }

    public static String getBuildNumber() {
        return ConstantValues.BUILDNUMER;
    }
}
