/*
 * Represents a cloud user record of type "user", built on the JSON storage inherited from
 * KiiCoreObject. Static logIn sends the credentials to the "token" endpoint, makes the returned
 * record the current user in KiiClient and hands the access token to KiiCloudEngine for later
 * requests. register, changePassword and update send requests under the "users" path.
 * changePassword, update and delete compare this user's UUID with KiiClient's current user, so a
 * login normally comes first. Each callback overload wraps the matching synchronous call in a
 * KiiUserTask with a fixed code from 0 to 5, queues it on KiiUserAsyncTaskManager and returns the
 * operation id; exceptions are stored in the result instead of being thrown.
 */
package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.cloud.async.worker.KiiUserAsyncTaskManager;
import com.brivelor.cloud.async.worker.KiiUserResult;
import com.brivelor.cloud.async.worker.KiiUserTask;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.dataType.KiiCoreObject;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.CloudExecutionException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KiiCloudUser represent the user used for KiiCloud Platform Service.
 * 
 */
public final class KiiUser extends KiiCoreObject {

	/**
	 * Type name given to the base class by the no-argument constructor; the Uri constructor
	 * rejects any other type.
	 */
	static final String TYPE = "user";
	public static final String PROPERTY_DISABLED = "disabled";
	public static final String PROPERTY_ACTIVATED = "activated";
	public static final String PROPERTY_USERNAME = "username";
	public static final String PROPERTY_EMAIL = "email";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_FIRSTNAME = "firstname";
	public static final String PROPERTY_MIDDLENAME = "middlename";
	public static final String PROPERTY_LASTNAME = "lastname";
	public static final String PROPERTY_PICTURE = "picture_url";
	public static final String PROPERTY_PICTURE_DATA = "picture_data";

	/**
	 * ACCESS_TOKEN, ENTITIES and USER are the response keys read by logIn and register.
	 */
	static final String ACCESS_TOKEN = "access_token";
	static final String ENTITIES = "entities";
	static final String CREDENTIALS = "credentials";
	static final String CLIENT_ID = "client_id";
	static final String CLIENT_SECRET = "client_secret";
	static final String USER = "user";

	public KiiUser() {
		super(TYPE);
	}

	/**
	 * The base constructor parses the Uri first, so the type check runs on the parsed type; a Uri
	 * that points at any other type ends in IllegalArgumentException.
	 */
	public KiiUser(Uri kiiCloudUri){
		super(kiiCloudUri);
		if(getType().equals(TYPE) == false){
			throw new IllegalArgumentException("KiiUser do not support this uri:"+kiiCloudUri);
		}
	}
	
	/**
	 * @return The username.
	 */
	public String getUsername() {
		return getString(PROPERTY_USERNAME,null);
	}

	/**
	 * @return The email.
	 */
	public String getEmail() {
		return getString(PROPERTY_EMAIL, null);
	}

	/**
	 * @param email The email to set.
	 */
	public void setEmail(String email) {
		// TextUtils.isEmpty treats null and "" alike, so both get the "can't be empty" message and
		// validateEmail only ever sees non-empty input.
		if(TextUtils.isEmpty(email)){
			throw new IllegalArgumentException("email can't be empty");
		}
		if (Utils.validateEmail(email)) {
			set(PROPERTY_EMAIL, email);
		} else {
			throw new IllegalArgumentException("Invalid Email format:" + email);
		}

	}

	/**
	 * @return The firstname.
	 */
	public String getFirstname() {
		return getString(PROPERTY_FIRSTNAME,null);
	}

	/**
	 * @param firstname The firstname to set.
	 */
	public void setFirstname(String firstname) {
		set(PROPERTY_FIRSTNAME, firstname);
	}

	/**
	 * @return The middlename.
	 */
	public String getMiddlename() {
		return getString(PROPERTY_MIDDLENAME,null);
	}

	/**
	 * @param middlename The middlename to set.
	 */
	public void setMiddlename(String middlename) {
		set(PROPERTY_MIDDLENAME, middlename);
	}

	/**
	 * @return The lastname.
	 */
	public String getLastname() {
		return getString(PROPERTY_LASTNAME,null);
	}

	/**
	 * @param lastname The lastname to set.
	 */
	public void setLastname(String lastname) {
		set(PROPERTY_LASTNAME, lastname);
	}

	/**
	 * @return The picture_url.
	 */
	public String getPicture() {
		return getString(PROPERTY_PICTURE,null);
	}

	/**
	 * @param url The picture_url to set.
	 */
	public void setPicture(String url) throws JSONException {
		set(PROPERTY_PICTURE,url);
	}

	/**
	 * Any exception thrown by getByteArray is swallowed, so callers get null whenever the stored
	 * value cannot be read as bytes.
	 */
	public byte[] getPictureData(){
		byte[] data=null;
		try {
			data =  getByteArray(PROPERTY_PICTURE_DATA);
		} catch (Exception e) {
			// unreadable picture data is reported as null
		}
		return data;
	}
	
	public void setPictureData(byte[] data){
		set(PROPERTY_PICTURE_DATA, data);
	}
	/**
	 * Joins the base URL and the app id with the fixed path; base B and app id A give
	 * "B/A/users/resetpw". No request is sent.
	 */
	public static String getResetPasswordUrl() {
		Utils.checkInitialize(false);
		StringBuilder sb = new StringBuilder(KiiClient.getBaseURL());
		sb.append("/");
		sb.append(KiiClient.getAppId());
		sb.append("/");
		sb.append("users");
		sb.append("/");
		sb.append("resetpw");
		return sb.toString();
	}
	
	/**
	 * Authenticate as a user to login to KiiCloud app. On success, the access token is
	 * stored and applied to subsequence api operations.
	 * 
	 * @param loginId
	 * @param password
	 * @throws CloudExecutionException
	 */
	public static KiiUser logIn(String loginId, String password) throws IOException,
			CloudExecutionException {
		// Checks run in order: initialization, then empty login or password, then password format,
		// all before any network call.
		Utils.checkInitialize(false);
		if (Utils.isEmpty(loginId) || Utils.isEmpty(password)) {
			throw new IllegalArgumentException("Login or/and Passwrod can't be emtpy");
		}
		if (!Utils.validatePassword(password)) {
			throw new IllegalArgumentException("Invalid password format:");
		}

		// The credentials travel as request parameters of a GET to the "token" path, with no body.
		Map<String, String> formData = new HashMap<String, String>();
		formData.put("grant_type", "password");
		formData.put("username", loginId);
		formData.put("password", password);

		ApiResponse response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.GET, formData,
				null, "token");

		// A null response returns null and leaves both the current user and the access token
		// untouched.
		if (response == null) {
			return null;
		}
		KiiUser user = null;
		try {
			JSONObject obj = new JSONObject(response.body);
			JSONObject jsonUser = obj.getJSONObject(USER);
			if (jsonUser != null) {
				// The new user takes the returned JSON directly and becomes the current user
				// before the token is read, so a response with a user but no access_token still
				// replaces the current user before the exception is thrown.
				user = new KiiUser();
				user.mJSON = jsonUser;
				KiiClient.getInstance().setCurrentUser(user);
			}
			String token = obj.getString(ACCESS_TOKEN);
			// Stores the token in the engine so later authenticated requests such as
			// changePassword and update can use it.
			KiiCloudEngine.updateAccessToken(token);
			return user;
		} catch (JSONException e) {
			// Unparsable JSON, or a missing "user" or access_token key, is reported as
			// CloudExecutionException carrying the HTTP status and body.
			throw new CloudExecutionException(response.status, response.body);
		}
	}

	/**
	 * As the KiiUser, you can change your login's password.
	 * @param newPassword
	 * @param oldPassword
	 * @throws IOException
	 * @throws CloudExecutionException
	 */
	public void changePassword(String newPassword, String oldPassword) throws IOException,
			CloudExecutionException {
		Utils.checkInitialize(true);
		if (!Utils.validatePassword(newPassword)) {
			throw new IllegalArgumentException("Invalid password format for new:");
		}
		if (!Utils.validatePassword(oldPassword)) {
			throw new IllegalArgumentException("Invalid password format for old:");
		}

		// Only the logged-in user can change their own password; a different UUID fails here
		// before any request is sent.
		KiiUser user = KiiClient.getCurrentUser();
		if (user.getUuid().equals(getUuid()) == false) {
			throw new IllegalStateException(
					"can not modify the user password except current login user");
		}
		// put with fixed keys and string values is not expected to throw, so the catch is left
		// empty.
		JSONObject postJson = new JSONObject();
		try {
			postJson.put("newpassword", newPassword);
			postJson.put("oldpassword", oldPassword);
		} catch (JSONException e1) {
			// the keys are fixed and non-null, so put does not fail here
		}
		// PUT to users/<uuid>/password. The response is ignored; failures reach the caller only as
		// exceptions declared by httpRequest.
		KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.PUT, null, postJson.toString(),
				"users", user.getUuid().toString(), "password");
	}

	/**
	 * Register a new user.
	 * 
	 * @param username
	 * @param password
	 * @throws IOException
	 * @throws CloudExecutionException
	 */
	public void register(String username, String password) throws IOException,
			CloudExecutionException {
		Utils.checkInitialize(false);
		if (Utils.isEmpty(username) || Utils.isEmpty(password)) {
			throw new IllegalArgumentException("Username or/and Passwrod can't be emtpy");
		}
		if (!Utils.validateUsername(username)) {
			throw new IllegalArgumentException("Invalid username format:" + username);
		}
		if (!Utils.validatePassword(password)) {
			throw new IllegalArgumentException("Invalid password format:");
		}

		// The body starts from this object's current JSON, so fields set earlier, such as email or
		// lastname, are registered together with the username and password.
		JSONObject postJson = null;
		try {
			postJson = new JSONObject(toString());
			postJson.put(KiiUser.PROPERTY_USERNAME, username);
			postJson.put("password", password);

		} catch (JSONException e1) {
			throw new IllegalArgumentException("The current user data has problem");
		}
		// POST to "users"; the reply must contain an "entities" array.
		ApiResponse response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.POST, null, postJson.toString(),
				"users");
		try {
			JSONObject jObject = new JSONObject(response.body);
			JSONArray entitiesArray = jObject.getJSONArray(ENTITIES);
			// Exactly one entity counts as success: local fields are cleared and replaced by the
			// server's record. An empty array or more than one entity ends in the
			// CloudExecutionException below.
			if (entitiesArray.length() == 1) {
				this.clearAll();
				mJSON = entitiesArray.getJSONObject(0);
				return;
			}
			throw new CloudExecutionException(response.status, response.body);
		} catch (JSONException e) {
			// A malformed reply is logged and then reported as CloudExecutionException with the
			// raw status and body.
			Log.d("KiiUser", e.getMessage());
			throw new CloudExecutionException(response.status, response.body);
		}
	}

	/**
	 * Update the user's information. Can update how many times as the user want.
	 * 
	 * @throws IOException
	 * @throws CloudExecutionException
	 */
	public void update() throws IOException, CloudExecutionException {
		// A user without a UUID, for example one never registered or loaded, cannot be updated.
		if (getUuid() == null) {
			throw new IllegalStateException("no found the user's UUID");
		}

		KiiUser user = KiiClient.getCurrentUser();
		if (user.getUuid().equals(getUuid()) == false) {
			throw new IllegalStateException("can not modify the user info except login user");
		}

		// The base save does the write; this instance then becomes the current user, so KiiClient
		// holds the updated fields.
		super.save();
		if (user.getUuid().equals(getUuid())) {
			KiiClient.getInstance().setCurrentUser(this);
		}
	}

	@Override
	public void delete() throws IOException, CloudExecutionException {
		// The comparison is made before deleting, and logOut runs only if super.delete returns
		// normally, so a failed delete keeps the session.
		final boolean isCurrentUser = getUuid().equals(KiiClient.getCurrentUser().getUuid());
		super.delete();
		if (isCurrentUser) {
			KiiClient.logOut();
		}
	}

	@Override
	public void refresh() throws IOException, CloudExecutionException {
		super.refresh();
	}

	@Override
	protected List<String> getNoSetFields() {
		// Username joins the base list of excluded fields; it is only written by register, which
		// puts it straight into the posted JSON.
		List<String> nosets = super.getNoSetFields();
		nosets.add(PROPERTY_USERNAME);
		return nosets;
	}

	public static int logIn( KiiUserCallBack callBack,final String loginId,final String password){
		// Code 0 marks login. On success result.user holds whatever logIn returned, which can be
		// null when the engine gave no response.
		KiiUserTask task=new KiiUserTask(0, callBack) {

			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result=new KiiUserResult();
				try{
					KiiUser user = KiiUser.logIn(loginId,password);
					result.success = true;
					result.user = user;
				}catch( Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		
		return KiiUserAsyncTaskManager.addTask(task);
	}
	
	/**
	 * Register a new user.
	 * 
	 * @param callBack Async operation call back
	 * @param username
	 * @param password
	 * @return Async operation id
	 */
	public int register(KiiUserCallBack callBack, final String username, final String password){
		// The captured instance is reported as result.user once register has replaced its fields
		// with the server record.
		final KiiUser user=this;
		KiiUserTask task=new KiiUserTask(1, callBack) {

			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result=new KiiUserResult();
				try{
					KiiUser.this.register(username,password);
					result.success = true;
					result.user = user;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		
		return KiiUserAsyncTaskManager.addTask(task);
	}

	/**
	 * As the KiiUser, you can change your login's password.
	 * @param callBack call back
	 * @param newPassword
	 * @param oldPassword
	 * @return Async operation id
	 */
	public int changePassword(KiiUserCallBack callBack, final String newPassword, final String oldPassword){
		// Code 2; on success the result carries no user, since changePassword changes nothing
		// locally.
		KiiUserTask task=new KiiUserTask(2, callBack) {

			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result=new KiiUserResult();
				try{
					KiiUser.this.changePassword(newPassword,oldPassword);
					result.success = true;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}
	
	/**
	 * Update the user's information. Can update how many times as the user want.
	 * 
	 * @param callBack call back
	 * @return Async operation id
	 */
	public int update(KiiUserCallBack callBack){
		// Code 3; this instance is returned as result.user after update has also made it the
		// current user.
		final KiiUser user=this;
		KiiUserTask task=new KiiUserTask(3, callBack) {

			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result=new KiiUserResult();
				try{
					KiiUser.this.update();
					result.success = true;
					result.user = user;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}
	


	public int delete(KiiUserCallBack callBack){
		// Code 4; on success the result carries no user, and a deleted current user has already
		// been logged out.
		KiiUserTask task=new KiiUserTask(4, callBack) {

			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result=new KiiUserResult();
				try{
					KiiUser.this.delete();
					result.success = true;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}
	
	public int refresh(KiiUserCallBack callBack){
		// Code 5; this instance, refreshed from the cloud, is returned as result.user.
		final KiiUser user=this;
		KiiUserTask task=new KiiUserTask(5, callBack) {

			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result=new KiiUserResult();
				try{
					KiiUser.this.refresh();
					result.success = true;
					result.user = user;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}
}
