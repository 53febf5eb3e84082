package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage._KiiInstanceManager;
import com.brivelor.cloud.storage._KiiUserInternalBridge;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.social.DialogInteractionException;
import com.brivelor.cloud.storage.exception.social.InvalidActivityException;
import com.brivelor.cloud.storage.exception.social.SocialException;
import com.brivelor.cloud.storage.exception.social.SocialRemoteException;
import com.brivelor.cloud.storage.utils.Utils;
import com.brivelor.fb.android.DialogError;
import com.brivelor.fb.android.Facebook;
import com.brivelor.fb.android.FacebookError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager object for facebook integrated features with Kii SDK.
 * <p>
 * To use {@link KiiFacebookConnect} object, please call {@link #getInstance()}
 * to get a reference to the {@code KiiFacebookConnect} and then call
 * {@link #initialize(String, String, Bundle)} method to initialize with
 * facebook application ID. You first have to create a Facebook App to get your
 * APP id.
 * <p>
 * You can login with facebook by calling
 * {@link #logIn(Activity, Bundle, KiiSocialCallBack)} method with the valid
 * activity instance and a call-back object of type {@link KiiSocialCallBack}.
 * You must also call {@link #respondAuthOnActivityResult(int, int, Intent)}
 * in {@code onActivityResult} of the current activity to make the login flow
 * complete successfully.
 * <p>
 * Once you are logged in, you will have a valid access token to retrieve the
 * information regarding to the current user from facebook.
 * A {@link Bundle} object can be passed as an argument for optional facebook
 * permissions.
 * <p>
 * You can link a Kii user to facebook by calling
 * {@link #link(Activity, Bundle, KiiSocialCallBack)} method with valid values.
 * The {@link #link(Activity, Bundle, KiiSocialCallBack)} method is very
 * similar to {@link #logIn(Activity, Bundle, KiiSocialCallBack)} but the
 * difference is, you need a Kii user to be logged in first to link to the
 * facebook account. Therefore, you must have a valid Kii user logged in
 * already before linking that user with facebook.
 */
public class KiiFacebookConnect extends KiiBaseSocialConnect implements
		KiiSocialConnect {

	/**
	 * Bundle key for a String[] of requested Facebook permissions; absent or null gives an empty
	 * array.
	 */
	public static final String FACEBOOK_PERMISSIONS = "permissions";

	/**
	 * Parameter key for access token
	 */
	public final static String ACCESS_TOKEN = "access_token";

	/**
	 * Parameter key for access token expire time
	 */
	public final static String ACCESS_EXPIRES = "access_expires";

	private Facebook mFacebook = null;

	private static final KiiSocialConnect.SocialNetwork network = KiiSocialConnect.SocialNetwork.FACEBOOK;

	private String mConsumerKey = null;

	/**
	 * The requestCode parameter will be used for
	 * {@link #respondAuthOnActivityResult(int, int, Intent)} needed to be
	 * called on {@code onActivityResult} of caller activity.
	 */
	public final static int REQUEST_CODE = 32665;

	private KiiFacebookConnect() {
	}

	/**
	 * Package-private factory; callers get the shared instance through getInstance().
	 */
	static KiiFacebookConnect newInstance() {
		return new KiiFacebookConnect();
	}

	/**
	 * Get the instance of {@link KiiFacebookConnect}.
	 */
	public static KiiFacebookConnect getInstance() {
		return _KiiInstanceManager.getInstance().getFacebookConnect();
	}

	/**
	 * Initializes {@link KiiFacebookConnect} object with your fb app id. You
	 * must call this method before
	 * {@link #logIn(Activity, Bundle, KiiSocialCallBack)} or
	 * {@link #link(Activity, Bundle, KiiSocialCallBack)} method or any other
	 * method.
	 * 
	 * @param consumerKey
	 *            your facebook app id.
	 * @param consumerSecret
	 *            not used for facebook.
	 * @param options
	 *            not used for facebook.
	 */
	@Override
	public synchronized void initialize(String consumerKey,
			String consumerSecret, Bundle options) {

		if (TextUtils.isEmpty(consumerKey)) {
			throw new IllegalArgumentException(
					"SocialNetwork consumerkey is null or empty");
		}

		// A new Facebook object is made only on first call or when the app ID changes, so repeat
		// calls with the same ID keep the session.
		if (mFacebook == null || !consumerKey.equals(mConsumerKey)) {
			mConsumerKey = consumerKey;
			mFacebook = new Facebook(consumerKey);
		}
	}

	/**
	 * Log-in to the facebook. You need a valid activity instance.
	 * 
	 * @param activity
	 *            the activity that current request start from.
	 * @param options
	 *            the access information
	 * @param callback
	 *            the listener that is waiting for the async call to complete
	 */
	@Override
	public void logIn(final Activity activity, final Bundle options,
			final KiiSocialCallBack callback) {

		// A finishing activity is reported via the callback, while a missing initialize() throws,
		// so the two errors reach the caller differently.
		if (activity.isFinishing()) {
			callback.onLoginCompleted(network, null, new InvalidActivityException(
					"Passed activity has finished.", null)
					);
			return;
		}
		if (mFacebook == null) {
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}
		authorizeFacebook(activity, options, callback,
				KiiBaseSocialConnect.Type.LOGIN);
	}

	/**
	 * Returns whether current user has linked the facebook account or not.
	 * 
	 * @return whether current user has linked the fb account or not.
	 */
	@Override
	public boolean isLinked() {
		// Reflects only the local Facebook session, not the server-side link; throws
		// NullPointerException before initialize().
		return mFacebook.isSessionValid();
	}

	/**
	 * Links the Kii User account with facebook account, if not linked.
	 * 
	 * @param activity
	 *            the activity that current request start from.
	 * @param options
	 *            the access information
	 * @param callback
	 *            the listener that is waiting for the async call to complete
	 */
	@Override
	public void link(Activity activity, Bundle options,
			KiiSocialCallBack callback) {

		Utils.checkInitialize(true);

		if (activity.isFinishing()) {
			callback.onLinkCompleted(network, KiiUser.getCurrentUser(), new InvalidActivityException(
					"Passed activity has finished", null)
					);
			return;
		}
		if (mFacebook == null) {
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}

		authorizeFacebook(activity, options, callback,
				KiiBaseSocialConnect.Type.LINK);
	}

	/**
	 * Un-links the Kii User account from facebook account, if linked and clears
	 * facebook access token and cookie information completely from the local
	 * device.
	 * 
	 * @param activity
	 *            the activity that current request is running.
	 * @param options
	 *            the access information
	 * @param callback
	 *            the listener that is waiting for the async call to complete
	 */
	@Override
	public void unlink(Activity activity, Bundle options,
			KiiSocialCallBack callback) {

		Utils.checkInitialize(true);

		if (activity.isFinishing()) {
			callback.onUnLinkCompleted(network, null, new InvalidActivityException(
					"Passed activity has finished.", null)
					);
			return;
		}

		if (mFacebook == null) {
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}

		// check if token is present
		if (TextUtils.isEmpty(mFacebook.getAccessToken())
				&& mFacebook.getAccessExpires() == 0) {
			throw new IllegalStateException("You must Login Facebook first");
		}

		invalidateFacebookToken(activity, callback);
	}

	/**
	 * You have to implement {@code onActivityResult} method on your current
	 * activity. The required code is like this-
	 * 
	 * <pre>
	 * @Override
	 * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 * 	KiiFacebookConnect fb = KiiFacebookConnect.getInstance();
	 * 	fb.respondAuthOnActivityResult(requestCode, resultCode, data);
	 * }
	 * </pre>
	 */
	public void respondAuthOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Must be forwarded from onActivityResult for the login dialog to reach
		// FacebookDialogListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Gets Facebook access token
	 * 
	 * @return String the access token
	 */
	public String getAccessToken() {
		Bundle tokenBundle = getAccessTokenBundle();
		if (tokenBundle == null) {
			return null;
		}
		return tokenBundle.getString(KiiFacebookConnect.ACCESS_TOKEN);
	}

	/**
	 * Gets Facebook access token expire time
	 * 
	 * @return long the access token expire time
	 */
	public long getAccessExpires() {
		Bundle tokenBundle = getAccessTokenBundle();
		if (tokenBundle == null) {
			return 0;
		}
		// Reads "expires_in", the key written by updateAccessTokenBundle, not ACCESS_EXPIRES.
		return tokenBundle.getLong("expires_in");
	}

	private void authorizeFacebook(Activity activity, Bundle options,
			KiiSocialCallBack callback, KiiBaseSocialConnect.Type type) {
		String[] permission = getFacebookPermissionFromBundle(options);

		// clear the stored facebook token bundle of the KiiUser.
		_KiiUserInternalBridge
				.clearSocialAccessTokenBundle(KiiSocialConnect.SocialNetwork.FACEBOOK);

		// retrieve access token from input bundle.
		setFacebookToken(options);

		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(activity, permission, new FacebookDialogListener(
					callback, type, activity.getApplicationContext()));
		} else {
			// if already there is a valid session, skip the dialog
			if (type == KiiBaseSocialConnect.Type.LOGIN) {
				this.loginWithFacebook(mFacebook.getAccessToken(), callback);
			} else {
				this.linkWithFacebook(mFacebook.getAccessToken(), callback);
			}
		}
	}

	/**
	 * Invalidates contents as response to unlinking from Facebook.
	 */
	private void invalidateFacebookToken(Activity activity,
			KiiSocialCallBack callback) {

		_KiiUserInternalBridge
				.clearSocialAccessTokenBundle(KiiSocialConnect.SocialNetwork.FACEBOOK);
		this.unlinkWithFacebook(activity, callback);
	}

	private void setFacebookToken(Bundle bundle) {

		if (bundle != null) {
			String accessToken = bundle
					.getString(KiiFacebookConnect.ACCESS_TOKEN);
			String expires = bundle.getString(KiiFacebookConnect.ACCESS_EXPIRES);
			if (!TextUtils.isEmpty(accessToken)) {
				mFacebook.setAccessToken(accessToken);
			}
			if (!TextUtils.isEmpty(expires)) {
				// ACCESS_EXPIRES is read as a String and parsed; a non-numeric value throws
				// NumberFormatException to the caller.
				mFacebook.setAccessExpires(Long.parseLong(expires));
			}
		}
	}

	private void updateAccessTokenBundle(String accessToken, long accessExpires) {
		Bundle tokenBundle = new Bundle();
		tokenBundle.putString(KiiFacebookConnect.ACCESS_TOKEN, accessToken);
		tokenBundle.putLong("expires_in", accessExpires);
		_KiiUserInternalBridge.updateSocialAccessTokenBundle(
				KiiSocialConnect.SocialNetwork.FACEBOOK, tokenBundle);
	}

	private static String[] getFacebookPermissionFromBundle(Bundle options) {
		String[] permissions = null;
		if (options != null) {
			permissions = options
					.getStringArray(KiiFacebookConnect.FACEBOOK_PERMISSIONS);
		}

		if (permissions != null) {
			return permissions;
		}
		return new String[] {};
	}

	/**
	 * Receives the result of the authorize dialog and forwards success to login or link, and any
	 * error, Facebook failure or cancel to the failure callback of the same type.
	 */
	class FacebookDialogListener implements Facebook.DialogListener {

		KiiSocialCallBack callback = null;
		KiiBaseSocialConnect.Type type = null;
		Context context = null;

		FacebookDialogListener(KiiSocialCallBack callback,
				KiiBaseSocialConnect.Type type, Context context) {
			this.callback = callback;
			this.type = type;
			this.context = context;
		}

		@Override
		public void onComplete(Bundle values) {
			String accessToken = mFacebook.getAccessToken();
			// The return value is unused; the expiry is read again in onLoginCompleted and
			// onLinkCompleted.
			mFacebook.getAccessExpires();

			if (type == KiiBaseSocialConnect.Type.LOGIN) {
				loginWithFacebook(accessToken, callback);
			} else {
				linkWithFacebook(accessToken, callback);
			}
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SocialRemoteException exp = new SocialRemoteException(
					error.getMessage(), error);
			callCompleteCallbackOnFailure(callback, exp, type);
		}

		@Override
		public void onError(DialogError error) {
			DialogInteractionException exp = new DialogInteractionException(null,
					error, null);
			callCompleteCallbackOnFailure(callback, exp, type);
		}

		@Override
		public void onCancel() {
			DialogInteractionException exp = new DialogInteractionException(
					"Cancelled", null, null);
			callCompleteCallbackOnFailure(callback, exp, type);
		}
	}

	private void loginWithFacebook(String fbToken, KiiSocialCallBack callback) {
		JSONObject object = new JSONObject();
		try {
			// put with a String key never throws here; a null token removes the key, so the server
			// request then fails.
			object.put("accessToken", fbToken);
		} catch (JSONException e) {
		}
		this.login(object, callback);
	}

	@Override
	protected void onLoginCompleted(JSONObject requestJson) {
		// Runs only after a successful server login; stores the Facebook token and expiry as the
		// user's social token bundle.
		try {
			String fbToken = requestJson.getString("accessToken");
			updateAccessTokenBundle(fbToken, mFacebook.getAccessExpires());
		} catch (JSONException e) {
		}
	}

	private void linkWithFacebook(String fbToken, KiiSocialCallBack callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("accessToken", fbToken);
		} catch (JSONException e) {
		}
		this.link(object, callback);
	}

	@Override
	protected void onLinkCompleted(JSONObject requestJson) {
		try {
			String fbToken = requestJson.getString("accessToken");
			updateAccessTokenBundle(fbToken, mFacebook.getAccessExpires());
		} catch (JSONException e) {
		}
		
	}

	private void unlinkWithFacebook(Activity activity,
			KiiSocialCallBack callback) {
		this.unlink(activity, callback);
	}

	@Override
	protected void onPreUnlink(Activity activity) throws IOException, SocialException {
		clearFacebookTokensAndCookies(activity);
	}
	
	@Override
	protected final void onUnlinkCompleted() {
		// do nothing
	}
	
	/**
	 * Clear local facebook tokens and cookies.
	 * 
	 * @param activity
	 *            the activity that current request start from.
	 */
	private void clearFacebookTokensAndCookies(Activity activity) {
		_KiiUserInternalBridge
				.clearSocialAccessTokenBundle(KiiSocialConnect.SocialNetwork.FACEBOOK);
		// Resetting both fields leaves the session invalid, so the next login or link shows the
		// dialog.
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);

		// createInstance is needed on older Android before CookieManager is used; sync() flushes
		// the cookie removal so the next dialog starts without a Facebook login.
		CookieSyncManager cookieSyncMngr = CookieSyncManager
				.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieSyncMngr.sync();
	}

	@Override
	protected String getLoginContentType() {
		return "application/vnd.kii.AuthTokenFacebookRequest+json";
	}

	@Override
	protected String getLinkContentType() {
		return "application/vnd.kii.LinkFacebookRequest+json";
	}

	@Override
	protected String getSocialNetworkName() {
		return "facebook";
	}

	@Override
	protected KiiSocialConnect.SocialNetwork getNetwork() {
		return network;
	}
	
	@Override
	public Bundle getAccessTokenBundle() {
		return _KiiUserInternalBridge.getSocialAccessTokenBundle(KiiSocialConnect.SocialNetwork.FACEBOOK);
	}

}
