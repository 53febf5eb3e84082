package com.brivelor.cloud.storage.social.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.social.InvalidActivityException;
import com.brivelor.cloud.storage.exception.social.OAuthException;
import com.brivelor.cloud.storage.exception.social.SocialException;
import com.brivelor.cloud.storage.exception.social.UserCancelException;
import com.brivelor.cloud.storage.social.KiiBaseSocialConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * A class to connect twitter provider, 
 * this class supports OAuth 1.0a specification.
 *
 */
public class KiiTwitterConnect extends KiiBaseSocialConnect implements KiiSocialConnect {

	/** Request code to identify your authorization request.*/
	public static final int REQUEST_CODE = 32666;
	
	private static final String TWITTER_ACCESS_TOKEN_KEY =  "oauth_token";
	private static final String TWITTER_ACCESS_TOKEN_SECRET_KEY =  "oauth_token_secret";
	
	/** the OAuthService class for accessing api. */
	private OAuthService mOauthService	;
	
	/** request token. */
	private Token mRequestToken = null;
	
	/** access token. */
	private Token mAccessToken = null;
	
	/** Callback. Call soon after login or link is completed.  */
	private KiiSocialCallBack mCallback = null;

	private Type mRequestType;

	private final static String REQUEST_UFE_TOKEN = "accessToken";

	private final static String REQUEST_UFE_TOKEN_SECRET = "accessTokenSecret";

	private KiiTwitterConnect() {
	}

	static synchronized KiiTwitterConnect getInstance() {
		return INSTANCE;
	}

	/**
	 * Initializes KiiSocial features.
	 * @param consumerKey Consumer Key provided by social network service
	 * @param consumerSecret Consumer Secret provided by social network service.
	 * @param params nothing to specify
	 */
	public void initialize(String consumerKey, String consumerSecret, Bundle params){
		if(TextUtils.isEmpty(consumerKey)){
			throw new IllegalArgumentException("SocialNetwork consumerkey is null or empty");
		}

		if(TextUtils.isEmpty(consumerSecret)){
			throw new IllegalArgumentException("SocialNetwork consumerSecret is null or empty");
		}
		
		mOauthService = new ServiceBuilder()
                .provider(TwitterApi.class)
                .apiKey(consumerKey)
                .apiSecret(consumerSecret)
                .callback(KiiTwitterLoginActivity.CALLBACK)
                .build();
	}

	/**
	 * Logs in Kii Cloud via social network.
	 *
	 * If you want to log in without access token,
	 * call this method by passing your activity/context
	 * as parameter and start asynchronous processing to get request token.
	 * Twitter login screen appears and user sees it.
	 * After grants access, request token exchange for access token.
	 * After that, call Kii Cloud login with access token.
	 *
	 * If you want to log in with access token,
	 * You can append access token into
	 * specified [params] as {@link KiiTwitterConnect#getAccessTokenBundle()}::

	 *  <code>
	 *   Bundle loadedTokenParam = readPrefrenecesAsTokenParam();
	 *   if(loadedTokenParam.isEmpty()){

	 *   // Access Token has never been initialized,
	 *   // Pass param without access token in order to normal procedure.
	 *    KiiTwitterConnect.getInstance().logIn(this, null, socialCallback);

	 *   }else{
	 *
	 *    // Access Token has already initialized,
	 *    // Skip the Twitter Login Screen.
	 *    KiiTwitterConnect.getInstance().logIn(this, loadedTokenParam, socialCallback);
	 *
	 *   }
	 *   </code>
	 *
	 * @param activity Activity
	 * @param params Access Token and any information associated
	 * in previous login / link process will be passed as parameter.
	 * @param callback Callback class.
	 */
	public void logIn(Activity activity, Bundle params, KiiSocialCallBack callback) {
		if(activity == null){
			throw new IllegalArgumentException("SocialNetworkConnection called with null activity.");
		}

		if(!isInitialized()){
			throw new IllegalStateException("KiiSocialConnect not initialized.");
		}

		// A bundle holding neither key falls through to the browser flow, but a bundle holding
		// only one key, or an empty value, makes containsAccessToken throw instead.
		if(containsAccessToken(params).booleanValue()){
			JSONObject requestedJsonObject = new JSONObject();
			try {
				// The bundle keys use the OAuth names, while the body sent to Kii Cloud uses its
				// own names, so each value is copied across under a new key.
				requestedJsonObject.put(REQUEST_UFE_TOKEN, params.getString(TWITTER_ACCESS_TOKEN_KEY));
				requestedJsonObject.put(REQUEST_UFE_TOKEN_SECRET, params.getString(TWITTER_ACCESS_TOKEN_SECRET_KEY));
			} catch (JSONException e) {
				//do nothing
			}

			// An access token that is already known skips the request-token round trip and the
			// login screen entirely.
			login(requestedJsonObject, callback);

			return;
		}

		//getting request token.
		AsyncTask<Void, Void, Token> task = new GetRequestTokenTask(activity, Type.LOGIN, callback);
		task.execute();
	}

	/**
	 * Checks if you log in to social network account.
	 */
	public boolean isLinked(){
		return isLoggedIn();
	}

	/**
	 * Links user account to the social network account.
	 *
	 * For details of params, refer to
	 * {@link KiiTwitterConnect#logIn(Activity, Bundle, KiiSocialCallBack)}
	 *
	 * @param activity Activity.
	 * @param params Access Token and any information associated
	 * in previous login / link process will be passed as parameter.
	 * @param callback Callback class.
	 */
	public void link(Activity activity, Bundle params, KiiSocialCallBack callback) {
		Utils.checkInitialize(true);

		if(activity == null){
			throw new IllegalArgumentException("SocialNetworkConnection called with null activity.");
		}

		// A finishing activity cannot start the login screen, so the failure goes to the callback
		// instead of being thrown.
		if(activity.isFinishing()){
			callback.onLinkCompleted(getNetwork(), 
					KiiUser.getCurrentUser(), 
					new InvalidActivityException("Passed activity has finished", null));
			return ;
		}

		if(!isInitialized()){
			throw new IllegalStateException("KiiSocialConnect not initialized.");
		}

		if(containsAccessToken(params).booleanValue()){
			JSONObject requestedJsonObject = new JSONObject();
			try {
				requestedJsonObject.put(REQUEST_UFE_TOKEN, params.getString(TWITTER_ACCESS_TOKEN_KEY));
				requestedJsonObject.put(REQUEST_UFE_TOKEN_SECRET, params.getString(TWITTER_ACCESS_TOKEN_SECRET_KEY));
			} catch (JSONException e) {
				//do nothing
			}

			link(requestedJsonObject, callback);

			return;
		}

		// When a Twitter token is already held from an earlier login, linking reuses it rather
		// than asking the user to authorize again.
		if(!isLoggedIn()){
			AsyncTask<Void, Void, Token> task = new GetRequestTokenTask(activity, Type.LINK, callback);
			task.execute();
		}else{
			JSONObject requestedJsonObject = new JSONObject();
			try {
				requestedJsonObject.put(REQUEST_UFE_TOKEN, mAccessToken.getToken());
				requestedJsonObject.put(REQUEST_UFE_TOKEN_SECRET, mAccessToken.getSecret());
			} catch (JSONException e) {
				// do nothing
			}

			link(requestedJsonObject, callback);
		}
	}

	/**
	 * Unlink user account to the social network account.
	 *
	 * @param activity Activity.
	 * @param callback Callback.
	 */
	public void unlink(Activity activity, Bundle params, KiiSocialCallBack callback) {
		Utils.checkInitialize(true);

		if(activity == null){
			throw new IllegalArgumentException("SocialNetworkConnection called with null activity.");
		}

		if(activity.isFinishing()){
			callback.onUnLinkCompleted(getNetwork(), null, new InvalidActivityException("Passed activity has finished.",null));
			return ;
		}

		if(!isInitialized()){
			throw new IllegalStateException("KiiSocialConnect not initialized.");
		}

		unlink(activity, callback);
	}

	/**
	 * Handles result onActivityResult.
	 */
	public void respondAuthOnActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		case REQUEST_CODE:{
			// Any result other than RESULT_OK counts as a cancel, including the case where the
			// login activity finishes without a verifier.
			if( resultCode != Activity.RESULT_OK){
				callCompleteCallbackOnFailure(mCallback,new UserCancelException("User cancels the authentication",null),mRequestType);
				return;
			}

			if(data == null){
				callCompleteCallbackOnFailure(mCallback,new IllegalArgumentException("data is null"),mRequestType);
				return;
			}

			String verifier = data.getStringExtra(KiiTwitterLoginActivity.EXTRA_OAUTH_VERIFIER);

			if(verifier == null){
				callCompleteCallbackOnFailure(mCallback,new IllegalArgumentException("verifier is null"),mRequestType);
				return;
			}

			// The exchange uses the request token saved when the login screen was started, so it
			// must run after that task has finished.
			AsyncTask<Void, Void, Token> task = new GetAccessTokenTask(new Verifier(verifier));
			task.execute();
		}break;

		// Other request codes are ignored so the caller can send every activity result here.
		default:{

		}break;
		}	
	}

	/**
	 * Gets access token.
	 *
	 * @return Access token.
	 */
	public String getAccessToken() {
		if(!isLoggedIn()){
			//twitter is not linked
			return null;
		}

		if(mAccessToken == null){
			//unexpected error. unknown.
			return null;
		}

		return mAccessToken.getToken();
	}

	/**
	 * Always returns 0.
	 */
	public long getAccessExpires() {
		// OAuth 1.0a tokens from this flow carry no expiry time, so zero is returned.
		return 0;
	}

	/**
	 * Gets Social Network Name used in this class.
	 * 
	 * @return Social Network Name.
	 */
	@Override
	protected String getSocialNetworkName() {
		return "twitter";
	}
	
	/**
	 * Gets Content Type when logIn social network.
	 *
	 * @return Content Type values.
	 */
	@Override
	protected String getLoginContentType() {
		return "application/vnd.kii.AuthTokenTwitterRequest+json";
	}
	
	/**
	 * Gets Content Type when link to social network.
	 *
	 * @return Content Type values.
	 */
	@Override
	protected String getLinkContentType() {
		return "application/vnd.kii.LinkTwitterRequest+json";
	}
	
	@Override
	protected KiiSocialConnect.SocialNetwork getNetwork() {
		return KiiSocialConnect.SocialNetwork.TWITTER;
	}

	@Override
	protected void onLoginCompleted(JSONObject requestedJsonObject) {
		try {
			// The token is only kept once the server call has completed, so isLoggedIn stays false
			// if Kii Cloud rejects the login.
			String twitterOauthToken = requestedJsonObject.getString(REQUEST_UFE_TOKEN);
			String twitterOauthTokenSecret = requestedJsonObject.getString(REQUEST_UFE_TOKEN_SECRET);
			mAccessToken = new Token(twitterOauthToken, twitterOauthTokenSecret);
		} catch (JSONException e) {
			//do nothing
		}
	}

	@Override
	protected void onLinkCompleted(JSONObject requestedJsonObject) {
		try {
			String twitterOauthToken = requestedJsonObject.getString(REQUEST_UFE_TOKEN);
			String twitterOauthTokenSecret = requestedJsonObject.getString(REQUEST_UFE_TOKEN_SECRET);
			mAccessToken = new Token(twitterOauthToken, twitterOauthTokenSecret);
		} catch (JSONException e) {
			//do nothing
		}
	}

	@Override
	protected void onPreUnlink(Activity activity) throws IOException, SocialException {
		//nothing to do
	}

	private boolean isInitialized(){
		return mOauthService != null;
	}

	/**
	 * Login state here means only that a Twitter token is held in memory; it does not check the
	 * Kii Cloud session.
	 */
	private boolean isLoggedIn(){
		return mAccessToken != null;
	}

	private class GetRequestTokenTask extends AsyncTask<Void, Void, Token>{
		private Exception ex = null;
		private Activity mActivity;
		/**
		 * The constructor writes the type and callback into the outer instance, because
		 * respondAuthOnActivityResult reads them later from there.
		 */
		private GetRequestTokenTask(Activity activity, Type type, KiiSocialCallBack callback){
			mActivity = activity;
			mRequestType = type;
			mCallback = callback;
		}

		@Override
		protected Token doInBackground(Void... params){
			try{
				// This is a network call, which is why it runs off the main thread.
				return mOauthService.getRequestToken();
			}catch(Exception e){
				//failed to get request token
				this.ex = e;
			}
			// A null result tells onPostExecute that the request failed, and ex keeps the cause
			// for the OAuthException.
			return null;
		}

		@Override
		protected void onPostExecute(Token result){
			super.onPostExecute(result);

			if(result == null){
				//failed to get request token
				callCompleteCallbackOnFailure(mCallback,new OAuthException("failed to get request token",ex),mRequestType);
				return;
			}

			// The request token must be stored before the login screen opens, because
			// GetAccessTokenTask reads it when the verifier comes back.
			mRequestToken = result;

			Intent it = new Intent(mActivity, KiiTwitterLoginActivity.class);
			it.putExtra(KiiTwitterLoginActivity.EXTRA_TOKEN, result.getToken());
			// The result comes back through the host activity's onActivityResult, which has to
			// hand it to respondAuthOnActivityResult with REQUEST_CODE.
			mActivity.startActivityForResult(it, KiiTwitterConnect.REQUEST_CODE);
		}
	}

	private class GetAccessTokenTask extends AsyncTask<Void, Void, Token>{
		private Verifier mVerifier;
		private Exception ex = null;

		private GetAccessTokenTask(Verifier verifier){
			super();

			mVerifier = verifier;
		}
		@Override
		protected Token doInBackground(Void... params) {
			try{
				return mOauthService.getAccessToken(mRequestToken, mVerifier);
			}catch(Exception e){
				//failed to get access token
				ex = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Token result) {
			super.onPostExecute(result);

			if(result == null){
				//failed to get access token
				callCompleteCallbackOnFailure(mCallback,new OAuthException("failed to get access token",ex),mRequestType);
				return;
			}

			JSONObject requestedJsonObject = new JSONObject();
			try {
				requestedJsonObject.put(REQUEST_UFE_TOKEN, result.getToken());
				requestedJsonObject.put(REQUEST_UFE_TOKEN_SECRET, result.getSecret());
			} catch (JSONException e) {
				// do nothing
			}
			// The request type recorded when the flow started decides whether the new token logs
			// the user in or links the account.
			if(mRequestType == Type.LOGIN){
				login(requestedJsonObject, mCallback);
			}else{
				link(requestedJsonObject, mCallback);
			}
			return;
		}
	}

	/**
	 * Gets access token.
	 * @return params as bundle.
	 */
	public Bundle getAccessTokenBundle(){
		// The returned bundle uses the same keys that logIn and link accept, so it can be stored
		// and passed back later to skip the login screen.
		if(!isLoggedIn()){
			//twitter is not linked
			return null;
		}

		if(mAccessToken == null){
			//unexpected error. unknown.
			return null;
		}

		Bundle requestedBundle = new Bundle();
		requestedBundle.putString(TWITTER_ACCESS_TOKEN_KEY, mAccessToken.getToken());
		requestedBundle.putString(TWITTER_ACCESS_TOKEN_SECRET_KEY, mAccessToken.getSecret());
		return requestedBundle;
	}

	private Boolean containsAccessToken(Bundle bundle){
		if(bundle == null){
			return Boolean.FALSE;
		}

		// A bundle holding neither key means no token was supplied.
		if(!bundle.containsKey(TWITTER_ACCESS_TOKEN_KEY) && !bundle.containsKey(TWITTER_ACCESS_TOKEN_SECRET_KEY)){
			return Boolean.FALSE;
		}

		String twitterAccessToken = bundle.getString(TWITTER_ACCESS_TOKEN_KEY);
		String twitterAccessTokenSecret = bundle.getString(TWITTER_ACCESS_TOKEN_SECRET_KEY);
		// Once either key is present, both values must be non-empty.
		if(TextUtils.isEmpty(twitterAccessToken) || TextUtils.isEmpty(twitterAccessTokenSecret)){
			throw new IllegalArgumentException("Twitter access token and access token secret should not be null or empty");
		}

		return Boolean.TRUE;
	}

	void clearAccessToken(){
		mAccessToken = null;
	}

	@Override
	protected final void onUnlinkCompleted(){
		// Unlinking drops the in-memory token, so the next link call opens the login screen again.
		clearAccessToken();
	}

	/**
	 * The instance is created when the class loads and is the only one, because the constructor is
	 * private.
	 */
	private static final KiiTwitterConnect INSTANCE = new KiiTwitterConnect();
}
