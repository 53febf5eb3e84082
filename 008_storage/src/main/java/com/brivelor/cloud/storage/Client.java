package com.brivelor.cloud.storage;

import android.content.Context;
import android.util.Log;

import com.brivelor.cloud.storage.dataType.KiiUser;
import com.brivelor.cloud.storage.manager.AuthManager;
import com.brivelor.cloud.storage.manager.FileManager;

/**
 * Client
 */
public abstract class Client {
    /**
     * log tag
     */
    final String TAG = "KiiClient";

    protected Context mContext;
    /**
     * app_id
     */
    protected String mAppId;
    /**
     * app key
     */
    protected String mAppKey;

    /**
     * app name
     */
    protected String mAppName;

    /**
     * current owner user access token
     */
    protected String mUserAccessToken;

    /**
     * current login's User
     */
    protected KiiUser mLoginUser;

    /**
     * Version string reported by getSDKVersion(); static, so every client instance reports the
     * same value.
     */
    private static final String SDK_VERSION = "1-r20654";


    /**
     * default constructor
     *
     * @param context Context
     * @param app_id  KiiCloud app id
     * @param app_key KiiCloud app key
     */
    public Client(Context context, String app_id, String app_key) {
        // Values are stored as given with no checks; an empty app id is only rejected later, when
        // an EntityManager calls assertValidApplicationName().
        this.mContext = context;
        this.mAppId = app_id;
        this.mAppKey = app_key;
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * get sdk_version
     */
    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * return app_id
     */
    public String getAppId() {
        return this.mAppId;
    }

    /**
     * return app_key
     */
    public String getAppKey() {
        return this.mAppKey;
    }

    /**
     * get current  access_token
     */
    public String getUserAccessToken() {
        return this.mUserAccessToken;
    }

    /**
     * set user's AccessToken
     *
     * @param token
     */
    public void setUserAccessToken(String token) {
        // Plain field assignment; null is accepted and simply clears the token that
        // getUserAccessToken() returns.
        this.mUserAccessToken = token;
    }


    /**
     * get loginUser
     *
     * @return KiiUser
     */
    public KiiUser getloginUser() {
        return this.mLoginUser;
    }

    /**
     * set login User
     *
     * @param user
     */
    public void setLoginUser(KiiUser user) {
        // Stored as given; null clears the current login user.
        this.mLoginUser = user;
    }


    public abstract AuthManager getKiiUserManager();

    public abstract String getBaseURL();


    /**
     * log
     *
     * @param msg
     */
    public void log(String msg) {
        // All client logging goes to the debug level under the tag held in TAG.
        Log.d(TAG, msg);
    }


    public abstract FileManager getKiiFileManager();


}
