/*
 * Connects the app's user account to Facebook through one shared instance. initialize builds the
 * Facebook client for a consumer key, and logIn, link and unlink then drive authorization or token
 * expiry. Login and link first put any token passed in options onto the client; if the session is
 * still not valid they open the authorization dialog, whose listener (or the direct path for a
 * valid session) wraps the token in JSON for the inherited login or link. The token and expiry are
 * cached in TokenStore, cleared before each attempt and written after success. Callers must call
 * initialize first and forward onActivityResult to respondAuthOnActivityResult.
 */
package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brivelor.cloud.storage.KiiUser;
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
 * Thin Wrapper of Facebook SDK.
 * This class should be used for Facebook SDK library's usage.
 * Caution: If you call unlink method, SDK call Facebook Tokens expire.
 * After tokens expire, This app and Facebook are unlinked(Disconnect).
 */
public class KiiFacebookConnect extends KiiBaseSocialConnect implements KiiSocialConnect{
	/**
	 * Options key for a String array of permissions to request; when it is absent, an empty array
	 * is requested.
	 */
	public static final String FACEBOOK_PERMISSIONS = "permissions";
	/**
	 * Options key whose value is put onto the client before authorizing; getAccessTokenBundle also
	 * uses it as an output key.
	 */
	public static final String ACCESS_TOKEN = "access_token";
	/**
	 * Options key for the expiry as a decimal string, parsed with Long.parseLong.
	 */
	public static final String ACCESS_EXPIRES = "access_expires";
	
	/**
	 * Stays null until initialize runs; the null checks in logIn, link and unlink depend on this.
	 */
	private Facebook mFacebook = null;

	private static final SocialNetwork network = SocialNetwork.FACEBOOK;

	/**
	 * Compared in initialize to decide whether the client must be rebuilt.
	 */
	private String mConsumerKey = null;

	private TokenStore tokenStore = null;
	
	private KiiFacebookConnect(){}
	/**
	 * Eagerly created singleton, so the client and cached tokens are shared by every caller.
	 */
	private static KiiFacebookConnect INSTANCE = new KiiFacebookConnect();
	public static KiiFacebookConnect getInstance(){
		return INSTANCE;
	}

	/**
	 * Rebuilds the client only when none exists or the key differs, so a repeat call with the same
	 * key keeps the current session; consumerSecret and options are not read. Synchronized so
	 * concurrent calls cannot both build clients.
	 */
	@Override
	public synchronized void initialize(String consumerKey,
			String consumerSecret, Bundle options) {
		if(TextUtils.isEmpty(consumerKey)){
			throw new IllegalArgumentException("SocialNetwork consumerkey is null or empty");
		}
		if(mFacebook == null
				|| !consumerKey.equals(mConsumerKey) == true) {
			mConsumerKey = consumerKey;
			mFacebook = new Facebook(consumerKey);
			tokenStore = TokenStore.getInstance();
		}
	}

	@Override
	public void logIn(Activity activity, Bundle options,
			KiiSocialCallBack callback) {

		// A finishing activity cannot host the dialog, so the failure goes to the callback instead
		// of being thrown; this check runs before the initialization check.
		if (activity.isFinishing()) {
			callback.onLoginCompleted(network, null, new InvalidActivityException("Passed activity has finished.", null));
			return;
		}

		if(mFacebook == null){
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}
		authorizeFacebook(activity, options, callback, Type.LOGIN);
	}
	
	@Override
	public boolean isLinked() {
		// Reflects the client's in-memory session, not the TokenStore cache.
		return mFacebook.isSessionValid();
	}

	@Override
	public void link(Activity activity, Bundle options,
			KiiSocialCallBack callback) {
		Utils.checkInitialize(true);
		
		if (activity.isFinishing()) {
			// Unlike logIn and unlink, the failure callback here carries the current user.
			callback.onLinkCompleted(network, KiiUser.getCurrentUser(), new InvalidActivityException("Passed activity has finished", null));
			return;
		}
		
		if(mFacebook == null){
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}
		authorizeFacebook(activity, options, callback, Type.LINK);
	}

	@Override
	public void unlink(final Activity activity, Bundle options,
			KiiSocialCallBack callback) {
		Utils.checkInitialize(true);
		
		if (activity.isFinishing()) {
			callback.onUnLinkCompleted(network, null, new InvalidActivityException("Passed activity has finished.", null));
			return;
		}
		
		if(mFacebook == null){
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}
		// Refuses only when the token is empty and the expiry is 0 together; a client with either
		// value set passes.
		if(TextUtils.isEmpty(mFacebook.getAccessToken()) && mFacebook.getAccessExpires() == 0){
			throw new IllegalStateException("You must Login Facebook first");
		}
		invalidateFacebookToken(activity, callback);
	}

	@Override
	public void respondAuthOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The dialog listener created in authorizeFacebook is only reached when the activity
		// result is forwarded here.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public String getAccessToken() {
		// Null until a login or link has saved a token, and again after clearTokenStore.
		return tokenStore.get(network, TokenStore.DataType.ACCESS_TOKEN);
	}

	@Override
	public long getAccessExpires() {
		String expires = tokenStore.get(network, TokenStore.DataType.ACCESS_EXPIRES);
		// A missing expiry is reported as 0.
		if (TextUtils.isEmpty(expires) == true) {
			return 0;
		}
		else {
			return Long.valueOf(expires);
		}
	}
	
	/**
	 * The cache is cleared first so stale values are not reported during the attempt, and the
	 * options token is applied before isSessionValid so a caller-supplied valid token skips the
	 * dialog.
	 */
	private void authorizeFacebook(Activity activity, final Bundle options, 
			final KiiSocialCallBack callback, final Type type) {

		String[] permission = getFacebookPermissionFromBundle(options);
		
		clearTokenStore();
		setFacebookToken(options);
		
		// if current session is not valid, show authorization screen.
		if(mFacebook.isSessionValid() != true){
			mFacebook.authorize(activity, permission,
					new FacebookDialogListener(callback, type, activity.getApplicationContext()));
		}else{
			
			// if current session is valid, call login or link request.
			if(type == Type.LOGIN) {
				loginWithFacebook(mFacebook.getAccessToken(), callback);
			}else{
				linkWithFacebook(mFacebook.getAccessToken(), callback);
			}
		}

	}
	
	/**
	 * The cache is emptied before the inherited unlink runs, whatever its outcome.
	 */
	private void invalidateFacebookToken(Activity activity, KiiSocialCallBack callback){

		clearTokenStore();
		unlinkWithFacebook(activity, callback);
	}
		
	/**
	 * Only non-empty values overwrite the client, so a bundle without a token leaves the existing
	 * one in place; a non-numeric expiry throws NumberFormatException.
	 */
	private void setFacebookToken(Bundle bundle){
		if(bundle !=  null){
			String accessToken = bundle.getString(ACCESS_TOKEN);
			String expires = bundle.getString(ACCESS_EXPIRES);
			
			if(TextUtils.isEmpty(accessToken) != true){
				mFacebook.setAccessToken(accessToken);
			}

			if(TextUtils.isEmpty(expires) != true){
				mFacebook.setAccessExpires(Long.parseLong(expires));
			}
		}
	}
	
	/**
	 * The expiry is stored as a decimal string, e.g. 3600 becomes "3600", which getAccessExpires
	 * parses back.
	 */
	private void saveToTokenStore(String accessToken, long accessExpires) {
		tokenStore.set(network, TokenStore.DataType.ACCESS_TOKEN, accessToken);
		tokenStore.set(network, TokenStore.DataType.ACCESS_EXPIRES, String.valueOf(accessExpires));
	}
	
	private void clearTokenStore() {
		tokenStore.remove(network, TokenStore.DataType.ACCESS_TOKEN);
		tokenStore.remove(network, TokenStore.DataType.ACCESS_EXPIRES);
	}
	
	/**
	 * Null options or a missing key yields an empty array, so authorize never receives null.
	 */
	private static String[] getFacebookPermissionFromBundle(final Bundle options){
		String[] permissions = null;
		
		if(options != null){
			permissions = options.getStringArray(FACEBOOK_PERMISSIONS);
		}

		if(permissions != null) {
			return permissions;
		}
		else {
			return new String[0];
		}
	}
	
	/**
	 * One listener per authorize call, holding that call's callback and request type.
	 */
	class FacebookDialogListener implements com.brivelor.fb.android.Facebook.DialogListener {
		KiiSocialCallBack callback = null;
		Type type = null;
		Context context = null;
		
		FacebookDialogListener(final KiiSocialCallBack callback, final Type type, final Context context){
			this.callback = callback;
			this.type = type;
			this.context = context;
		}		
		
		@Override
		public void onComplete(Bundle values) {
			// The token is read from the client after the dialog completes rather than from the
			// values bundle.
			String accessToken = mFacebook.getAccessToken();
			long accessExpires = mFacebook.getAccessExpires();
			
			if(type == Type.LOGIN) {
				loginWithFacebook(accessToken, callback);
			} else {
				linkWithFacebook(accessToken, callback);
			}
			
			// Written after login or link has been started; onLoginCompleted and onLinkCompleted
			// also write the cache.
			saveToTokenStore(accessToken, accessExpires);
		}
		
		@Override
		public void onFacebookError(FacebookError e) {
			// Facebook errors become SocialRemoteException; dialog errors and cancellation both
			// become DialogInteractionException, cancellation with the message "Cancelled".
			SocialRemoteException exp = new SocialRemoteException(e.getMessage(), e);
			callCompleteCallbackOnFailure(callback, exp, type);
		}
		
		@Override
		public void onError(DialogError e) {
			DialogInteractionException exp = new DialogInteractionException(null, e, null);
			callCompleteCallbackOnFailure(callback, exp, type);
		}
		
		@Override
		public void onCancel() {
			DialogInteractionException exp = new DialogInteractionException("Cancelled", null, null);
			callCompleteCallbackOnFailure(callback, exp, type);
		}	
		
	}
	
	/**
	 * Builds {"accessToken": token} and passes it with the callback to the inherited login.
	 */
	private void loginWithFacebook(final String fbToken, final KiiSocialCallBack callback) {
		JSONObject json = new JSONObject();
		try {
			json.put("accessToken", fbToken);
		} catch (JSONException e) {
		}
		login(json, callback);
	}

	@Override
	protected void onLoginCompleted(JSONObject requestJson) {
		try {
			String fbToken = requestJson.getString("accessToken");
			saveToTokenStore(fbToken, mFacebook.getAccessExpires());
		} catch(JSONException e){}
	}

	/**
	 * Same request body as loginWithFacebook, handed to the inherited link.
	 */
	private void linkWithFacebook(final String fbToken, final KiiSocialCallBack callback) {
		final JSONObject json = new JSONObject();
		try {
			json.put("accessToken", fbToken);
		} catch (JSONException e) {
		}

		link(json, callback);
	}
	
	@Override
	protected void onLinkCompleted(JSONObject requestJson) {
		try {
			String fbToken = requestJson.getString("accessToken");
			saveToTokenStore(fbToken, mFacebook.getAccessExpires());
		} catch(JSONException e){}
	}
	
	private void unlinkWithFacebook(Activity activity, KiiSocialCallBack callback){
		unlink(activity, callback);
	}

	
	
	/**
	 * The server-side expiry runs first; if it throws, local tokens and cookies are left as they
	 * were.
	 */
	@Override
	protected void onPreUnlink(Activity activity) throws IOException, SocialException {
		/*
		 * Expire Facebook Token.
		 * And delete All of the Cookies.
		 */
		requestTokenExpireFacebook();
		clearFacebookTokensAndCookies(activity);
	}
	
	@Override
	protected final void onUnlinkCompleted() {
	}
	
	private void clearFacebookTokensAndCookies(Activity activity) {
		clearTokenStore();
		// With the token null and the expiry 0, a second unlink fails the check in unlink.
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);

		// Clear Cookie.
		CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieSyncMngr.sync();

	}

	
	/**
	 * Calls the auth.expireSession method; any response other than exactly "true" becomes a
	 * SocialException.
	 */
	private void requestTokenExpireFacebook() throws FacebookError, IOException, SocialException{
		Bundle b = new Bundle();
		b.putString("method", "auth.expireSession");
		String response = mFacebook.request(b);
		if(!response.equals("true")){
			throw new SocialException("Unlink Facebook request failed.", null);
		}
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
	protected SocialNetwork getNetwork() {
		return network;
	}

	/**
	 * Returns null when nothing is cached; otherwise puts the cached token and the cached expiry
	 * under "expires_in".
	 */
	@Override
	public Bundle getAccessTokenBundle() {
		if (getAccessToken() == null) {
			return null;
		}

		final Bundle b = new Bundle();
		b.putString(ACCESS_TOKEN, getAccessToken());
		b.putLong("expires_in", getAccessExpires());
		return b;
	}
}
