/*
 * Represents a cloud user account as a JSON-backed entity of type "user", adding email, name and
 * picture accessors on top of inherited typed property helpers. The static logIn posts credentials
 * to the token path, stores the returned user as KiiClient's current user and passes the access
 * token to KiiCloudEngine. changePassword and update refuse any object whose UUID differs from
 * that current user, and delete logs out when it removes that user. register sends this object's
 * own properties plus a username and password, then adopts the single entity the server returns.
 * Each async method wraps its blocking counterpart in a KiiUserTask queued on
 * KiiUserAsyncTaskManager and reports success or the caught exception through a KiiUserResult.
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
import com.brivelor.cloud.storage.dataType.KiiRawData;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.CloudExecutionException;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KiiUser extends KiiCoreObject {
	static final String TAG = "KiiUser";

	// --- constants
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

	/**
	 * Unlike picture_url, which is plain text, this key holds binary data written through the
	 * byte-array setter.
	 */
	public static final String PROPERTY_PICTURE_DATA = "picture_data";

	// --- Login parameters
	static final String ACCESS_TOKEN = "access_token";
	/**
	 * Key of the array in the register reply that must hold exactly one user object.
	 */
	static final String ENTITIES = "entities";

	static final String CREDENTIALS = "credentials";
	static final String CLIENT_ID = "client_id";
	static final String CLIENT_SECRET = "client_secret";

	/**
	 * Key of the user object inside the login reply.
	 */
	static final String USER = "user";

	/************ Construct Methods ************/
	public KiiUser() {
		super(TYPE);
	}

	/**
	 * Accepts only a uri that resolves to type "user"; a uri of any other type throws after the
	 * parent has parsed it.
	 */
	public KiiUser(Uri uri) {
		super(uri);
		if (! getType().equals(TYPE)) {
			throw new IllegalArgumentException("KiiUser do not support this uri:" + uri);
		}
	}

	/**
	 * Only logIn uses this, to wrap the user JSON taken from the token reply.
	 */
	private KiiUser(KiiRawData value) {
		super(value);
	}

	/************ Utility Methods ************/
	@Override
	protected List<String> getNoSetFields() {
		// Adds username to the parent's protected keys, so set cannot change it; it reaches the
		// data only through register's request body or server replies.
		List<String> noSetFields = super.getNoSetFields();
		noSetFields.add(PROPERTY_USERNAME);
		return noSetFields;
	}

	public String getUsername() {
		return this.getString(PROPERTY_USERNAME, null);
	}

	public String getEmail() {
		return this.getString(PROPERTY_EMAIL, null);
	}

	public void setEmail(String email) {
		// Null or empty text is rejected first, then any address Utils.validateEmail refuses, so
		// only a passing value is stored.
		if (TextUtils.isEmpty(email)) {
			throw new IllegalArgumentException("email can't be empty");
		}

		if (Utils.validateEmail(email)) {
			this.set(PROPERTY_EMAIL, email);
		} else {
			throw new IllegalArgumentException("Invalid Email format:" + email);
		}

	}

	public String getFirstname() {
		return this.getString(PROPERTY_FIRSTNAME, null);
	}

	public void setFirstname(String firstname) {
		this.set(PROPERTY_FIRSTNAME, firstname);
	}

	public String getMiddlename() {
		return this.getString(PROPERTY_MIDDLENAME, null);
	}

	public void setMiddlename(String middlename) {
		this.set(PROPERTY_MIDDLENAME, middlename);
	}

	public String getLastname() {
		return this.getString(PROPERTY_LASTNAME, null);
	}

	public void setLastname(String lastname) {
		this.set(PROPERTY_LASTNAME, lastname);
	}

	public String getPicture() {
		return this.getString(PROPERTY_PICTURE, null);
	}

	public void setPicture(String picture) {
		this.set(PROPERTY_PICTURE, picture);
	}

	public byte[] getPictureData() {
		// Any failure is turned into null, so an absent key, an empty value and unreadable content
		// all look the same to callers.
		try {
			return this.getByteArray(PROPERTY_PICTURE_DATA);
		} catch (Exception e) {
			return null;
		}

	}

	public void setPictureData(byte[] pictureData) {
		this.set(PROPERTY_PICTURE_DATA, pictureData);
	}

	/**
	 * Builds the reset-password address from the configured base URL and app id, for example base
	 * B and app id A give B/A/users/resetpw.
	 */
	public static String getResetPasswordUrl() {
		// The false flag matches logIn and register, which run before any user has logged in;
		// changePassword passes true.
		Utils.checkInitialize(false);

		StringBuilder sb = new StringBuilder(KiiClient.getBaseURL());
		sb.append('/');
		sb.append(KiiClient.getAppId());
		sb.append('/');
		sb.append("users");
		sb.append('/');
		sb.append("resetpw");

		return sb.toString();

	}

	/************ Capability Methods ************/
	public static KiiUser logIn(String username, String password)
			throws IOException, CloudExecutionException {
		Utils.checkInitialize(false);
		KiiUser user = null;
		// Both fields are checked locally before any network call: neither may be empty and the
		// password must pass Utils.validatePassword.
		if (Utils.isEmpty(username) || Utils.isEmpty(password)) {
			throw new IllegalArgumentException(
					"Login or/and Passwrod can't be empty");
		}

		if (!Utils.validatePassword(password)) {
			throw new IllegalArgumentException("Invalid password format:");
		}

		// Sent as form fields of a password grant to the token path, not as a JSON body.
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("grant_type", "password");
		postData.put("username", username);
		postData.put("password", password);

		ApiResponse response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.POST, postData, null, "token");
		// A null response returns null without touching the current user or the access token.
		if (null == response) {
			return null;
		}
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response.body);
			// getJSONObject throws when user is absent, so such a reply reaches the catch below
			// and becomes a CloudExecutionException carrying the HTTP status and body.
			JSONObject userJson = jsonObj.getJSONObject(USER);

			// set current user
			if (null != userJson) {
				user = new KiiUser(new KiiRawData(userJson.toString()));
				// The current user is set here, and changePassword, update and delete later
				// compare their own UUID against it.
				KiiClient.getInstance().setCurrentUser(user);
			}

			String accessToken = jsonObj.getString(ACCESS_TOKEN);
			KiiCloudEngine.updateAccessToken(accessToken);
		} catch (JSONException e) {
			throw new CloudExecutionException(response.status, response.body);
		}

		return user;
	}

	public void changePassword(String newPassword, String oldPassword)
			throws IOException, CloudExecutionException {
		// Passes true, unlike logIn, then checks both passwords with the same rule used at login.
		Utils.checkInitialize(true);

		if (!Utils.validatePassword(newPassword)) {
			throw new IllegalArgumentException(
					"Invalid password format for new:");
		}

		if (!Utils.validatePassword(oldPassword)) {
			throw new IllegalArgumentException(
					"Invalid password format for old:");
		}

		// Only the logged-in user's own object may change the password, and that user's UUID forms
		// the path users/<uuid>/password.
		KiiUser currentUser = KiiClient.getCurrentUser();
		if (!currentUser.getUuid().equals(this.getUuid())) {
			throw new IllegalStateException(
					"can not modify the user password except current login user");
		}

		// build request json object
		JSONObject jsonObject = new JSONObject();
		// Any JSONException here is ignored and the body is sent as built so far.
		try {
			jsonObject
					.put("newpassword", newPassword);
			jsonObject
					.put("oldpassword", oldPassword);
		} catch (JSONException e) {
			// do nothing
		}

		// The response is discarded, so success means only that httpRequest returned without
		// throwing.
		KiiCloudEngine
				.httpRequest(KiiCloudEngine.HttpMethod.PUT, null, jsonObject.toString(),
						"users", currentUser.getUuid().toString(),
						"password");

	}

	public void register(String username, String password) throws IOException,
			CloudExecutionException {
		Utils.checkInitialize(false);

		// Checks run in order, emptiness, then username format, then password format, each
		// throwing IllegalArgumentException before any request is made.
		if (Utils.isEmpty(username) || Utils.isEmpty(password)) {
			throw new IllegalArgumentException(
					"Username or/and Passwrod can't be emtpy");
		}

		if (!Utils.validateUsername(username)) {
			throw new IllegalArgumentException("Invalid username format:"
					+ username);
		}

		if (!Utils.validatePassword(password)) {
			throw new IllegalArgumentException("Invalid password format:");
		}

		JSONObject jsonObject = null;
		try {
			// The body starts from this object's current properties, such as names set earlier;
			// writing to a copy of the JSON skips the key checks, which is how username, blocked
			// for set, still reaches the server.
			jsonObject = new JSONObject(this.toString());
			jsonObject.put(PROPERTY_USERNAME, username);
			jsonObject.put("password", password);
		} catch (JSONException e1) {
			throw new IllegalArgumentException(
					"The current user data has problem");
		}

		ApiResponse response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.POST, null, jsonObject.toString(), "users");
		try {
			JSONObject responseObj = new JSONObject(response.body);
			JSONArray entities = responseObj.getJSONArray(ENTITIES);
			// The reply must list exactly one entity; zero or several throw
			// CloudExecutionException with the raw status and body.
			if (entities.length() != 1) {
				throw new CloudExecutionException(response.status, response.body);
			}

			// Local data is wiped first so the cached UUID is dropped, and getUuid then reads the
			// server-assigned value from the adopted entity.
			this.clearAll();
			this.setRawData(new KiiRawData(entities.getJSONObject(0).toString()));
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
			throw new CloudExecutionException(response.status, response.body);
		}
		catch (IllegalKiiBaseObjectFormatException e) {
			Log.d(TAG, "Invalid KiiUser Format" +  e.getMessage());
			throw new CloudExecutionException(response.status, response.body);
		}
	}

	public void update() throws IOException, CloudExecutionException {
		// Only an object with a UUID, which must also match the logged-in user's, can be updated.
		if (this.getUuid() == null) {
			throw new IllegalStateException("no found the user's UUID");
		}

		KiiUser current_user = KiiClient.getCurrentUser();
		if (!current_user.getUuid().equals(this.getUuid())) {
			throw new IllegalStateException(
					"can not modify the user info except login user");
		}

		// Saves through the parent, then installs this object as KiiClient's current user so it
		// holds the saved data.
		super.save();

		if (current_user.getUuid().equals(this.getUuid())) {
			KiiClient.getInstance().setCurrentUser(this);
		}
	}

	@Override
	public void delete() throws IOException, CloudExecutionException {
		// The comparison is made before deleting because the parent delete clears local data
		// including the UUID, after which it could no longer be made.
		boolean isCurrentUser = this.getUuid().equals(KiiClient.getCurrentUser().getUuid());
		super.delete();

		if (isCurrentUser) {
			// Deleting the logged-in account also logs out.
			KiiClient.logOut();
		}
	}

	@Override
	public void refresh() throws IOException, CloudExecutionException {
		// Only delegates to the parent refresh, exposing it as a public method of KiiUser.
		super.refresh();
	}

	/************ Async Methods ******************/
	public static int logIn(KiiUserCallBack callBack, final String login,
							final String password) {
		// The ids 0 here and 1 to 5 below give each operation its own number for KiiUserTask; any
		// exception, validation errors included, is stored in the result instead of thrown.
		KiiUserTask task = new KiiUserTask(0, callBack) {
			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result = new KiiUserResult();
				try {
					KiiUser user = KiiUser.logIn(login, password);
					result.success = true;
					result.user = user;
				} catch (Exception e) {
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		// Returns the int that KiiUserAsyncTaskManager.addTask gives back for the queued task.
		return KiiUserAsyncTaskManager.addTask(task);
	}

	public int register(KiiUserCallBack callBack, final String username,
			final String password) {
		// The same instance is filled in by register and also returned in the result.
		final KiiUser user = this;
		KiiUserTask task = new KiiUserTask(
				1, callBack) {
			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result = new KiiUserResult();
				try {
					user.register(username, password);
					result.success = true;
					result.user = user;
				} catch (Exception e) {
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}

	public int changePassword(KiiUserCallBack callBack,
							  final String newPassword, final String oldPassword) {
		KiiUserTask task = new KiiUserTask(
				2, callBack) {
			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result = new KiiUserResult();
				try {
					KiiUser.this.changePassword(newPassword, oldPassword);
					// No user is put in the result, unlike register, update and refresh.
					result.success = true;
				} catch (Exception e) {
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}

	public int update(KiiUserCallBack callBack) {
		final KiiUser user = this;
		KiiUserTask task = new KiiUserTask(
				3, callBack) {
			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result = new KiiUserResult();
				try {
					KiiUser.this.update();
					result.success = true;
					result.user = user;
				} catch (Exception e) {
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}

	public int delete(KiiUserCallBack callBack) {
		KiiUserTask task = new KiiUserTask(
				4, callBack) {
			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result = new KiiUserResult();
				try {
					KiiUser.this.delete();
					// As with changePassword, the result carries no user.
					result.success = true;
				} catch (Exception e) {
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}

	public int refresh(KiiUserCallBack callBack) {
		final KiiUser user = this;
		KiiUserTask task = new KiiUserTask(
				5, callBack) {
			@Override
			public KiiUserResult executeTask() {
				KiiUserResult result = new KiiUserResult();
				try {
					KiiUser.this.refresh();
					result.success = true;
					// The result holds this same instance, now holding the reloaded data.
					result.user = user;
				} catch (Exception e) {
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiUserAsyncTaskManager.addTask(task);
	}

}
