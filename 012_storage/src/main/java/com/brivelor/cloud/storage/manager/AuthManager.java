package com.brivelor.cloud.storage.manager;

import android.util.Log;

import com.brivelor.cloud.storage.Client;
import com.brivelor.cloud.storage.asynctask.KiiAsyncTaskMananger;
import com.brivelor.cloud.storage.asynctask.KiiUserTask;
import com.brivelor.cloud.storage.asynctask.KiiUserTaskCallBack;
import com.brivelor.cloud.storage.dataType.KiiUser;
import com.brivelor.cloud.storage.response.ApiResponse;
import com.brivelor.cloud.storage.response.CloudExecutionException;
import com.brivelor.cloud.storage.response.EntityResult;
import com.brivelor.cloud.storage.response.UserResult;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link AuthManager} provides the access to manage the account and 
 * authenticate the client.
 * 
 *
 */
public class AuthManager extends EntityManager {
	private static final String TAG = "AuthManager";
	
	/**
	 * Create the {@link AuthManager} obtained from {@link Client} interface object.
	 * 
	 * @param kiiClient The Client interface object
	 */
	public AuthManager(Client kiiClient){
		super(kiiClient);
	}
	
	@Override
	String getType(){
		// Identifies the entity kind this manager handles as "user"; the collection path elsewhere
		// appends "s" to make "users".
		return KiiUser.ENTITY_TYPE;
	}

	/**
	 * Creates a user with the KiiUser object and password
	 * 
	 * @param newUser User object contains the information of the new user.
	 * @param password Password for user object
	 * @return The UserResult object containing information and state about the
	 * 			creation of the user
	 * @throws CloudExecutionException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public UserResult createUser(KiiUser newUser, String password) throws CloudExecutionException, IOException, 
				IllegalArgumentException{
		assertValidApplicationName();
		if(newUser == null){
			throw new IllegalArgumentException("KiiUser can't be null");
		}
		// Username is checked on the entity, so it must have been set through setUsername before
		// calling.
		if(Utils.isEmpty(newUser.getUsername()) || Utils.isEmpty(password)){
			throw new IllegalArgumentException("Username or/and Passwrod can't be emtpy");
		}
		if (!Utils.validatePassword(password)) {
			throw new IllegalArgumentException("Invalid password format:");
		}
		// The password is written into the user object itself, so it stays in that entity and is
		// sent again by any later toString-based request made with it.
		newUser.setStringProperty("password", password);
		
		// Posts the whole user JSON, password included, to appId/users.
		ApiResponse rsp = apiRequest(HttpMethod.POST, null, newUser.toString(), mKiiClient.getAppId(), KiiUser.ENTITY_TYPE+"s");
		return new UserResult(rsp);
	}
	
	/**
	 * Creates a user with the KiiUser object and password
	 * 
	 * @param callback Executes the callback instance after user creation is completed.
	 * @param newUser User object contains the information of the new user.
	 * @param password Password for user object
	 * @return The token identifying the queued task
	 */
	public int createUser(KiiUserTaskCallBack callback, final KiiUser newUser,final String password){
		final int token = KiiAsyncTaskMananger.getToken();
		KiiUserTask kiiUserTask = new KiiUserTask(token, callback){
			@Override
			public UserResult executeTask() {
				try{
					UserResult res = createUser(newUser, password);
					// The action type tells callbacks which operation finished: 0 create, 1 login,
					// 2 password change, 3 update.
					res.setActionType(0);
					return res;
				} catch (Exception e) {
					if(callback != null){
						callback.setException(e);
					}
					// On failure the exception goes to the callback and the task result is null.
					return null;
				}
			}
		};
		KiiAsyncTaskMananger.addUserTask(kiiUserTask);
		return token;
	}

	/**
	 * Logs in the user and authenticates the client
	 * 
	 * @param username username of the KiiUser
	 * @param password password of the KiiUser
	 * @return The UserResult object containing information and state about the 
	 * 			login of the user
	 * @throws CloudExecutionException
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public UserResult login(String username, String password) throws CloudExecutionException, IOException, 
				IllegalArgumentException{
		assertValidApplicationName();
		if(Utils.isEmpty(username) || Utils.isEmpty(password)){
			throw new IllegalArgumentException("Username or/and Passwrod can't be emtpy");
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "password");
		params.put("username", username);
		params.put("password", password);
		ApiResponse rsp = apiRequest(HttpMethod.POST, params, null, mKiiClient.getAppId(),"token");
		
		if(rsp == null){
			return null;
		}
		UserResult res = new UserResult(rsp);
		// On an unavailable result the client's token and login user are left as they were.
		if(!res.isAvailable()){
			return res;
		}
		
		String accessToken = res.getStringProperty("access_token");
		JSONObject userObj = res.getJSONObjectProperty("user");
		if(!Utils.isEmpty(accessToken) && userObj!= null){
			// The user token is set before the credentials request so that request is made as the
			// logged-in user.
			mKiiClient.setUserAccessToken(accessToken);
			KiiUser loginUser = new KiiUser(userObj);
			mKiiClient.setLoginUser(loginUser);
			
			//get the clientID and secret if exists and set it
			rsp = apiRequest(HttpMethod.GET, null, null, mKiiClient.getAppId(),"credentials");
			try {
				EntityResult credentialResult = new EntityResult(rsp);
				JSONObject credential = credentialResult.getJSONObject().getJSONObject("credentials");
				String client_id = credential.getString("client_id");
				String client_secret = credential.getString("client_secret");
				// When the response has client credentials, the client token obtained there
				// replaces the user token set above.
				authorizeAppClient(client_id, client_secret);
			} catch (JSONException e) {
			}
			// Returns the stored login user, which is the object built from the response's user
			// field.
			res.setKiiUser(mKiiClient.getloginUser());
		}
		Log.i(TAG, "Client.authorizeAppUser(): Response: " + rsp);

		return res;
	}

	private EntityResult authorizeAppClient(String clientId, String clientSecret) throws CloudExecutionException, IOException{
		assertValidApplicationName();
		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "client_credentials");
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		ApiResponse rsp = apiRequest(HttpMethod.POST, params, null, mKiiClient.getAppId(),"token");
		EntityResult res = new EntityResult(rsp);
		if(!res.isAvailable()){
			return res;
		}
		
		String accessToken = res.getStringProperty("access_token");
		if(!Utils.isEmpty(accessToken)){
			// Overwrites the user access token with the client-credentials token; on an empty
			// token the previous one is kept.
			mKiiClient.setUserAccessToken(accessToken);
		} else {
			Log.i(TAG, "Client.authorizeAppClient(): Response: " + rsp);
		}
		return res;
	}

	/**
	 * Logs in the user and authenticates the client and get the login user
	 * 
	 * @param callback Executes the callback instance after client authentication
	 * @param username username of the KiiUser
	 * @param password password of the KiiUser
	 * @return The token identifying the queued task
	 */
	public int login(KiiUserTaskCallBack callback, final String username, final String password){
		final int token = KiiAsyncTaskMananger.getToken();
		KiiUserTask kiiUserTask = new KiiUserTask(token, callback){
			@Override
			public UserResult executeTask() {
				try{
					// A null result from the synchronous call makes setActionType throw, so it
					// reaches the callback as an exception.
					UserResult res = login(username, password);
					res.setActionType(1);
					return res;
				} catch (Exception e) {
					if(callback != null){
						callback.setException(e);
					}
					return null;
				}
			}
		};
		KiiAsyncTaskMananger.addUserTask(kiiUserTask);
		return token;
	}	

	/** 
	 * Logs out the current user.
	 */
	public void logout(){
		// Clears only local state; no request is made to the server.
		mKiiClient.setLoginUser(null);
		mKiiClient.setUserAccessToken(null);
	}

	/** 
	 * Updates the KiiUser password information
	 * 
	 * @param oldPassword Previous password before update
	 * @param newPassword New password that is to replace the old
	 * @return The UserResult object containing information and state about the update
	 * @throws CloudExecutionException
	 * @throws IOException
	 */
	public UserResult changePassword(String oldPassword, String newPassword)
	throws CloudExecutionException, IOException{
		assertValidApplicationName();
		KiiUser mCurrentUser = mKiiClient.getloginUser();
		if(mCurrentUser == null){
			throw new IllegalArgumentException("Missing Login User");
		} else if(mCurrentUser.getUuid() == null){
			throw new IllegalArgumentException("Missing Login User UUID");
		}
		JSONObject password = new JSONObject();
		try {
			password.put("newpassword", newPassword);
			password.put("oldpassword", oldPassword);
		} catch (JSONException e) {
			//This shouldn't ever happen
		}
		// Posted to appId/users/uuid/password using the stored login user's uuid.
		ApiResponse rsp = apiRequest(HttpMethod.POST, null, password.toString(), mKiiClient.getAppId(), KiiUser.ENTITY_TYPE+"s", mCurrentUser.getUuid().toString(),"password");
		if(rsp == null){
			return null;
		}
		return new UserResult(rsp);
	}

	/** 
	 * Updates the KiiUser password information
	 * 
	 * @param callback Executes the callback instance after update is completed
	 * @param oldPassword Previous password before update
	 * @param newPassword New password that is to replace the old
	 * @return The token identifying the queued task
	 */
	public int changePassword(KiiUserTaskCallBack callback, final String oldPassword, final String newPassword){
		final int token = KiiAsyncTaskMananger.getToken();
		KiiUserTask kiiUserTask = new KiiUserTask(token, callback){
			@Override
			public UserResult executeTask() {
				try{
					UserResult res = changePassword(oldPassword, newPassword);
					res.setActionType(2);
					return res;
				} catch (Exception e) {
					if(callback != null){
						callback.setException(e);
					}
					return null;
				}
			}
		};
		KiiAsyncTaskMananger.addUserTask(kiiUserTask);
		return token;
	}

	/** 
	 * Updates the information of an existing KiiUser
	 * 
	 * @param updateUser KiiUser object with information to be updated
	 * @return The UserResult object containing information and state about the update
	 * @throws CloudExecutionException
	 * @throws IOException
	 */
	public UserResult updateUserInfo(KiiUser updateUser)
	throws CloudExecutionException, IOException{
		assertValidApplicationName();
		if(updateUser == null){
			throw new IllegalArgumentException("Missing User");
		} else if(updateUser.getUuid() == null){
			throw new IllegalArgumentException("Missing User UUID");
		}
		
		ApiResponse rsp = apiRequest(HttpMethod.PUT, null, updateUser.toString(), mKiiClient.getAppId(), KiiUser.ENTITY_TYPE+"s", updateUser.getUuid().toString());
		if(rsp == null){
			return null;
		}
		UserResult res = new UserResult(rsp);
		if(res.getKiiUser()!= null){
			KiiUser newUser = res.getKiiUser();
			// The login user is replaced only when the updated user is the one logged in.
			if(mKiiClient.getloginUser() != null
					&& newUser.getUuid().equals(mKiiClient.getloginUser().getUuid())){
				mKiiClient.setLoginUser(newUser);
			}
		}
		return res;
	}

	/** 
	 * Sends the stored information of the logged in KiiUser to the server
	 * 
	 * @param newUserInfo not used; the current login user is sent as stored
	 * @return The UserResult object containing information and state about the update
	 * @throws CloudExecutionException
	 * @throws IOException
	 */
	public UserResult updateLogInUserInfo(JSONObject newUserInfo)
		throws CloudExecutionException, IOException{
		assertValidApplicationName();
		KiiUser mCurrentUser = mKiiClient.getloginUser();
		if(mCurrentUser == null){
			throw new IllegalArgumentException("Missing Login User");
		} else if(mCurrentUser.getUuid() == null){
			throw new IllegalArgumentException("Missing Login User UUID");
		}
		
		
		// Sends the stored login user as it is, so changes must already be made on that object;
		// the parameter plays no part.
		ApiResponse rsp = apiRequest(HttpMethod.PUT, null, mCurrentUser.toString(), mKiiClient.getAppId(), KiiUser.ENTITY_TYPE+"s", mCurrentUser.getUuid().toString());
		if(rsp == null){
			return null;
		}
		UserResult res = new UserResult(rsp);
		if(res.getKiiUser() != null){
			// Replaces the stored login user with the server's version of it.
			mKiiClient.setLoginUser(res.getKiiUser());
		}
		return res;
	}
	
	/** 
	 * Updates the information of an existing KiiUser
	 * 
	 * @param callback Executes the callback instance after update is completed
	 * @param updateUser KiiUser object with information to be updated
	 * @return The token identifying the queued task
	 */
	public int updateUserInfo(KiiUserTaskCallBack callback, final KiiUser updateUser){
		final int token = KiiAsyncTaskMananger.getToken();
		KiiUserTask kiiUserTask = new KiiUserTask(token, callback){
			@Override
			public UserResult executeTask() {
				try{
					UserResult res = updateUserInfo(updateUser);
					res.setActionType(3);
					return res;
				} catch (Exception e) {
					if(callback != null){
						callback.setException(e);
					}
					return null;
				}
			}
		};
		KiiAsyncTaskMananger.addUserTask(kiiUserTask);
		return token;
	}


	/** 
	 * Sends the stored information of the logged in KiiUser to the server
	 * 
	 * @param callback Executes the callback instance after update is completed
	 * @param info passed on to the synchronous update, which does not use it
	 * @return The token identifying the queued task
	 */
	public int updateLogInUserInfo(KiiUserTaskCallBack callback, final JSONObject info){
		final int token = KiiAsyncTaskMananger.getToken();
		KiiUserTask kiiUserTask = new KiiUserTask(token, callback){
			@Override
			public UserResult executeTask() {
				try{
					UserResult res = updateLogInUserInfo(info);
					// Uses the same action type as updateUserInfo, so callbacks cannot tell the
					// two updates apart.
					res.setActionType(3);
					return res;
				} catch (Exception e) {
					if(callback != null){
						callback.setException(e);
					}
					return null;
				}
			}
		};
		KiiAsyncTaskMananger.addUserTask(kiiUserTask);
		return token;
	}

	/** 
	 * Obtains the current login KiiUser
	 * 
	 * @return the current logged in KiiUser
	 */
	public KiiUser getLoginUser() {
		return mKiiClient.getloginUser();
	}

	/** 
	 * Obtains the URL to the reset page to be used to reset password
	 * 
	 * @return the URL to the reset page to be used to reset password
	 */
	public String getResetPWUrl() {
		assertValidApplicationName();
		StringBuilder resetPWUrl = new StringBuilder(mKiiClient.baseURL());
		resetPWUrl.append("/");
		resetPWUrl.append(mKiiClient.getAppId());
		resetPWUrl.append("/");
		resetPWUrl.append(KiiUser.ENTITY_TYPE+"s");
		resetPWUrl.append("/");
		// With a login user that has a uuid the result is base/appId/users/uuid/resetpw, otherwise
		// base/appId/users/resetpw.
		if(mKiiClient.getloginUser()!=null && mKiiClient.getloginUser().getUuid() != null){
			resetPWUrl.append(mKiiClient.getloginUser().getUuid().toString());
			resetPWUrl.append("/");
		}
		resetPWUrl.append("resetpw");
		return resetPWUrl.toString();
	}
}
