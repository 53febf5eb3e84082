package com.brivelor.cloud.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.async.executor.KiiUserTask;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManager;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiRTransferManagerImpl;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to represent user, allowing all the general operations.
 **/
public final class KiiUser extends KiiBaseObject implements KiiScope,
        KiiSubject {
    /**
     * Cached user ID. getUserId() fills it from the "userID" field of data when null, so it may be
     * set here or only in data.
     */
    private String userId = null;

    /**
     * Builder of {@link KiiUser}.
     * 
     */
    public static final class Builder {
        /**
         * Each field stays null until its with* method accepts a value. build() writes only the
         * non-null ones.
         */
        private String phone = null;
        private String email = null;
        private String userName = null;

        /**
         * Package-private, so the builderWith* factories are the public way in and every builder
         * starts with at least one validated field.
         */
        Builder() {
        }

        /**
         * Specifies phone number of the user.
         * 
         * @param phone
         *            Phone number for user.
         * @return Builder itself.
         * @throws IllegalArgumentException
         *             if invalid phone number format specified.
         */
        public Builder withPhone(String phone) {
            // If validation fails, the exception leaves any earlier accepted phone in place. A
            // valid value overwrites it.
            if (isValidPhone(phone)) {
                this.phone = phone;
            } else {
                throw new IllegalArgumentException("Invalid Phone format:"
                        + phone);
            }
            return this;
        }

        /**
         * Specifies email address of the user.
         * 
         * @param email
         *            Email address for user.
         * @return Builder itself.
         * @throws IllegalArgumentException
         *             if invalid email format specified.
         */
        public Builder withEmail(String email) {
            // If validation fails, the exception leaves any earlier accepted email in place. A
            // valid value overwrites it.
            if (isValidEmail(email)) {
                this.email = email;
            } else {
                throw new IllegalArgumentException("Invalid Email format:"
                        + email);
            }
            return this;
        }

        /**
         * Specifies user name of the user.
         * 
         * @param userName
         *            the name of the new user.
         * @return Builder itself.
         * @throws IllegalArgumentException
         *             if the user name is invalid
         */
        public Builder withName(String userName) {
            // If validation fails, the exception leaves any earlier accepted name in place. A
            // valid value overwrites it.
            if (isValidUserName(userName)) {
                this.userName = userName;
            } else {
                throw new IllegalArgumentException("Invalid username format:"
                        + userName);
            }
            return this;
        }

        /**
         * Builds the KiiUser with the parameters set with this builder.
         * 
         * 
         * @return {@link KiiUser} instance.
         * @throws IllegalStateException
         *             if none of username, phone, email specified.
         */
        public KiiUser build() {
            // Every with* method rejects empty values, so a null field here means that setter was
            // never called successfully.
            if (userName == null && email == null && phone == null) {
                throw new IllegalStateException(
                        "At least one of userName, phone, or email must be specified.");
            }
            // The built user has no ID yet. It only gets one through register().
            KiiUser ret = new KiiUser();
            if (userName != null) {
                ret.setValue(FIELD_LOGINNAME, userName);
            }
            if (email != null) {
                ret.setValue(FIELD_EMAIL, email);
            }
            if (phone != null) {
                ret.setValue(FIELD_PHONE, phone);
            }
            return ret;
        }
    }

    /**
     * Returns KiiUser.builder.
     * 
     * @param phone
     *            the phone number.
     * @return {@link Builder}
     */
    public static Builder builderWithPhone(String phone) {
        return new Builder().withPhone(phone);
    }

    /**
     * Returns KiiUser.builder.
     * 
     * @param name
     *            the name.
     * @return {@link Builder}
     */
    public static Builder builderWithName(String name) {
        return new Builder().withName(name);
    }

    /**
     * Returns KiiUser.builder.
     * 
     * @param email
     *            the email.
     * @return {@link Builder}
     */
    public static Builder builderWithEmail(String email) {
        return new Builder().withEmail(email);
    }

    private static final String FIELD_USERID = "userID";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIELD_LOGINNAME = "loginName";
    private static final String FIELD_PHONE = "phoneNumber";
    private static final String FIELD_EMAIL = "emailAddress";
    private static final String FIELD_DISPLAYNAME = "displayName";
    private static final String FIELD_INTERNALTUSERID = "internalUserID";
    private static final String FIELD_PHONE_VERIFIED = "phoneNumberVerified";
    private static final String FIELD_EMAIL_VERIFIED = "emailAddressVerified";

    /**
     * Passed to the base class in the constructor. These are the keys that make up a user record.
     */
    private static HashSet<String> userFieldNames = new HashSet<String>();
    static {
        userFieldNames.add(FIELD_USERID);
        userFieldNames.add(FIELD_COUNTRY);
        userFieldNames.add(FIELD_LOGINNAME);
        userFieldNames.add(FIELD_PHONE);
        userFieldNames.add(FIELD_EMAIL);
        userFieldNames.add(FIELD_DISPLAYNAME);
        userFieldNames.add(FIELD_INTERNALTUSERID);
        userFieldNames.add(FIELD_PHONE_VERIFIED);
        userFieldNames.add(FIELD_EMAIL_VERIFIED);
    }

    /**
     * Private. Instances come only from the builder, the create* factories, or the login paths.
     */
    private KiiUser() {
        super(userFieldNames);
    }

    /**
     * Returns the user name of this user.
     * 
     * @return the user name
     */
    public String getUsername() {
        // optString with a null fallback returns null when the user has no login name.
        // getPreferredIdentifier() then falls back to email and phone.
        return data.optString(FIELD_LOGINNAME, null);
    }

    /**
     * Returns the email address of this user.
     * 
     * @return the email address
     */
    public String getEmail() {
        return getString(FIELD_EMAIL, null);
    }

    /**
     * Returns the phone number of this user.
     * 
     * @return the phone number
     */
    public String getPhone() {
        return getString(FIELD_PHONE, null);
    }

    /**
     * Returns the display name of this user.
     * 
     * @return the display name
     */
    public String getDisplayname() {
        return getString(FIELD_DISPLAYNAME, null);
    }

    /**
     * Returns the country of this user.
     * 
     * @return the country
     */
    public String getCountry() {
        return getString(FIELD_COUNTRY, null);
    }

    /**
     * Sets the display name of this user.
     * 
     * @param displayName
     *            the display name.
     */
    public void setDisplayname(String displayName) {
        // Empty and malformed names are both rejected. Nothing is written to data unless the value
        // passes.
        if (isValidDisplayName(displayName)) {
            setValue(FIELD_DISPLAYNAME, displayName);
        } else {
            throw new IllegalArgumentException("Invalid displayName format:"
                    + displayName);
        }
    }

    /**
     * Sets the country of this user.
     * 
     * @param country
     *            the country code.
     */
    public void setCountry(String country) {
        // Empty and malformed codes are both rejected. Nothing is written to data unless the value
        // passes.
        if (isValidCountry(country)) {
            setValue(FIELD_COUNTRY, country);
        } else {
            throw new IllegalArgumentException("Invalid country format:"
                    + country);
        }
    }

    /**
     * Signin as a user
     * 
     * @param userIdentifier
     *            User's username/email/phone
     * @param password
     *            User's password
     * @return The KiiUser instance of the user
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static KiiUser logIn(String userIdentifier, String password)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {

        // A fresh, ID-less user that performLogIn fills in. It is returned only if every step
        // succeeds.
        final KiiUser kiiUser = new KiiUser();
        performLogIn(kiiUser, userIdentifier, password);
        return kiiUser;
    }

    /**
     * Signin as a user with a phone number in local form and its country.
     * 
     * @param localPhoneNumber
     *            phone number without the country code
     * @param password
     *            User's password
     * @param country
     *            the country code of the phone number, for example "JP"
     * @return The KiiUser instance of the user
     * @throws IOException
     *             Cannot connect to the server
     * @see #logIn(String, String)
     */
    public static KiiUser logInWithLocalPhone(String localPhoneNumber,
            String password, String country) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        if (TextUtils.isEmpty(localPhoneNumber)
                || !Utils.validateLocalPhoneNumber(localPhoneNumber)) {
            throw new IllegalArgumentException("Invalid phone number format:"
                    + localPhoneNumber);
        }
        if (!isValidCountry(country)) {
            throw new IllegalArgumentException("Invalid country format:"
                    + country);
        }
        final KiiUser kiiUser = new KiiUser();
        performLogIn(kiiUser, localPhoneNumber, password, country);
        return kiiUser;
    }

    /**
     * Asynchronous version of
     * {@link #logInWithLocalPhone(String, String, String)}.
     * 
     * @return an integer to represent this request
     */
    public static int logInWithLocalPhone(KiiUserCallBack callback,
            String localPhoneNumber, String password, String country) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.LOGIN_WITH_LOCALPHONE, null,
                callback, localPhoneNumber, password, country);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Shared by logIn and register. register passes itself in, so its object becomes the logged-in
     * one.
     */
    private static void performLogIn(final KiiUser kiiUser,
            String userIdentifier, String password) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        performLogIn(kiiUser, userIdentifier, password, null);
    }

    /**
     * The country is sent only for a phone number in local form.
     */
    private static void performLogIn(final KiiUser kiiUser,
            String userIdentifier, String password, String country)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        Utils.checkInitialize(false);

        // logout before login
        if (getCurrentUser() != null) {
            logOut();
        }

        if (!isValidIdentifier(userIdentifier)) {
            throw new IllegalArgumentException(
                    "User identifier is invalid :" + userIdentifier);

        }

        if (!isValidPassword(password)) {
            throw new IllegalArgumentException("Invalid password format:");
        }

        // The token endpoint takes only app headers, not a bearer token, because no session exists
        // yet.
        String url = Utils.path(Kii.getBaseURL(), "oauth2", "token");
        HttpPost r = new HttpPost(url);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());

        JSONObject body = new JSONObject();
        try {
            body.put("username", userIdentifier);
            body.put("password", password);
            if (country != null) {
                body.put("country", country);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The current user data has problem");
        }
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/vnd.kii.OauthTokenRequest+json");
        r.setEntity(entity);

        // Non-2xx responses surface as the declared exceptions, so the parsing below runs only on
        // success.
        ApiResponse result = KiiCloudEngine.httpRequest(r);

        try {
            JSONObject responseJson = new JSONObject(result.body);

            String accessToken = responseJson.getString("access_token");
            String userID = responseJson.getString("id");
            // The token must be stored before refresh(). refresh() authenticates through
            // setAuthBearer, which reads the stored token.
            KiiCloudEngine.updateAccessToken(accessToken);
            // The ID is set before refresh() because refresh() throws IllegalStateException when
            // getUserId() is empty.
            kiiUser.userId = userID;
            // The user is saved before refresh(). If refresh() fails, the token and the user's ID
            // are already stored.
            Kii.getInstance().setCurrentUser(kiiUser);
            kiiUser.refresh();
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Alternate way of logging in a user by using an existing access token
     * instead of username, user ID and password.
     * 
     * @param token
     *            access token of the user
     * @return The KiiUser instance of the logged in user.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static KiiUser loginWithToken(String token) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // TextUtils.isEmpty covers both null and "", so neither reaches the network.
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Specified token is null/empty");
        }

        // logout before login
        if (getCurrentUser() != null) {
            logOut();
        }

        Utils.checkInitialize(false);
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                "me");
        HttpGet r = new HttpGet(url);
        // The candidate token is sent directly. It becomes the stored token only after the
        // /users/me response parses.
        r.setHeader("Authorization", "Bearer " + token);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        ApiResponse result = KiiCloudEngine.httpRequest(r);

        try {
            JSONObject responseJson = new JSONObject(result.body);
            String accessToken = token;
            KiiUser user = new KiiUser();
            // The response must contain "userID". Without it a JSONException fires before any
            // token is stored.
            final String userId = responseJson.getString(FIELD_USERID);
            KiiCloudEngine.updateAccessToken(accessToken);

            user.userId = userId;
            // The /users/me response body becomes the user's data as-is, so no extra refresh() is
            // needed.
            user.data = responseJson;
            Kii.getInstance().setCurrentUser(user);
            return user;

        } catch (JSONException e) {
            Log.d("KiiUser", e.getMessage());
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Gets access token of user.
     * 
     * @return the access token
     */
    public String getAccessToken() {
        return KiiCloudEngine.getAccessToken();
    }

    /**
     * Changes this user's password.
     * 
     * @param newPass
     *            the new password.
     * @param oldPass
     *            the original password.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public void changePassword(String newPass, String oldPass)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        Utils.checkInitialize(true);
        if (!isValidPassword(newPass)) {
            throw new IllegalArgumentException(
                    "Invalid password format for new:");
        }

        if (!isValidPassword(oldPass)) {
            throw new IllegalArgumentException(
                    "Invalid password format for old:");
        }

        // getUserId() may lazily read the ID from data. Empty means the user was never registered
        // or logged in.
        String userID = getUserId();
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalStateException(
                    "Object doesn't exist in the cloud, missing unique identifier.");
        }

        // The password can only be changed for the logged-in user itself. Any other user ID fails
        // without a request.
        if (Kii.getCurrentUser().getUserId().equals(userID)) {
            JSONObject body = new JSONObject();
            // Both values are non-empty strings here, so put() has nothing to reject.
            try {
                body.put("newPassword", newPass);
                body.put("oldPassword", oldPass);
            } catch (JSONException e) {
            }

            // The path uses "me", so the server acts on the bearer token's user. The userID header
            // is sent alongside it.
            String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
                    "users", "me", "password");

            HttpPut r = new HttpPut(url);
            r.setHeader("Authorization",
                    "Bearer " + KiiCloudEngine.getAccessToken());
            r.setHeader("X-Kii-AppID", Kii.getAppId());
            r.setHeader("X-Kii-AppKey", Kii.getAppKey());
            r.setHeader(FIELD_USERID, userID);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/vnd.kii.ChangePasswordRequest+json");
            r.setEntity(entity);
            KiiCloudEngine.httpRequest(r);

        } else {
            throw new IllegalStateException(
                    "Cannot update password except owner");
        }
    }

    /**
     * Register this user with the back end with the specified password.
     * 
     * @param password
     *            the password.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public void register(String password) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {

        Utils.checkInitialize(false);
        // The login name may be null for users built only with email or phone.
        String identifier = getUsername();
        if (!isValidPassword(password)) {
            throw new IllegalArgumentException("Invalid password format:");
        }

        JSONObject body = null;
        try {
            // A copy is made so data stays untouched if the request or parsing fails. The password
            // is added only to the copy.
            body = new JSONObject(data.toString());
            body.put(FIELD_LOGINNAME, identifier);
            body.put("password", password);
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The current user data has problem");
        }

        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users");

        HttpPost r = new HttpPost(url);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        r.setHeader("content-type", "application/vnd.kii.RegistrationRequest+json");
        r.setEntity(new StringEntity(body.toString(), "UTF-8"));
        // Registration sends only app headers. The session is created afterwards by performLogIn.
        ApiResponse resp = KiiCloudEngine.httpRequest(r);

        try {
            JSONObject responseBody = new JSONObject(resp.body);

            String userID = responseBody.getString(FIELD_USERID);
            // Rebuilt from the request body, less the password.
            JSONObject dataObj = new JSONObject(body.toString());
            dataObj.remove("password");
            dataObj.put(FIELD_USERID, userID);
            data = dataObj;

        } catch (JSONException e) {
            Log.d("KiiUser", e.getMessage());
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }

        // Logs in with the login name if present, else the email, else the phone. A logged-in user
        // is replaced by this one.
        performLogIn(this, getPreferredIdentifier(), password);

    }

    /**
     * Update data of this user to the back end server.
     * 
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public void update() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {

        Utils.checkInitialize(true);
        final String userID = getUserId();
        // Unlike delete() and refresh(), only null is checked here, not an empty string.
        if (null == userID) {
            throw new IllegalStateException(
                    "Object doesn't exist in the cloud, missing unique identifier.");
        }
        // Only the logged-in user may update itself. Another user ID throws before any request.
        if (!Kii.getCurrentUser().getUserId().equals(userID)) {
            throw new IllegalStateException("Cannot update except owner.");
        }
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                userID);

        HttpPost r = new HttpPost(url);
        r.setHeader("Authorization", "Bearer "
                + KiiCloudEngine.getAccessToken());
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        r.setHeader(FIELD_USERID, userID);
        try {
            // toString(2) pretty-prints with a two-space indent. It is the call that can throw
            // JSONException.
            Log.v("KiiUser", "request body: " + data.toString(2));
            StringEntity entity = new StringEntity(data.toString(), "UTF-8");
            entity.setContentType("application/vnd.kii.UserUpdateRequest+json");
            r.setEntity(entity);
            KiiCloudEngine.httpRequest(r);
        } catch (JSONException e) {
            throw new IllegalStateException(
                    "The current user data has problem");
        }

        // The local copy is saved only after the server accepted the update. A failed request
        // throws first.
        Kii.getInstance().setCurrentUser(this);
    }

    /**
     * Deletes this user.
     * 
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public void delete() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        final String userID = getUserId();
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalStateException("User does not exist in the cloud.");
        }
        // Computed before the delete request. After the request, the current user can no longer be
        // compared.
        final boolean isCurrentUser = getCurrentUser().getUserId().equals(
                userID);
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                userID);
        HttpDelete r = new HttpDelete(url);
        r.setHeader("Authorization", "Bearer "
                + KiiCloudEngine.getAccessToken());
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        r.setHeader(FIELD_USERID, userID);
        KiiCloudEngine.httpRequest(r);
        if (isCurrentUser) {

            // Deleting the logged-in user also ends the session, so no stale token stays in use.
            Kii.logout();
        }
        // The instance is reset to an empty, ID-less user. Later calls that need an ID throw
        // IllegalStateException.
        userId = null;
        data = new JSONObject();
    }

    /**
     * Refreshes the content of this instance.
     * 
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public void refresh() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        // Unlike most calls, this one does not call checkInitialize. A missing ID is the only
        // precondition checked.
        final String userID = getUserId();
        if (TextUtils.isEmpty(userID)) {
            throw new IllegalStateException("User does not exist in the cloud.");
        }
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                userID);

        HttpGet r = new HttpGet(url);
        KiiCloudEngine.setAuthBearer(r);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        r.setHeader(FIELD_USERID, userID);

        ApiResponse resp = KiiCloudEngine.httpRequest(r);
        try {
            // The whole data object is replaced by the server copy. Local unsaved changes are
            // discarded.
            data = new JSONObject(resp.body);
        } catch (JSONException e) {
            Log.d("KiiUser", e.getMessage());
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }

    }

    /**
     * An asynchronous method that represents
     * {@link #logIn(String userIdentifier, String password)}
     * 
     * @param callback
     *            The callback function
     * @param userIdentifier
     *            User's username/email/phone
     * @param password
     *            User's password
     * @return an integer to represent this request
     */
    public static int logIn(KiiUserCallBack callback, String userIdentifier,
            String password) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.LOGIN, null,
                callback, userIdentifier, password);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * An asynchronous method that represents which logins a user by using an
     * existing access token
     * 
     * @param callback
     *            the callback
     * @param token
     *            access token of the user
     * @return an integer to represent this request
     * @see #loginWithToken(String)
     */
    public static int loginWithToken(KiiUserCallBack callback,
            final String token) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.LOGIN_WITH_TOKEN, null,
                callback, token);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Factory function that creates a User with user name and email address.
     * 
     * @param username
     *            the user name of the new user.
     * @param email
     *            The email address of this user.
     * @return The KiiUser of new user.
     * @see #createWithUserId
     * @see #createWithPhone
     */
    public static KiiUser createWithEmail(String username, String email) {
        // The name is checked before the instance exists, so an invalid name never creates an
        // object.
        if (!isValidUserName(username)) {
            throw new IllegalArgumentException("Invalid username format:"
                    + username);
        }
        KiiUser ret = new KiiUser();
        // Fields are written only when both name and email are valid. No half-filled user is
        // returned.
        if (isValidEmail(email)) {
            ret.setValue(FIELD_LOGINNAME, username);
            ret.setValue(FIELD_EMAIL, email);
        } else {
            throw new IllegalArgumentException("Invalid Email format:" + email);

        }
        return ret;
    }

    /**
     * Factory function that creates a User with inserting phone number
     * 
     * @param username
     *            the user name of the new user.
     * @param phone
     *            The phone number of this user.
     * @return KiiUser of new user.
     * @see #createWithUserId
     * @see #createWithEmail
     */
    public static KiiUser createWithPhone(String username, String phone) {
        if (!isValidUserName(username)) {
            throw new IllegalArgumentException("Invalid username format:"
                    + username);
        }
        KiiUser ret = new KiiUser();
        // Fields are written only when both name and phone are valid. No half-filled user is
        // returned.
        if (isValidPhone(phone)) {
            ret.setValue(FIELD_LOGINNAME, username);
            ret.setValue(FIELD_PHONE, phone);
        } else {
            throw new IllegalArgumentException("Invalid Phone format:" + phone);
        }
        return ret;
    }

    /**
     * Factory function that creates a object with username. The user doesn't
     * get logged in, and this object should not be used for any other
     * operations except for calling register(String).
     * 
     * @param username
     *            the new user's name.
     * @return KiiUser instance.
     * @see #createWithPhone
     * @see #createWithEmail
     */
    public static KiiUser createWithUsername(String username) {
        if (!isValidUserName(username)) {
            throw new IllegalArgumentException("Invalid username format:"
                    + username);
        }

        KiiUser ret = new KiiUser();
        ret.setValue(FIELD_LOGINNAME, username);
        return ret;
    }

    /**
     * An asynchronous method that represents register user onto back end
     * server.
     * 
     * @param callback
     *            the callback.
     * @param password
     *            the password.
     * @return an integer to represent this request
     */
    public int register(KiiUserCallBack callback, final String password) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.REGISTER, this,
                callback, password);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * An asynchronous method that represents which changes the password of this
     * user.
     * 
     * @param callback
     *            the callback.
     * @param newPass
     *            New password.
     * @param oldPass
     *            Old password.
     * @return an integer to represent this request
     * @see #changePassword
     */
    public int changePassword(KiiUserCallBack callback,
            final String newPass, final String oldPass) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.CHANGE_PASSWORD, this,
                callback, newPass, oldPass);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * An asynchronous method that represents which updates this user.
     * 
     * @param callback
     *            the callback.
     * @return an integer to represent this request
     * @see #update
     */
    public int update(KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.UPDATE, this,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * An asynchronous method that represents which deletes the user..
     * 
     * @param callback
     *            the callback.
     * @return an integer to represent this request
     * @see #delete()
     */
    public int delete(KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.DELETE, this,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * An asynchronous method that represents which lets objects downloads the
     * current information about the user from the back end server..
     * 
     * @param callback
     *            the callback.
     * @return an integer to represent this request
     * @see #refresh()
     */
    public int refresh(KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.REFRESH, this,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Resets password of the specified user.
     * 
     * @param userIdentifier
     *            the identifier (email/phone) for which user to reset the
     *            password.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static void resetPassword(String userIdentifier) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(false);
        String identifier = null;
        // Email is tried before phone. Input matching both is sent as EMAIL.
        if (isValidEmail(userIdentifier)) {
            identifier = "EMAIL";
        } else if (isValidPhone(userIdentifier)) {
            identifier = "PHONE";
        } else {
            throw new IllegalArgumentException(
                    "identifier is not valid email or phone number: "
                            + userIdentifier);
        }
        // The user segment is "<TYPE>:<value>". For example, an email becomes "EMAIL:" followed by
        // the address.
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                identifier + ":" + userIdentifier, "password", "request-reset");
        HttpPost r = new HttpPost(url);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        // This request sends only app headers and needs no logged-in user.
        KiiCloudEngine.httpRequest(r);

    }

    /**
     * An asynchronous method that represents which resets password of the
     * specified user.
     * 
     * @param callback
     *            the callback.
     * @param userIdentifier
     *            the identifier (email/phone) for which user to reset the
     *            password.
     * @return an integer to represent this request
     */
    public static int resetPassword(KiiUserCallBack callback,
            final String userIdentifier) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.RESET_PASSWORD, null,
                callback, userIdentifier);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Verifies an user's phone number with the verification code.
     * 
     * <p>
     * To know if the phone has been verified, use {@link #isPhoneVerified() }
     * method
     * 
     * @param verificationCode
     *            the verification code.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public void verifyPhone(String verificationCode) throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        Utils.checkInitialize(false);
        // Utils.isEmpty guards the code before any request. The message text refers to
        // identifiers, but the check is on the verification code.
        if (Utils.isEmpty(verificationCode)) {
            throw new IllegalArgumentException(
                    "Username or email or phone cannot be empty");
        }
        JSONObject userData = new JSONObject();
        String requestBody = "";
        try {
            userData.put("verificationCode", verificationCode);
            requestBody = userData.toString();
            Log.v("KiiUser", "request body:" + requestBody);
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "The current user data has problem");
        }
        // getUserId() is placed in the path. A user without an ID yields a path without a real
        // user segment.
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                getUserId(), "phone-number", "verify");

        HttpPost r = new HttpPost(url);
        r.setHeader("authorization",
                "Bearer " + KiiCloudEngine.getAccessToken());
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        r.setHeader("content-type", "application/vnd.kii.AddressVerificationRequest+json");
        r.setEntity(new StringEntity(requestBody, "UTF-8"));
        KiiCloudEngine.httpRequest(r);
        try {
            // The local flag is set only after the request returned. A failed request throws
            // before this line.
            data.put(FIELD_PHONE_VERIFIED, true);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Verifies an user's phone number.
     * 
     * @param callback
     *            the callback.
     * @param verificationCode
     *            the verification code.
     * @return an integer to represent this request
     * @see #verifyPhone(String)
     */
    public int verifyPhone(KiiUserCallBack callback,
            final String verificationCode) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.VERIFY_PHONE, this,
                callback, verificationCode);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * 
     * Check if the phone number of the user is verified.
     * 
     * <p>
     * This method does not trigger any REST API call. Please execute
     * {@link #refresh()} to reload the latest data.
     * 
     * @return <tt>true</tt> if the current phone number is verified, or
     *         <tt>false</tt> if no phone number specified, or it is not yet
     *         verified.
     */
    public boolean isPhoneVerified() {
        // False when the field is absent, for example before any refresh() or login.
        return data.optBoolean(FIELD_PHONE_VERIFIED, false);
    }

    /**
     * 
     * Check if the email address of the user is verified.
     * 
     * <p>
     * This method does not trigger any REST API call. Please execute
     * {@link #refresh()} to reload the latest data.
     * 
     * @return <tt>true</tt> if the current email address is verified, or
     *         <tt>false</tt> if no email address specified, or it is not yet
     *         verified.
     */
    public boolean isEmailVerified() {
        return data.optBoolean(FIELD_EMAIL_VERIFIED, false);
    }

    /**
     * Creates a user instance that refers to the specified user ID.
     * 
     * @param Uid
     *            the user ID.
     * @return The KiiUser instance
     */
    static KiiUser createWithUserId(String Uid) {

        final KiiUser kiiUser = new KiiUser();
        kiiUser.userId = Uid;
        return kiiUser;
    }

    /**
     * Create KiiUser from URI comes from {@link KiiUser#toUri()}.
     * 
     * @param uri
     *            uri.
     * @return The KiiUser instance
     */
    public static KiiUser createByUri(Uri uri) {
        return createWithUserId(userIdFromUri(uri));
    }

    /**
     * Extract the userId from the path of URI comes from
     * {@link KiiUser#toUri()}.
     * 
     * @param uri
     *            the uri of the KiiUser object.
     * @return the userId of the specified URI.
     * @throws IllegalArgumentException
     *             if the specified URI is not kii Cloud URI or has unsupported
     *             pattern.
     */
    private static String userIdFromUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Input uri is null");
        }
        String scheme = uri.getScheme();
        List<String> fragment = uri.getPathSegments();
        String authority = uri.getAuthority();
        if (!"kiicloud".equals(scheme)) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        } else if (!"users".equals(authority)) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }

        else if (fragment.size() != 1) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        return fragment.get(0);
    }

    /**
     * Returns the cached ID, or reads "userID" from data and caches it. Once non-null it is not
     * re-read until delete() clears it.
     */
    protected String getUserId() {
        if (userId == null)
            userId = data.optString(FIELD_USERID, null);
        return userId;

    }

    /**
     * Returns the URI of this KiiUser. KiiUser's URI has pattern of
     * kiicloud://users/&lt;USER_ID&gt;.
     * 
     * @return the URI, or null if the user has no ID.
     */
    public Uri toUri() {
        Utils.checkInitialize(true);
        final String userId = getUserId();
        // An ID-less user has no URI and returns null instead of throwing.
        if (Utils.isEmpty(userId)) {
            return null;
        }
        return Uri.parse(Utils.path("kiicloud://", "users", userId));

    }

    /**
     * Get current logged on user. User should invoke
     * {@link #logIn(String, String)} before using this method.
     * 
     * @return KiiUser instance.
     */
    public static KiiUser getCurrentUser() {
        Utils.checkInitialize(false);
        // May return null when no one is logged in. performLogIn and loginWithToken check for
        // that.
        return Kii.getCurrentUser();
    }

    /**
     * Performs log out for the current user.
     * 
     * @see #isLoggedIn()
     */
    public static void logOut() {
        Utils.checkInitialize(false);
        Kii.logout();
    }

    /**
     * Determine whether a user is logged in.
     * 
     * @return <tt>true</tt> if this Kii application has a logged in user,
     *         <tt>false</tt> if not.
     * @see #getCurrentUser()
     * @see #logOut()
     */
    public static boolean isLoggedIn() {
        Utils.checkInitialize(false);
        return Kii.hasCurrentUser();
    }

    @Override
    public String toString() {
        return data.toString();
    }

    /**
     * Methods to deal with the private bucket of the user.
     * 
     * @param name
     *            Name of Bucket
     * 
     * @return The KiiBucket instance associated with this user instance.
     */
    public KiiBucket bucket(String name) {

        // The bucket is scoped to this user and is created locally without a request.
        return new KiiBucket(this, name);
    }

    /**
     * Changes the phone number of the current user.
     * 
     * @param newPhone
     *            the phone number to be associated with this user.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static void changePhone(String newPhone) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        // Empty input is rejected with its own message before the format check.
        if (TextUtils.isEmpty(newPhone)) {
            throw new IllegalArgumentException("Phone cannot be empty");
        } else if (!isValidPhone(newPhone)) {
            throw new IllegalArgumentException("Invalid Phone format:"
                    + newPhone);
        }
        // The path uses "me", so the change always applies to the token's user, not to any
        // particular instance.
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                "me", "phone-number");
        HttpPut r = new HttpPut(url);
        r.setHeader("Authorization",
                "Bearer " + KiiCloudEngine.getAccessToken());
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("phoneNumber", newPhone);
            Log.v("KiiUser", "request body: " + body.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid Phone format:");
        }
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/vnd.kii.PhoneNumberModificationRequest+json");
        r.setEntity(entity);
        KiiCloudEngine.httpRequest(r);
        // Only the cached current user is updated, and only after the server accepted the change.
        getCurrentUser().setValue(FIELD_PHONE, newPhone);

    }

    /**
     * An asynchronous method that represents which changes user's phone number.
     * 
     * @param callback
     *            the callback.
     * @param newPhone
     *            the phone number to be associated with this user.
     * @return an integer to represent this request
     * @see #changePhone(String)
     */
    public static int changePhone(KiiUserCallBack callback, final String newPhone) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.CHANGE_PHONE, null,
                callback, newPhone);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Changes user's email address.
     * 
     * @param newEmail
     *            the email address to be associated with this user.
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static void changeEmail(String newEmail) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        // Empty input is rejected with its own message before the format check.
        if (TextUtils.isEmpty(newEmail)) {
            throw new IllegalArgumentException("Email cannot be empty");
        } else if (!isValidEmail(newEmail)) {
            throw new IllegalArgumentException("Invalid Email format:"
                    + newEmail);
        }
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                "me", "email-address");

        HttpPut r = new HttpPut(url);
        r.setHeader("Authorization",
                "Bearer " + KiiCloudEngine.getAccessToken());
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("emailAddress", newEmail);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid Email format:");
        }
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/vnd.kii.EmailAddressModificationRequest+json");
        r.setEntity(entity);
        KiiCloudEngine.httpRequest(r);
        // Only the cached current user is updated, and only after the server accepted the change.
        getCurrentUser().setValue(FIELD_EMAIL, newEmail);
    }

    /**
     * An asynchronous method that represents which changes user's email address
     * 
     * @param callback
     *            the callback.
     * @param newEmail
     *            the email address to be associated with this user.
     * @return an integer to represent this request
     */
    public static int changeEmail(KiiUserCallBack callback, final String newEmail) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.CHANGE_EMAIL, null,
                callback, newEmail);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Requests server to resend confirmation code to verify phone number.
     * 
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static void requestResendPhoneVerificationCode() throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                "me", "phone-number", "resend-verification");
        HttpPost r = new HttpPost(url);
        r.setHeader("authorization",
                "Bearer " + KiiCloudEngine.getAccessToken());
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.httpRequest(r);

    }

    /**
     * An asynchronous method that represents which requests server to resend
     * confirmation code to verify phone number.
     * 
     * @param callback
     *            the callback
     * @return an integer to represent this request
     */
    public static int requestResendPhoneVerificationCode(
            KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.REQUEST_RESEND_PHONE_VERIFICATION_CODE, null,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Requests server to resend confirmation to verify email address.
     * 
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public static void requestResendEmailVerification() throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                "me", "email-address", "resend-verification");

        HttpPost r = new HttpPost(url);
        // Same bearer header as the phone variant, set through the engine helper.
        KiiCloudEngine.setAuthBearer(r);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.httpRequest(r);

    }

    /**
     * An asynchronous method that represents which requests server to resend
     * confirmation to verify email address.
     * 
     * @param callback
     *            the callback
     * @return an integer to represent this request
     */
    public static int requestResendEmailVerification(KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.REQUEST_RESEND_EMAIL_VERIFICATION, null,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Returns the KiiFileBucket that represent the bucket with the specified
     * name in this user's scope.
     * 
     * <p>
     * This user must be the current logged in user, otherwise an
     * IllegalStateException is thrown.
     * 
     * @param bucketName
     *            the bucket name
     * @return KiiFileBucket that represent the bucket with the specified name.
     */
    public KiiFileBucket fileBucket(String bucketName) {
        Utils.checkInitialize(true);
        final String userId = getUserId();
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalStateException("User does not exist in the cloud.");
        }
        // File buckets are created only for the logged-in user. Another user ID throws.
        if (userId.equals(KiiUser.getCurrentUser().getUserId())) {
            return new KiiFileBucket(bucketName);
        } else {
            throw new IllegalStateException(this.getUsername()
                    + " is not currently logged-in.");
        }
    }

    /**
     * True if the input is a valid user name, phone or email, tested in that order. It is used
     * only to gate login.
     */
    private static boolean isValidIdentifier(String identifier) {
        return isValidUserName(identifier) || isValidPhone(identifier)
                || isValidEmail(identifier);
    }

    /**
     * Check if the user name is valid
     * 
     * @param username
     *            user name
     * @return true if this username is valid
     */
    public static boolean isValidUserName(String username) {
        // Every isValid* method rejects null and "" itself before delegating the format rule to
        // Utils.
        return !TextUtils.isEmpty(username)
                && Utils.validateUsername(username);
    }

    /**
     * Check if the display name is valid.
     * 
     * @param displayName
     *            the display name.
     * @return true is the specified display name is valid.
     */
    public static boolean isValidDisplayName(String displayName) {

        return !TextUtils.isEmpty(displayName)
                && Utils.validateDisplayname(displayName);

    }

    /**
     * Check if the country code is in valid format.
     * 
     * @param country
     *            the country code.
     * @return true is the specified country code is in valid format.
     */
    public static boolean isValidCountry(String country) {
        return !TextUtils.isEmpty(country) && Utils.validateCountry(country);
    }

    /**
     * Check if the email address is in valid format.
     * 
     * @param email
     *            the email address.
     * @return true is the specified email address is in valid format.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Utils.validateEmail(email);
    }

    /**
     * Validates that an phone number is in valid format.
     * 
     * @param phone
     *            the phone number.
     * @return true is the specified phone number is in valid format.
     */
    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && Utils.validatePhoneNumber(phone);
    }

    /**
     * Check the password validation
     * 
     * @param password
     *            the password.
     * @return true if the password is valid.
     */
    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password) && Utils.validatePassword(password);
    }

    /**
     * Retrieve user's groups
     * 
     * @return groups that the user belongs to
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.BadRequestException
     *             Wrong Request Format
     * @throws com.brivelor.cloud.storage.exception.app.UnauthorizedException
     * @throws com.brivelor.cloud.storage.exception.app.ForbiddenException
     * @throws com.brivelor.cloud.storage.exception.app.ConflictException
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     * @throws com.brivelor.cloud.storage.exception.app.UndefinedException
     *             Other 4xx Errors
     */
    public List<KiiGroup> memberOfGroups() throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        return listGroups("is_member");
    }

    /**
     * Retrieve the groups that this user owns.
     * 
     * @return groups that the user owns
     * @throws IOException
     *             Cannot connect to the server
     * @see #memberOfGroups()
     */
    public List<KiiGroup> ownerOfGroups() throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        return listGroups("owner");
    }

    /**
     * Async version of {@link #ownerOfGroups()}
     * 
     * @param callback
     *            call back function
     * @return an integer to represent this request
     */
    public int ownerOfGroups(KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.OWNER_OF_GROUPS, this,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Groups that this user is related to as the query parameter says: is_member or owner.
     */
    private List<KiiGroup> listGroups(String relation) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        final String currentUserID = getUserId();

        if (TextUtils.isEmpty(currentUserID)) {
            throw new IllegalStateException("User does not exist in the cloud.");
        }

        // contains group object
        List<KiiGroup> groupList = new ArrayList<KiiGroup>();
        final String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
                "groups");
        // The ID is appended as a raw query value. For ID "abc" the request is
        // .../groups?is_member=abc.
        final String requestString = url + "?" + relation + "=" + currentUserID;
        final HttpGet request = new HttpGet(requestString);
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        request.setHeader("accept", "application/vnd.kii.GroupsRetrievalResponse+json");

        ApiResponse result = null;
        try {
            result = KiiCloudEngine.httpRequest(request);
            JSONObject object = new JSONObject(result.body);


            // getJSONArray throws if "groups" is missing. An empty array returns an empty list,
            // not null.
            JSONArray groups = object.getJSONArray("groups");
            if (groups != null && groups.length() > 0) {
                JSONObject groupData = null;
                for (int i = 0; i < groups.length(); i++) {
                    groupData = groups.getJSONObject(i);
                    final String groupId = groupData.getString("groupID");
                    final String owner = groupData.getString("owner");
                    final String name = groupData.getString("name");
                    // Each group is built from the listed ID, owner and name only. Other fields
                    // need a separate refresh.
                    final KiiGroup group = KiiGroup.createById(groupId);
                    group.setGroupName(name);
                    group.setOwnerId(owner);
                    groupList.add(group);
                }
            }

        } catch (JSONException e) {
            // The raw response body becomes the exception message, so the malformed payload is
            // visible to the caller.
            throw new IllegalKiiBaseObjectFormatException(result.body);
        }
        return groupList;
    }

    /**
     * Async version of {@link #memberOfGroups()}
     * 
     * @see #memberOfGroups()
     * @param callback
     *            call back function
     * @return an integer to represent this request
     */
    public int memberOfGroups(KiiUserCallBack callback) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.MEMBER_OF_GROUPS, this,
                callback);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Finds the user who has the given user name.
     * 
     * @param userName
     *            the user name
     * @return the user, with the fields that the cloud returns
     * @throws IOException
     *             Cannot connect to the server
     * @throws com.brivelor.cloud.storage.exception.app.NotFoundException
     *             No user has it
     */
    public static KiiUser findUserByUserName(String userName)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        if (!isValidUserName(userName)) {
            throw new IllegalArgumentException("Invalid username format:"
                    + userName);
        }
        return findUser("LOGIN_NAME:" + userName);
    }

    /**
     * Finds the user who has the given email address.
     * 
     * @see #findUserByUserName(String)
     */
    public static KiiUser findUserByEmail(String email) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        if (!isValidEmail(email)) {
            throw new IllegalArgumentException("Invalid email format:" + email);
        }
        return findUser("EMAIL:" + email);
    }

    /**
     * Finds the user who has the given phone number.
     * 
     * @see #findUserByUserName(String)
     */
    public static KiiUser findUserByPhone(String phone) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        if (!isValidPhone(phone)) {
            throw new IllegalArgumentException("Invalid phone format:" + phone);
        }
        return findUser("PHONE:" + phone);
    }

    /**
     * Async version of {@link #findUserByUserName(String)}
     * 
     * @return an integer to represent this request
     */
    public static int findUserByUserName(KiiUserCallBack callback,
            String userName) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.FIND_BY_NAME, null,
                callback, userName);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Async version of {@link #findUserByEmail(String)}
     * 
     * @return an integer to represent this request
     */
    public static int findUserByEmail(KiiUserCallBack callback, String email) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.FIND_BY_EMAIL, null,
                callback, email);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Async version of {@link #findUserByPhone(String)}
     * 
     * @return an integer to represent this request
     */
    public static int findUserByPhone(KiiUserCallBack callback, String phone) {
        KiiUserTask task = new KiiUserTask(KiiUserTask.TaskType.FIND_BY_PHONE, null,
                callback, phone);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }

    /**
     * Reads the user that the identifier ("TYPE:value") names.
     */
    private static KiiUser findUser(String identifier) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        String url = Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), "users",
                identifier);
        HttpGet r = new HttpGet(url);
        KiiCloudEngine.setAuthBearer(r);
        r.setHeader("X-Kii-AppID", Kii.getAppId());
        r.setHeader("X-Kii-AppKey", Kii.getAppKey());
        ApiResponse resp = KiiCloudEngine.httpRequest(r);
        try {
            JSONObject body = new JSONObject(resp.body);
            KiiUser user = createWithUserId(body.getString(FIELD_USERID));
            user.data = body;
            return user;
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Returns the push installation of this user's device.
     */
    public KiiPushInstallation pushInstallation() {
        return new KiiPushInstallation();
    }

    /**
     * Returns the push subscription of this user.
     */
    public KiiPushSubscription pushSubscription() {
        return new KiiPushSubscription(this);
    }

    /**
     * Returns the topic with the specified name in this user's scope.
     * 
     * @param name
     *            the topic name
     * @return KiiTopic object
     */
    public KiiTopic topic(String name) {
        return new KiiTopic(this, name);
    }

    /**
     * @return the manager of the resumable uploads that this user started
     */
    public KiiRTransferManager uploadRTransferManager() {
        return new KiiRTransferManagerImpl(null, toUri());
    }

    /**
     * @return the manager of the resumable downloads that this user started
     */
    public KiiRTransferManager downloadRTransferManager() {
        return uploadRTransferManager();
    }

    /**
     * Expiry of the access token in epoch milliseconds, as the social log-in reported it.
     */
    long accessTokenExpiresAt;

    /**
     * Order is login name, then email, then phone. Empty values are skipped, and null is returned
     * if all three are empty.
     */
    private String getPreferredIdentifier() {
        String preferredIdentifier = getUsername();

        if (TextUtils.isEmpty(preferredIdentifier)) {
            preferredIdentifier = getEmail();
        }

        if (TextUtils.isEmpty(preferredIdentifier)) {
            preferredIdentifier = getPhone();
        }
        return preferredIdentifier;
    }
}
