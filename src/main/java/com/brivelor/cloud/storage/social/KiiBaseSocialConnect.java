/*
 * Runs the shared server side of social-network login, link and unlink. Each entry point submits a
 * task to a thread pool, waits on its Future, then reports the user or the unwrapped failure to a
 * KiiSocialCallBack. Subclasses supply the network name and content types, which shape the request
 * URL and headers, and hooks that run before unlink and after a successful login or link. Login
 * replaces the current Kii user and access token from the server reply. Link and unlink act on the
 * already logged-in user through the bearer header and return that user refreshed.
 */
package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage._KiiUserInternalBridge;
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
import com.brivelor.cloud.storage.exception.social.SocialException;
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

public abstract class KiiBaseSocialConnect {
	/**
	 * Up to ten tasks get core threads, and the next ten wait in the queue. Only when the queue is
	 * full are extra threads started, with no practical upper bound, and those extra threads
	 * practically never time out.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(10, Integer.MAX_VALUE, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10));
	
	/**
	 * Tells callCompleteCallbackOnFailure which callback method receives a failure; any value
	 * other than LOGIN is reported as a link.
	 */
	protected enum Type {
		LOGIN, LINK
	}

	protected KiiBaseSocialConnect() {}
	
	/**
	 * The work runs on a pool thread, but this method waits for it, so the callback is invoked on
	 * the caller's thread after the request finishes.
	 */
	protected void login(JSONObject requestObject, KiiSocialCallBack callback) {
		Callable<KiiUser> task = new Callable<KiiUser>() {

			@Override
			public KiiUser call() throws AppException, SocialException, IOException {
				return loginInner(requestObject, callback);
			}};
		Future<KiiUser> future = executor.submit(task);
		
		KiiUser user;
		try {
			user = future.get();
			// The subclass hook runs before the callback, so state it stores, such as the Facebook
			// token bundle, is in place when the caller is notified; it is skipped on failure.
			onLoginCompleted(requestObject);
			callback.onLoginCompleted(this.getNetwork(), user, null);
		} catch (InterruptedException e) {
			callback.onLoginCompleted(this.getNetwork(), null, e);
		} catch (ExecutionException e) {
			// Exceptions thrown inside the task arrive wrapped in ExecutionException, so the cause
			// is passed on when present and callers see the original exception.
			if(e.getCause() != null) {
				callback.onLoginCompleted(this.getNetwork(), null, (Exception) e.getCause());
			} else {
				callback.onLoginCompleted(this.getNetwork(), null, e);
			}
		}
	}
	
	private KiiUser loginInner(JSONObject requestObject, KiiSocialCallBack callback)
			throws BadRequestException, ConflictException,
			ForbiddenException, NotFoundException, UnauthorizedException,
			UndefinedException, IOException, SocialException {
		
		// force to log out current user.
		KiiUser currentUser = KiiUser.getCurrentUser();
		// Any logged-in user is logged out before the request is sent, even if the request later
		// fails.
		if (currentUser != null) {
			KiiUser.logOut();
		}

		long accessTokenExpire = Kii.getAccessTokenExpiration();
		long epochTime = 0;
		// expiresAt is added only for a positive configured expiration. With 0 the request carries
		// no expiresAt, and epochTime stays 0 unless the reply holds expires_in.
		if (accessTokenExpire > 0) {

			try {
				long now = System.currentTimeMillis();
				epochTime = KiiInternalUtil.safeCalculateExpiresAt(accessTokenExpire, now);
				requestObject.put("expiresAt", epochTime);
			} catch (JSONException e) {
			}
		}

		ApiResponse resp = null;

		
		try {
			// A JSONException from building the request is reported as an invalid token.
			resp = requestLoginUFE(requestObject);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Token is invalid");
		}

		if (resp == null) {
			throw new IllegalKiiBaseObjectFormatException("Response format is null");
		}

		try {
			JSONObject respObj = new JSONObject(resp.body);

			// A missing id or access_token throws JSONException, which becomes
			// IllegalKiiBaseObjectFormatException below.
			String userIDStr = respObj.getString("id");
			String accessToken = respObj.getString("access_token");

			String uriStr = Utils.path("kiicloud://", "users", userIDStr);
			
			// Expiry is recomputed from the server's optional "expires_in"; without it the value
			// computed for the request stays.
			if (respObj.has("expires_in")) {
				long optionalExpiresIn = respObj.getLong("expires_in");
				epochTime = KiiInternalUtil.safeCalculateExpiresAt(
                        optionalExpiresIn,
                        System.currentTimeMillis());
			}

			KiiUser user = KiiUser.createByUri(Uri.parse(uriStr));
			// The new user, token and expiry are all installed before refresh, which runs last.
			KiiInternalUtil.setCurrentUser(user);

			KiiCloudEngine.updateAccessToken(accessToken);
			_KiiUserInternalBridge.updateKiiUserAccessExpires(epochTime);
			
			// refresh the user object 
			user.refresh();

			return user;

		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException("Response format is invalid");
		}
	}

	private ApiResponse requestLoginUFE(JSONObject requestEntity)
			throws BadRequestException, ConflictException,
			ForbiddenException, NotFoundException,
			UnauthorizedException, UndefinedException, IOException,
			SocialException, JSONException {

		// Login posts to <base>/apps/<appId>/integration/<network name>, for example "facebook"
		// from KiiFacebookConnect, with app headers but no bearer, since loginInner has already
		// logged out any user.
		String requestURLString = Utils.path(Kii.getBaseURL(), "apps",
				Kii.getAppId(), "integration", getSocialNetworkName());

		HttpPost request = new HttpPost(requestURLString);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		request.setHeader("content-type", getLoginContentType());
		request.setEntity(new StringEntity(requestEntity.toString(), "UTF-8"));

		return KiiCloudEngine.httpRequest(request);
	}
	
	/**
	 * Same submit-and-wait pattern as login, but failures report the current user instead of null,
	 * since linking does not change who is logged in.
	 */
	protected void link(JSONObject requestJson, KiiSocialCallBack callback) {
		Callable<KiiUser> task = new Callable<KiiUser>() {

			@Override
			public KiiUser call() throws AppException, SocialException, IOException {
				return linkInner(requestJson, callback);
			}};
		Future<KiiUser> future = executor.submit(task);
		
		KiiUser user;
		try {
			user = future.get();
			onLinkCompleted(requestJson);
			callback.onLinkCompleted(this.getNetwork(), user, null);
		} catch (InterruptedException e) {
			callback.onLinkCompleted(this.getNetwork(), KiiUser.getCurrentUser(), e);
		} catch (ExecutionException e) {
			if(e.getCause() != null) {
				callback.onLinkCompleted(this.getNetwork(), KiiUser.getCurrentUser(), (Exception) e.getCause());
			} else {
				callback.onLinkCompleted(this.getNetwork(), KiiUser.getCurrentUser(), e);
			}
		}
	}
	
	private KiiUser linkInner(JSONObject requestJson, KiiSocialCallBack callback) throws BadRequestException, ConflictException,
			ForbiddenException, NotFoundException, UnauthorizedException,
			UndefinedException, IOException, SocialException {
		try {
			return requestLinkUFE(requestJson);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Token is invalid");
		}
	}

	private KiiUser requestLinkUFE(JSONObject requestEntity)
			throws BadRequestException, ConflictException,
			ForbiddenException, NotFoundException,
			UnauthorizedException, UndefinedException, IOException,
			SocialException, JSONException {
		// Link targets <base>/apps/<appId>/users/me/<network name>/link and adds the current
		// user's bearer header, so a Kii user must already be logged in.
		String requestURLString = Utils.path(Kii.getBaseURL(), "apps",
				Kii.getAppId(), "users", "me", getSocialNetworkName(), "link");

		HttpPost request = new HttpPost(requestURLString);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		KiiCloudEngine.setAuthBearer(request);
		request.setHeader("content-type", getLinkContentType());
		request.setEntity(new StringEntity(requestEntity.toString(), "UTF-8"));

		// The response body is not read; the link is taken as done once this call returns without
		// throwing.
		KiiCloudEngine.httpRequest(request);

		KiiUser user = KiiUser.getCurrentUser();
		user.refresh();
		return user;
	}
	
	/**
	 * Same pattern again; on failure the callback receives a null user, unlike link.
	 */
	protected void unlink(final Activity activity, KiiSocialCallBack callback) {
		Callable<KiiUser> task = new Callable<KiiUser>() {
			@Override
			public KiiUser call() throws AppException, SocialException,
					IOException {
				return unlinkInner(activity, callback);
			}
		};
		Future<KiiUser> future = executor.submit(task);
		
		KiiUser user;
		try {
			user = future.get();
			onUnlinkCompleted();
			callback.onUnLinkCompleted(this.getNetwork(), user, null);
		} catch (InterruptedException e) {
			callback.onUnLinkCompleted(this.getNetwork(), null, e);
		} catch (ExecutionException e) {
			if(e.getCause() != null) {
				callback.onUnLinkCompleted(this.getNetwork(), null, (Exception) e.getCause());
			} else {
				callback.onUnLinkCompleted(this.getNetwork(), null, e);
			}
		}
	}

	
	private KiiUser unlinkInner(Activity activity, KiiSocialCallBack callback) throws BadRequestException, ConflictException,
			ForbiddenException, NotFoundException, UnauthorizedException,
			UndefinedException, IOException, SocialException {
		// The hook runs before the server call. For Facebook it clears local tokens and cookies,
		// so they are gone even if the unlink request then fails.
		onPreUnlink(activity);
		return requestUnlinkUFE();
	}

	private KiiUser requestUnlinkUFE() throws BadRequestException,
			ConflictException, ForbiddenException, NotFoundException,
			UnauthorizedException, UndefinedException, IOException,
			SocialException {

		// Unlink posts to the .../users/me/<network name>/unlink path with the bearer header and
		// no body or content type.
		String requestURLString = Utils.path(Kii.getBaseURL(), "apps",
				Kii.getAppId(), "users", "me", getSocialNetworkName(), "unlink");

		HttpPost request = new HttpPost(requestURLString);
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		KiiCloudEngine.setAuthBearer(request);

		KiiCloudEngine.httpRequest(request);

		KiiUser user = KiiUser.getCurrentUser();
		user.refresh();
		return user;
	}
	
	/**
	 * Used by subclasses for failures raised before any request is sent, such as dialog errors.
	 * LOGIN reports a null user; every other type reports the current user through
	 * onLinkCompleted.
	 */
	protected void callCompleteCallbackOnFailure(KiiSocialCallBack listener, Exception exp, KiiBaseSocialConnect.Type type) {
		if(type == Type.LOGIN) {
			listener.onLoginCompleted(this.getNetwork(), null, exp);
		} else {
			listener.onLinkCompleted(this.getNetwork(), KiiUser.getCurrentUser(), exp);
		}
	}
	
	protected abstract String getSocialNetworkName();
	
	protected abstract String getLoginContentType();

	protected abstract String getLinkContentType();
	
	/**
	 * Receives the same request JSON object that was sent, including any expiresAt that loginInner
	 * added to it.
	 */
	protected abstract void onLoginCompleted(JSONObject requestJson);
	
	protected abstract void onLinkCompleted(JSONObject requestJson);
	
	/**
	 * Runs on a pool thread inside the unlink task; an exception here stops the server request and
	 * reaches the callback as the failure.
	 */
	protected abstract void onPreUnlink(Activity activity) throws IOException, SocialException;
	
	protected abstract void onUnlinkCompleted();
	
	protected abstract KiiSocialConnect.SocialNetwork getNetwork();
	
	
}
