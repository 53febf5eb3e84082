package com.brivelor.cloud.storage;

import com.brivelor.cloud.internal.async.TaskManager;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.photocolle._PhotoColleInternalBridge;
import com.brivelor.cloud.storage.social.KiiFacebookConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.social.TokenStore;
import com.brivelor.cloud.storage.social.twitter._KiiTwitterInternalBridge;
import com.brivelor.cloud.storage.utils.Utils;

import java.util.List;

/**
 * Entry point of the SDK. Holds the application id and key, the base URL and
 * the current user.
 */
public final class Kii {

    // //////////////////////////////////////////
    //
    // class fields
    //
    // //////////////////////////////////////////
    private static Kii instance = null;

    // //////////////////////////////////////////
    //
    // instance fields
    //
    // //////////////////////////////////////////
    protected String appId;

    protected String appKey;

    private String baseUrl;

    private KiiUser currentUser;

    private Site site;

    private static long accessTokenExpiration = 0;

    // //////////////////////////////////////////
    //
    // class methods
    //
    // //////////////////////////////////////////
    static Kii getInstance() {
        // Null until one of the initialize overloads has run; callers in this package must expect
        // that.
        return instance;
    }

    /**
     * @return KiiApp's base URL, null if
     * {@code Kii#initialize(String, String)} or {@code Kii#initialize(String,
     * String,String)} is not called.
     */
    public static String getBaseURL() {
        if (null == instance) {
            return null;
        }
        return instance.baseUrl;
    }

    public static String getAppId() {
        if (null == instance) {
            return null;
        }
        return instance.appId;
    }

    public static String getAppKey() {
        if (null == instance) {
            return null;
        }
        return instance.appKey;
    }

    public static boolean cancelTask(int taskId) {
        return TaskManager.cancel(taskId);
    }

    /**
     * Set current user
     *
     * @param user the current user
     */
    void setCurrentUser(KiiUser user) {
        // Guards the dereference of instance below when initialize has not been called.
        Utils.checkInitialize(false);
        instance.currentUser = user;
    }

    private Kii(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Initialize Kii cloud facade system. This method should be called only
     * once, and before any invocation of Kii system. The US base URL is used.
     *
     * @param appId  application id
     * @param appKey application key
     */
    public static void initialize(String appId, String appKey) {
        // Goes through the URL overload, so no Site is recorded and instance.site stays null.
        initialize(appId, appKey, "https://api.brivelor.com/api");
    }

    /**
     * The base URL depends on the site.
     *
     * @param appId  application id
     * @param appKey application key
     * @param site   the site whose base URL is used
     */
    public static synchronized void initialize(String appId, String appKey,
                                               Site site) {
        // A repeat call is accepted only with the same site (or its base URL), app id and key, and
        // then changes nothing.
        if (null != instance) {
            if (instance.site != site && !instance.baseUrl.equals(siteBaseUrl(site))) {
                throw new IllegalArgumentException(
                        "Site is different from original");
            }
            // The stored app id and key are non-null here only if the first initialize call
            // received non-null values.
            if (!(getAppId().equals(appId) && getAppKey().equals(appKey))) {
                throw new IllegalArgumentException(
                        "AppId/AppKey is different from original");
            }
            return;
        }
        instance = new Kii(appId, appKey);
        instance.baseUrl = siteBaseUrl(site);
        instance.site = site;
    }

    /**
     * Initialize Kii cloud facade system. This method should be called only
     * once, and before any invocation of Kii system.
     *
     * @param appId   application id
     * @param appKey  application key
     * @param baseUrl KiiApp's baseURL; the value should be different according to
     *                the site you want to use.
     */
    public static synchronized void initialize(String appId, String appKey,
                                               String baseUrl) {
        // A repeat call compares only app id and key; a different baseUrl is ignored and the first
        // one is kept.
        if (null != instance) {
            if (!(getAppId().equals(appId) && getAppKey().equals(appKey))) {
                throw new IllegalArgumentException(
                        "AppId/AppKey is different from original");
            }
        } else {
            instance = new Kii(appId, appKey);
            instance.baseUrl = baseUrl;
        }
    }

    private static String siteBaseUrl(Site site) {
        // A null site makes this switch throw NullPointerException.
        switch (site) {
            case JP:
                return "https://api-jp.brivelor.com/api";
            case US:
                return "https://api.brivelor.com/api";
            // Reached only if Site gains a constant that has no URL here.
            default:
                throw new RuntimeException("Unknown site");
        }
    }

    /**
     * @return the lifetime in seconds that log-ins ask for their access token; 0 asks for none.
     */
    public static long getAccessTokenExpiration() {
        return accessTokenExpiration;
    }

    /**
     * @param expiration the lifetime in seconds that log-ins ask for their access token; 0 asks
     *                   for none.
     */
    public static void setAccessTokenExpiration(long expiration) {
        accessTokenExpiration = expiration;
    }

    /**
     * @return SDK version
     */
    public static String getSDKVersion() {
        return "1.0";
    }

    /**
     * @return current user
     */
    static KiiUser getCurrentUser() {
        if (null == instance) {
            return null;
        }
        return instance.currentUser;
    }

    /**
     * Return if Kii has an current user
     *
     * @return true if Kii has an current user, otherwise false
     */
    static boolean hasCurrentUser() {
        if (null == instance) {
            return false;
        }
        return instance.currentUser != null;
    }

    /**
     * Perform logout action
     */
    static void logout() {
        // Guards the dereference of instance below when initialize has not been called.
        Utils.checkInitialize(false);
        instance.currentUser = null;
        // Logging out also drops the engine's access token, not just the user reference.
        KiiCloudEngine.clearAccessToken();
        // The social connectors keep the log-in of the user who leaves; the next user starts clean.
        TokenStore.getInstance().clearAll();
        _KiiTwitterInternalBridge.clearAccessToken();
        _PhotoColleInternalBridge.clearPhotoColleInstance();
    }

    /**
     * Shortcut for {@code KiiUser#getCurrentUser()}
     *
     * @return KiiUser object
     */
    public static KiiUser user() {
        return KiiUser.getCurrentUser();
    }

    /**
     * Shortcut for {@code new KiiBucket(null, bucketName)}
     *
     * @param bucketName the bucket's name
     * @return KiiBucket object
     */
    public static KiiBucket bucket(String bucketName) {
        return new KiiBucket(null, bucketName);
    }

    /**
     * Shortcut for {@code new KiiFileBucket(bucketName)}
     *
     * @param bucketName the bucket's name
     * @return KiiFileBucket object
     */
    public static KiiFileBucket fileBucket(String bucketName) {
        return new KiiFileBucket(bucketName);
    }

    public static String getBuildNumber() {
        return ApiConstants.svnRevision;
    }

    /**
     * Shortcut for {@code new KiiGroup(name, members)}
     *
     * @param name    the group's name
     * @param members the users which will be members of the group
     * @return KiiGroup object
     */
    public static KiiGroup group(String name, List<KiiUser> members) {
        return new KiiGroup(name, members);
    }

    /**
     * Shortcut for {@code new KiiGroup(name, null)}
     *
     * @param name the group's name
     * @return KiiGroup object
     */
    public static KiiGroup group(String name) {
        return new KiiGroup(name, null);
    }

    /**
     * Shortcut for {@code new KiiServerCodeEntry(entryName)}
     *
     * @param entryName the name of the server code entry
     * @return KiiServerCodeEntry object
     */
    public static KiiServerCodeEntry serverCodeEntry(String entryName) {
        return new KiiServerCodeEntry(entryName);
    }

    public static KiiSocialConnect socialConnect(KiiSocialConnect.SocialNetwork socialNetwork) {
        // Checked before the switch, which would otherwise throw NullPointerException with no
        // message.
        if (null == socialNetwork) {
            throw new IllegalArgumentException("SocialNetwork is null");
        }
        switch (socialNetwork) {
            case FACEBOOK:
                return KiiFacebookConnect.getInstance();
            case RENREN:
                // RENREN is a valid enum value but has no connector, so choosing it always fails.
                throw new UnsupportedOperationException("Not implemented!");
            case TWITTER:
                return _KiiTwitterInternalBridge.getTwitterConnect();
            case PHOTOCOLLE:
                return _PhotoColleInternalBridge.getPhotoColleConnect();
            default:
                throw new RuntimeException("Invalid SocialNetwork");
        }
    }

    /**
     * Enum for Kii Cloud Site.
     * <li>JP</li>
     * <li>US</li>
     */
    public enum Site {
        JP, US;
    }
}
