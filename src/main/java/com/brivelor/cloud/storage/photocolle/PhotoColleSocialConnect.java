/*
 * Connects the current user to a photo service account through the platform's Authority flow, and
 * caches a KiiCloudPhotoColle client for that user. initialize stores and checks the client
 * credentials, redirect URI and scopes, and link, unlink and logIn require it to have run first.
 * link and logIn get an AuthenticationContext, send its access token as JSON to the base class's
 * link or login, and on success cache the client and save the context under the user's ID. unlink
 * clears the saved context through the base class, and getKiiCloudPhotocolle rebuilds the client
 * from that saved context on later runs.
 */
package com.brivelor.cloud.storage.photocolle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.social.SocialException;
import com.brivelor.cloud.storage.social.KiiBaseSocialConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;
import com.brivelor.sdk.photocolle.AuthenticateCallback;
import com.brivelor.sdk.photocolle.AuthenticationContext;
import com.brivelor.sdk.photocolle.AuthenticationContextAccessException;
import com.brivelor.sdk.photocolle.Authority;
import com.brivelor.sdk.photocolle.Scope;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;

import org.json.JSONObject;

public class PhotoColleSocialConnect extends KiiBaseSocialConnect
        implements KiiSocialConnect {

    /**
     * Set together by initializeInner, and only after every check there passes, so a failed call
     * to initialize keeps the earlier configuration.
     */
    private String clientId = null;
    private String clientSecret = null;
    private String redirectUri = null;
    private EnumSet<Scope> predefinedScopes = null;
    private String[] extendedScopes = null;

    /**
     * Cached client; isLinked reports whether it is set, and clearPhotoColleInstance resets it to
     * null.
     */
    private KiiCloudPhotoColle photoColle = null;

    private PhotoColleSocialConnect() {
    }

    /**
     * Package-level factory; the private constructor forces callers through it, as
     * _PhotoColleInternalBridge does.
     */
    static PhotoColleSocialConnect newInstance() {
        return new PhotoColleSocialConnect();
    }

    /**
     * Returns the cached client, or builds one from the authentication context saved for the
     * current user; returns null without caching when no user is logged in or loading fails, so a
     * later call retries.
     */
    public KiiCloudPhotoColle getKiiCloudPhotocolle(Context context) {
        if (photoColle == null) {
            if (KiiUser.getCurrentUser() == null) {
                return null;
            }

            // The user ID is the last path segment of the user's URI, the same key that link and
            // logIn pass to saveTo.
            String userID = KiiUser.getCurrentUser().toUri().getLastPathSegment();

            AuthenticationContext authContext = null;
            try {
                authContext = AuthenticationContext.loadFrom(context, userID, clientId, clientSecret);
            } catch (Exception e) {
                // Every load failure is swallowed and reported only as a null result.
                return null;
            }

            photoColle = new KiiCloudPhotoColle(context, authContext);
        }

        return photoColle;
    }

    public void initialize(String clientId, String clientSecret, String redirectUri,
            EnumSet<Scope> predefinedScopes, String[] extendedScopes) {
        initializeInner(clientId, clientSecret, redirectUri, predefinedScopes, extendedScopes);
    }
    /**
     * Reads the redirect URI and both scope sets from the bundle, then applies the same validation
     * as the other overload.
     */
    public void initialize(String clientId, String clientSecret,
            Bundle options) {
        if (options == null) {
            throw new IllegalArgumentException("options must not be null");
        }

        initializeInner(clientId, clientSecret,  options.getString("redirectUri"),
                getPredefinedScopes(options), getExtendedScopes(options));
    }

    /**
     * True only while a client is cached, which happens after a successful link or logIn or a
     * successful getKiiCloudPhotocolle call.
     */
    public boolean isLinked() {
        return (photoColle != null);
    }

    public void link(final Activity activity, Bundle options, final KiiSocialCallBack callback) {

        Utils.checkInitialize(true);
        // Needs initialize to have been called first; isInitialized checks only that the fields
        // are non-null.
        if (!this.isInitialized()) {
            throw new IllegalStateException("PhotoColleSocialConnect is not initialized");
        }

        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        // The application context is used so that the callbacks below, which may run after the
        // activity is gone, do not hold the activity.
        final Context context = activity.getApplicationContext();
        Authority.authenticate(context, clientId,
                clientSecret, redirectUri,
                predefinedScopes, extendedScopes, null, new AuthenticateCallback() {
                    @Override
                    public void onAuthenticated(final AuthenticationContext authContext, Exception e) {
                        // An authentication error goes to the caller with the current user and is
                        // never sent to the server.
                        if (e != null) {
                            callback.onLinkCompleted(
                                    SocialNetwork.PHOTOCOLLE, KiiUser.getCurrentUser(), e);
                            return;
                        }

                        try {
                            JSONObject requestJson = new JSONObject();
                            // The base class's link receives only this access token, in a JSON
                            // object.
                            requestJson.put("accessToken", authContext.getAccessToken());

                            PhotoColleSocialConnect.this.link(requestJson, new KiiSocialCallBack() {

                                @Override
                                public void onLinkCompleted(SocialNetwork network,
                                        KiiUser user, Exception e) {

                                    try {
                                        if (e == null) {
                                            // The client and the saved context are created only
                                            // after the server accepts the link; on failure
                                            // nothing is cached.
                                            PhotoColleSocialConnect.this.photoColle = new KiiCloudPhotoColle(context, authContext);
                                            String userID = KiiUser.getCurrentUser().toUri().getLastPathSegment();
                                            // If saving fails, the error is only logged; the
                                            // client stays cached for this run, but
                                            // getKiiCloudPhotocolle cannot rebuild it after a
                                            // restart.
                                            authContext.saveTo(context, userID);
                                        }
                                    } catch (AuthenticationContextAccessException e2) {
                                        Log.v("PhotoColleSocialConnect", "error", e2);
                                    } finally {
                                        // Runs even if saving failed, and passes the server's
                                        // original result, so the caller is told of success
                                        // whether or not the context was saved.
                                        callback.onLinkCompleted(network, user, e);
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            // Catches errors from building the JSON or from starting the link
                            // request and reports them through the same callback.
                            callback.onLinkCompleted(
                                    SocialNetwork.PHOTOCOLLE, KiiUser.getCurrentUser(), e1);
                        }
                    }
        });
    }

    public void unlink(final Activity activity, Bundle options, final KiiSocialCallBack callback) {

        Utils.checkInitialize(true);
        if (!this.isInitialized()) {
            throw new IllegalStateException("PhotoColleSocialConnect is not initialized");
        }

        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        // The base class's unlink does the server-side unlink; the cached client is cleared in
        // onUnlinkCompleted when the base class calls it.
        this.unlink(activity, new KiiSocialCallBack() {

            @Override
            public void onUnLinkCompleted(SocialNetwork network,
                    KiiUser user, Exception e) {
                // The caller is notified before the saved context is removed, so removal failures,
                // which are only logged, never reach the caller.
                callback.onUnLinkCompleted(network, user, e);

                if (e == null) {
                    try {
                        // The key is taken from the user passed to the callback, matching the
                        // user-ID key used by saveTo.
                        String userId = user.toUri().getLastPathSegment();
                        AuthenticationContext.removeFrom(activity, userId);
                    } catch (AuthenticationContextAccessException e2) {
                        Log.d("PhotoColleSocialConnect", "error", e2);
                    }
                }
            }
        });
    }

    public void respondAuthOnActivityResult(int requestCode, int resultCode, Intent data) {
    }


    public void logIn(Activity activity, Bundle options, final KiiSocialCallBack callback) {

        // Unlike link and unlink, this passes false, because no user is logged in before login.
        Utils.checkInitialize(false);
        if (!this.isInitialized()) {
            throw new IllegalStateException("PhotoColleSocialConnect is not initialized");
        }

        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        final Context context = activity.getApplicationContext();
        Authority.authenticate(context, clientId,
                clientSecret, redirectUri,
                predefinedScopes, extendedScopes, null, new AuthenticateCallback() {
                    @Override
                    public void onAuthenticated(final AuthenticationContext authContext, Exception e) {
                        if (e != null) {
                            // A failed login has no user, so null is passed in place of a user.
                            callback.onLoginCompleted(
                                    SocialNetwork.PHOTOCOLLE, null, e);
                            return;
                        }

                        try {
                            JSONObject requestJson = new JSONObject();
                            // The same token request as in link, sent to the base class's login
                            // instead.
                            requestJson.put("accessToken", authContext.getAccessToken());

                            PhotoColleSocialConnect.this.login(requestJson, new KiiSocialCallBack() {

                                @Override
                                public void onLoginCompleted(SocialNetwork network,
                                        KiiUser user, Exception e) {

                                    try {
                                        if (e == null) {
                                            PhotoColleSocialConnect.this.photoColle = new KiiCloudPhotoColle(context, authContext);
                                            // Reads the current user after the login completes, so
                                            // the context is saved under the newly logged-in
                                            // user's ID.
                                            String userID = KiiUser.getCurrentUser().toUri().getLastPathSegment();
                                            authContext.saveTo(context, userID);
                                        }
                                    } catch (AuthenticationContextAccessException e2) {
                                        Log.v("PhotoColleSocialConnect", "error", e2);
                                    } finally {
                                        callback.onLoginCompleted(network, user, e);
                                    }
                                }
                            });
                        } catch (Exception e1) {
                            callback.onLoginCompleted(
                                    SocialNetwork.PHOTOCOLLE, null, e1);
                        }
                    }
        });
    }

    @Override
    public String getAccessToken() {
        // Tokens are held in the AuthenticationContext, not here, so every token getter throws.
        throw new UnsupportedOperationException("getAccessToken is not supported.");
    }

    @Override
    public long getAccessExpires() {
        throw new UnsupportedOperationException("getAccessExpires is not supported.");
    }

    @Override
    public Bundle getAccessTokenBundle() {
        throw new UnsupportedOperationException("getAccessTokenBundle is not supported.");
    }

    private void initializeInner(String clientId, String clientSecret, String redirectUri,
            EnumSet<Scope> predefinedScopes, String[] extendedScopes) {

        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("clientId must not be null and empty");
        }
        if (TextUtils.isEmpty(clientSecret)) {
            throw new IllegalArgumentException("clientSecret must not be null and empty");
        }
        if (TextUtils.isEmpty(redirectUri)) {
            throw new IllegalArgumentException("redirectUri must not be null and empty");
        }
        // At least one scope source must be non-empty: an empty predefined set with extendedScopes
        // {"x"} passes, while both null or empty throws.
        if (isEmptyCollection(predefinedScopes) && isEmptyArray(extendedScopes)) {
            throw new IllegalArgumentException("At least, predefinedScopes or extendedScopes must not be null");
        }
        // A null extendedScopes passes here; only null or empty elements are rejected.
        if (containsNullOrEmpty(extendedScopes)) {
            throw new IllegalArgumentException("extendedScopes must not contain null or empty");
        }

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.predefinedScopes = predefinedScopes;
        this.extendedScopes = extendedScopes;
    }

    /**
     * Checks only non-null values; initializeInner's validation is what makes them non-empty.
     */
    private boolean isInitialized() {
        return (clientId != null &&
                clientSecret != null &&
                redirectUri != null &&
                (predefinedScopes != null || extendedScopes != null));
    }

    @SuppressWarnings("unchecked")
    private EnumSet<Scope> getPredefinedScopes(Bundle options) {
        // A missing key gives null, which is allowed as long as extended scopes are given.
        Serializable serializable = options.getSerializable("predefinedScopes");
        if (serializable == null) {
            return null;
        }

        if (!(serializable instanceof EnumSet<?>)) {
            throw new IllegalArgumentException("predefinedScopes must be EnumSet<Scope>");
        }

        // Each element is checked at runtime because generic types are erased; an empty EnumSet
        // has no elements to check and is accepted.
        for (Enum<?> element : (EnumSet<?>)serializable) {
            if (!(element instanceof Scope)) {
                throw new IllegalArgumentException("predefinedScopes must be EnumSet<Scope>");
            }
        }
        return (EnumSet<Scope>) serializable;
    }

    private String[] getExtendedScopes(Bundle options) {
        // Returns null when the key is missing or holds another type.
        return options.getStringArray("extendedScopes");
    }

    private boolean isEmptyCollection(Collection<?> collection) {
        return (collection == null || collection.isEmpty());
    }
    private boolean isEmptyArray(String[] array) {
        return (array == null || array.length == 0);
    }

    /**
     * A null array gives false, so only arrays that are present are checked.
     */
    private boolean containsNullOrEmpty(String[] array) {
        if (array != null) {
            for (String element : array) {
                if (TextUtils.isEmpty(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected String getSocialNetworkName() {
        // Name and content types that the base class uses to build its requests for this network.
        return "docomo";
    }

    @Override
    protected String getLoginContentType() {
        return "application/vnd.kii.AuthTokenDocomoRequest+json";
    }

    @Override
    protected String getLinkContentType() {
        return "application/vnd.kii.LinkDocomoRequest+json";
    }

    @Override
    protected SocialNetwork getNetwork() {
        return SocialNetwork.PHOTOCOLLE;
    }

    /**
     * No extra work is needed after login or link here, because the link and logIn callbacks above
     * cache the client and save the context.
     */
    @Override
    protected void onLoginCompleted(JSONObject requestJson) {
    }

    @Override
    protected void onLinkCompleted(JSONObject requestJson) {
    }

    @Override
    protected void onPreUnlink(Activity activity) throws IOException, SocialException {
    }

    /**
     * Drops the cached client so that isLinked turns false after an unlink.
     */
    @Override
    protected void onUnlinkCompleted() {
        clearPhotoColleInstance();
    }

    /**
     * Package-level so that _PhotoColleInternalBridge can reset the cache.
     */
    void clearPhotoColleInstance() {
        photoColle = null;
    }
}
