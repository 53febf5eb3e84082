/*
 * Connects the app's Kii Cloud user to Facebook through one shared instance: initialize builds the
 * Facebook wrapper, then logIn, link and unlink check the activity and state before acting. Login
 * and link go through startAuthorization, which either opens the Facebook dialog, whose
 * FacebookDialogListener resumes the flow, or reuses a still-valid session directly. Each server
 * call runs as a Callable on the executor while the caller waits on its Future and then reports to
 * the KiiSocialCallBack. Token and expiry copies live in the process-wide TokenStore2 and are
 * cleared before each authorization and on unlink.
 */
package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brivelor.facebook.sdk.DialogError;
import com.brivelor.facebook.sdk.FacebookSession;
import com.brivelor.facebook.sdk.FacebookError;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.social.DialogInteractionException;
import com.brivelor.cloud.storage.exception.social.InvalidActivityException;
import com.brivelor.cloud.storage.exception.social.SocialException;
import com.brivelor.cloud.storage.exception.social.SocialRemoteException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class KiiFacebookConnect implements KiiSocialConnect {

	/**
	 * Null until initialize runs; logIn, link and unlink throw IllegalStateException while it is
	 * null, but isLinked and respondAuthOnActivityResult dereference it without that check, so
	 * initialize must come first.
	 */
	private Facebook facebook = null;
	private static final SocialNetwork socialNetwork = SocialNetwork.FACEBOOK;
	private String consumerKey = null;
	private TokenStore2 tokenStore = null;
	/**
	 * With 10 core threads and a queue of 10, new tasks start threads until 10 exist, then queue,
	 * and extra threads are only created once the queue holds 10; the Long.MAX_VALUE keep-alive
	 * keeps idle extra threads practically forever.
	 */
	private ThreadPoolExecutor executor; 

	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares the
	 * same facebook, tokenStore and executor.
	 */
	private static KiiFacebookConnect instance = new KiiFacebookConnect();
	
	private KiiFacebookConnect(){
		executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(10));
	}
	public static KiiFacebookConnect getInstance(){
		return instance;
	}
	
	enum Type {
		LOGIN, LINK
	}

	public static final String FACEBOOK_PERMISSIONS = "permissions";

	public static final String ACCESS_TOKEN = "access_token";

	public static final String ACCESS_EXPIRES = "access_expires";


	/**
	 * consumerSecret and params are not read; only the consumer key decides whether the wrapper is
	 * rebuilt.
	 */
	public synchronized void initialize(String consumerKey,
			String consumerSecret, Bundle params) {
				
		if(TextUtils.isEmpty(consumerKey)){
			throw new IllegalArgumentException("SocialNetwork consumerkey is null or empty");
		}

		// For example initialize("a") twice keeps the first session and its tokens, while a later
		// initialize("b") replaces it with a fresh one.
		if (this.facebook == null || !consumerKey.equals(this.consumerKey)) {
			this.consumerKey = consumerKey;
			this.facebook = new Facebook(consumerKey);
			this.tokenStore = TokenStore2.getInstance();			
		}
	}

	public void logIn(Activity activity, Bundle options,
			KiiSocialCallBack callback) {
		// if user has finished the activity abort the request.
		if (activity.isFinishing()) {
			// A finishing activity is reported through the callback before the initialization
			// check, so this case never throws, even before initialize.
			callback.onLoginCompleted(
					socialNetwork,
					null,
					new InvalidActivityException("Passed activity has finished.",
							null));
			return;
		}

		// if initialize method has not invoked
		if (this.facebook == null) {
			throw new IllegalStateException(
					"KiiFacebookConnect not initialized.");
		}

		startAuthorization(activity, options, callback, Type.LOGIN);
	}

	public boolean isLinked() {
		return this.facebook.isSessionValid();
	}

	/**
	 * Unlike logIn, it first calls Utils.checkInitialize(true), and a finishing activity is
	 * reported with the current user rather than null.
	 */
	public void link(Activity activity, Bundle options,
			KiiSocialCallBack callback) {

		// Validate initialization first.
		Utils.checkInitialize(true);

		// if user has finished the activity abort the request.
		if (activity.isFinishing()) {
			callback.onLinkCompleted(
					socialNetwork,
					KiiUser.getCurrentUser(),
					new InvalidActivityException("Passed activity has finished",
							null));
			return;
		}

		// if initialize method has not invoked
		if (this.facebook == null) {
			throw new IllegalStateException(
					"KiiFacebookConnect not initialized.");
		}

		startAuthorization(activity, options, callback, Type.LINK);

	}

	public void unlink(Activity activity, Bundle params,
			KiiSocialCallBack callback) {
		Utils.checkInitialize(true);

		// when it has finished the activity
		if (activity.isFinishing()) {
			callback.onUnLinkCompleted(
					socialNetwork,
					null,
					new InvalidActivityException("Passed activity has finished.",
							null));
			return;
		}

		if (this.facebook == null) {
			throw new IllegalStateException("KiiFacebookConnect not initialized.");
		}
		// Refuses only when both the token is empty and the expiry is 0; a null token with expiry
		// 3600, for instance, still proceeds to unlinkSession.
		if (TextUtils.isEmpty(this.facebook.getAccessToken()) &&
			this.facebook.getAccessExpires() == 0 ) {
			throw new IllegalStateException("You must Login Facebook first");
		}
		unlinkSession(activity, callback);
	}

	
    public void respondAuthOnActivityResult(int requestCode, int resultCode,
            Intent data) {
        	
        	// Passes the activity result straight to the session's authorizeCallback; like
        	// isLinked it needs initialize to have run.
        	this.facebook.authorizeCallback(requestCode, resultCode, data);
    }

	public String getAccessToken() {
		// Reads the copy kept by saveTokens, not the live session, so it returns null before any
		// completed login or link and after clearTokens.
		return this.tokenStore.get(this.socialNetwork, TokenStore2.DataType.ACCESS_TOKEN);
	}

	public long getAccessExpires() {
		// The expiry is stored as a decimal string: "3600" gives 3600, null or empty gives 0, and
		// a non-numeric value makes Long.valueOf throw NumberFormatException.
		String time = this.tokenStore.get(this.socialNetwork, TokenStore2.DataType.ACCESS_EXPIRES);
		if(TextUtils.isEmpty(time)) return 0;
		else return Long.valueOf(time);
	}


	/**
	 * The options Bundle carries both the permissions array for the dialog and optional
	 * access_token and access_expires strings that preload the session.
	 */
	private void startAuthorization(Activity activity, Bundle permissions,
			KiiSocialCallBack callback, Type type) {

		String[] permission = getPermissions(permissions);
		// Stored copies are dropped before the session is touched, so getAccessToken returns null
		// until this attempt saves again.
		clearTokens();
		restoreTokens(permissions);
		// A session made valid by restoreTokens skips the dialog and goes straight to the server
		// with the existing token.
		if (!this.facebook.isSessionValid()) {
			this.facebook.authorize(activity, permission,
					new FacebookDialogListener(callback, type, activity
							.getApplicationContext()));
			
		} else {
			if (type == Type.LOGIN) {
				// Blocks until the server answers, since runLogin waits on its Future before
				// returning.
				runLogin(this.facebook.getAccessToken(), callback);
		
			} else {
				runLink(this.facebook.getAccessToken(), callback);
			}

		}
	}

	private void unlinkSession(Activity activity, KiiSocialCallBack callback) {
		// Tokens are cleared here on the calling thread and again inside clearCookies on the pool
		// thread.
		clearTokens();
		runUnlink(activity, callback);
	}

	/**
	 * Only non-empty values are applied, so a Bundle with just access_token leaves the session's
	 * expiry untouched; access_expires must be a decimal string such as "1000", parsed to 1000L.
	 */
	private void restoreTokens(Bundle params) {

		if (params != null) {
			String token = params.getString(ACCESS_TOKEN);
			String expireTime = params.getString(ACCESS_EXPIRES);
			if (!TextUtils.isEmpty(token)) {
				this.facebook.setAccessToken(token);
			}
			if (!TextUtils.isEmpty(expireTime)) {
				this.facebook.setAccessExpires(Long.parseLong(expireTime));
			}
		}
	}

	/**
	 * The expiry goes in as its decimal string, e.g. 3600 becomes "3600", so getAccessExpires can
	 * parse it back.
	 */
	private void saveTokens(String token, long time) {
	
		tokenStore.set(this.socialNetwork, TokenStore2.DataType.ACCESS_TOKEN, token);				
		tokenStore.set(this.socialNetwork, TokenStore2.DataType.ACCESS_EXPIRES, String.valueOf(time));
		
		
	}

	private void clearTokens() {
		tokenStore.remove(this.socialNetwork, TokenStore2.DataType.ACCESS_TOKEN);		
		tokenStore.remove(this.socialNetwork, TokenStore2.DataType.ACCESS_EXPIRES);			
	}

	/**
	 * A null Bundle or missing key yields an empty array rather than null, so authorize always
	 * receives an array.
	 */
	private static String[] getPermissions(Bundle params) {
		String[] permission = null;
		if (params != null) {
			permission = params.getStringArray(FACEBOOK_PERMISSIONS);
		}
		if (permission != null) {
			return permission;
		}
		return new String[] {};
	}

	
	/**
	 * The callable runs loginOnServer on a pool thread while this thread blocks in future.get(),
	 * so the callback fires on the calling thread; tokens are saved only after onLoginCompleted
	 * returns normally.
	 */
	private void runLogin(final String token, final KiiSocialCallBack callback) {
		
		Callable<KiiUser> callable = new Callable<KiiUser>(){

			@Override
			public KiiUser call() throws AppException,
					SocialException, IOException {
				return loginOnServer(token, callback);					
			}
		};
		
		
		Future<KiiUser> future = executor.submit(callable);		
		KiiUser user = null;
		try {
			user = future.get();			
			callback.onLoginCompleted(this.socialNetwork, user, null);						
			saveTokens(token, facebook.getAccessExpires());
			
		} catch (InterruptedException e) {
			callback.onLoginCompleted(this.socialNetwork, null, e);
		} catch (ExecutionException e) {
			// Unwraps what the callable threw, such as an AppException or IOException, so the
			// callback receives the server or network error itself instead of the
			// ExecutionException wrapper.
			if(e.getCause() != null){
				callback.onLoginCompleted(this.socialNetwork, null, (Exception) e.getCause());
			}else{
				callback.onLoginCompleted(this.socialNetwork, null, e);
			}
		}
		
	}

	/**
	 * Same blocking pattern as runLogin, but failures still pass KiiUser.getCurrentUser() to the
	 * callback instead of null.
	 */
	private void runLink(final String token, final KiiSocialCallBack callback) {

		Callable<KiiUser> callable = new Callable<KiiUser>(){

			@Override
			public KiiUser call() throws AppException,
					SocialException, IOException {
				return linkOnServer(token, callback);					
			}
		};
		
		Future<KiiUser> future = executor.submit(callable);
		KiiUser user = null;
		
		try {
			user = future.get();
			callback.onLinkCompleted(this.socialNetwork, user, null);
			saveTokens(token, facebook.getAccessExpires());		
		} catch (InterruptedException e) {
			callback.onLinkCompleted(this.socialNetwork, KiiUser.getCurrentUser(), e);
		} catch (ExecutionException e) {
			if(e.getCause() != null){
				callback.onLinkCompleted(this.socialNetwork, KiiUser.getCurrentUser(), (Exception) e.getCause());
			}else{
				callback.onLinkCompleted(this.socialNetwork, KiiUser.getCurrentUser(), e);				
			}
			
		}	
	}

	/**
	 * Unlike runLogin and runLink, nothing is saved afterwards; the store was already cleared by
	 * unlinkSession.
	 */
	private void runUnlink(final Activity activity, final KiiSocialCallBack callback) {
				
		Callable<KiiUser> callable = new Callable<KiiUser>(){

			@Override
			public KiiUser call() throws AppException,
					SocialException, IOException {

				return unlinkAccount(activity, callback);					
			}
		};
		
		
		Future<KiiUser> future = executor.submit(callable);
		KiiUser user = null;
		try {
			user = future.get();
			
			callback.onUnLinkCompleted(this.socialNetwork, user, null);
			
		} catch (InterruptedException e) {
			callback.onUnLinkCompleted(this.socialNetwork, null, e);
		} catch (ExecutionException e) {
			if(e.getCause() != null){
				callback.onUnLinkCompleted(this.socialNetwork, null, (Exception) e.getCause());
			}else{
				callback.onUnLinkCompleted(this.socialNetwork, null, e);			
			}
		}				
	}

	/**
	 * A JSONException while building the request becomes IllegalArgumentException, one while
	 * reading the reply becomes IllegalKiiBaseObjectFormatException, and a null response also
	 * throws.
	 */
	private KiiUser loginOnServer(String token, KiiSocialCallBack callback)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException {

		ApiResponse result = null;
		try {
			result = sendLoginRequest(token);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Token is invalid");
		}

		if (result != null) {
			KiiUser user = null;
			try {
				user = parseUserResponse(result.body);
				// Refresh happens before setCurrentUser, so if it throws, the previous current
				// user stays in place.
				user.refresh();
				KiiInternalUtil.setCurrentUser(user);
			} catch (JSONException e) {
				throw new IllegalKiiBaseObjectFormatException("Response format is invalid");
			}
			return user;
		} else {
			throw new IllegalKiiBaseObjectFormatException("Response format is null");
		}
	}

	private KiiUser linkOnServer(String token, KiiSocialCallBack callback) throws BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException, IOException, SocialException {
		KiiUser user = null;
		try {
			user = sendLinkRequest(token);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Token is invalid");
		}
		return user;
	}

	/**
	 * expireFacebookSession runs first, while the session still holds its token; if it throws, the
	 * session token and cookies are left as they were and the Kii server is never asked to unlink.
	 */
	private KiiUser unlinkAccount(Activity activity, KiiSocialCallBack callback) throws BadRequestException, ConflictException, ForbiddenException, NotFoundException, UnauthorizedException, UndefinedException, IOException, SocialException {
	

		// call facebook unlink
		expireFacebookSession();

		// call KiiApp unlink;
		clearCookies(activity);
		return sendUnlinkRequest();
	}

	private void clearCookies(Activity context) {
		
		// Delete all saved KeySet
		this.clearTokens();
		
		// Token null and expiry 0 is exactly the state that unlink refuses on, so a second unlink
		// without a new login throws IllegalStateException.
		this.facebook.setAccessToken(null);
		this.facebook.setAccessExpires(0);
		CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
		android.webkit.CookieManager cookieManager = android.webkit.CookieManager
				.getInstance();
		// Removes every WebView cookie the app holds, not only Facebook's, then syncs the change
		// to storage.
		cookieManager.removeAllCookie();
		syncManager.sync();
	}

	/**
	 * Expects a JSON object with id and access_token, and a missing key throws JSONException; the
	 * Kii access token is installed in KiiCloudEngine before the user is created from a kiicloud
	 * users URI built with the id.
	 */
	private static KiiUser parseUserResponse(String body) throws JSONException {
		JSONObject user = new JSONObject(body);
		String userId = user.getString("id");

		KiiCloudEngine.updateAccessToken(user.getString("access_token"));
		return KiiUser.createByUri(Uri.parse(Utils.path("kiicloud://", "users", userId)));
	}

	/**
	 * Sends {"accessToken": token} to the app's integration/facebook endpoint with only the app ID
	 * and key headers, no bearer token.
	 */
	private static ApiResponse sendLoginRequest(String token)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException, JSONException {

		JSONObject body = new JSONObject();
		body.put("accessToken", token);

		String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
				"integration", "facebook");

		HttpPost requestMethod =  new HttpPost(url);

		requestMethod.setHeader("X-Kii-AppID", Kii.getAppId());
		requestMethod.setHeader("X-Kii-AppKey", Kii.getAppKey());

		String contentType = "application/vnd.kii.AuthTokenFacebookRequest+json";
		requestMethod.setHeader("content-type", contentType);
		requestMethod.setEntity(new StringEntity(body.toString(),"UTF-8"));


		return KiiCloudEngine.httpRequest(requestMethod);
	}

	/**
	 * Same body as login but sent to users/me/facebook/link with the current user's bearer token;
	 * the response is discarded and the refreshed current user is returned instead.
	 */
	private static KiiUser sendLinkRequest(String token)
			throws BadRequestException, ConflictException, ForbiddenException,
			NotFoundException, UnauthorizedException, UndefinedException,
			IOException, SocialException, JSONException {

		JSONObject body = new JSONObject();
		body.put("accessToken", token);

		String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
				"users", "me", "facebook", "link");

		HttpPost requestMethod = new HttpPost(url);

		requestMethod.setHeader("X-Kii-AppID", Kii.getAppId());
		requestMethod.setHeader("X-Kii-AppKey", Kii.getAppKey());
		KiiCloudEngine.setAuthBearer(requestMethod);

		String contentType = "application/vnd.kii.LinkFacebookRequest+json";
		requestMethod.setHeader("content-type", contentType);

		requestMethod.setEntity(new StringEntity(body.toString(),"UTF-8"));

		KiiCloudEngine.httpRequest(requestMethod);

		KiiUser me = KiiUser.getCurrentUser();
		me.refresh();
		return me;
	}

	/**
	 * Sends no body; like sendLinkRequest it uses the bearer token and returns the refreshed
	 * current user rather than anything parsed from the reply.
	 */
	private static KiiUser sendUnlinkRequest() throws BadRequestException,
			ConflictException, ForbiddenException, NotFoundException,
			UnauthorizedException, UndefinedException, IOException,
			SocialException {

		String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
				"users", "me", "facebook", "unlink");

		HttpPost requestMethod = new HttpPost(url);

		requestMethod.setHeader("X-Kii-AppID", Kii.getAppId());
		requestMethod.setHeader("X-Kii-AppKey", Kii.getAppKey());
		KiiCloudEngine.setAuthBearer(requestMethod);

		KiiCloudEngine.httpRequest(requestMethod);

		KiiUser me = KiiUser.getCurrentUser();
		me.refresh();
		return me;

	}

	/**
	 * Any reply other than the exact string "true" counts as failure, so "false" or "True" both
	 * throw SocialException, and a null reply throws NullPointerException.
	 */
	private void expireFacebookSession() throws FacebookError, IOException,
			SocialException {
		Bundle parameters = new Bundle();
		parameters.putString("method", "auth.expireSession");
		String result = facebook.request(parameters);
		if (!result.equals("true")) {
			throw new SocialException("Unlink Facebook request failed.", null);
		}
	}

	/**
	 * Routes dialog failures to the callback method that matches the flow which opened the dialog,
	 * with a null user for login and the current user for link.
	 */
	private static void notifyCallback(KiiSocialCallBack callback, Exception e, Type type) {
		if (type == Type.LOGIN) {
			callback.onLoginCompleted(socialNetwork, null, e);
		} else {
			callback.onLinkCompleted(socialNetwork, KiiUser.getCurrentUser(), e);
		}
	}
	
	/**
	 * Holds the callback and flow type chosen in startAuthorization so the dialog result resumes
	 * the right flow; the stored context is never read.
	 */
	class FacebookDialogListener implements FacebookSession.DialogListener {
		KiiSocialCallBack callback = null;
		Type type = null;
		Context context = null;

		FacebookDialogListener(KiiSocialCallBack callback, Type type,
				Context context) {
			this.callback = callback;
			this.type = type;
			this.context = context;
		}

		@Override
		public void onComplete(Bundle values) {
			// Reads the token and expiry from the session rather than from values, before runLogin
			// or runLink can change anything.
			final String token = facebook.getAccessToken();
			final long expireTime = facebook.getAccessExpires();
	
			if (type == Type.LOGIN) {
				runLogin(token, callback);
			} else {
				runLink(token, callback);
			}
			// Runs after the blocking server call returns, so the token is stored even when that
			// call failed and the callback got an error.
			saveTokens(token, expireTime);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			SocialRemoteException exception = new SocialRemoteException(e
					.getMessage(), e);
			notifyCallback(callback, exception, type);

		}

		@Override
		public void onError(DialogError e) {
			// The DialogError becomes the cause with no message, while onCancel gives a message
			// and no cause, so callers can tell the two apart by getCause().
			DialogInteractionException exception = new DialogInteractionException(
					null, e, null);
			notifyCallback(callback, exception, type);
		}

		@Override
		public void onCancel() {
			DialogInteractionException exception = new DialogInteractionException(
					"Cancelled", null, null);
			notifyCallback(callback, exception, type);
		}
	}

}
