/*
 * Stores an entity's properties in one JSONObject, with its type and UUID cached in fields and
 * filled lazily from that JSON when absent. Typed getters either throw
 * IllegalKiiBaseObjectFormatException or return a caller's default, and every set overload first
 * passes assertKey, which blocks empty, protected and badly formed keys. save, refresh and delete
 * call KiiCloudEngine on the path type or type/uuid. save and refresh then hand the reply to
 * getObjectInEntities, which requires exactly one entity and adopts it as the new local JSON.
 * Subclasses can widen the protected key list through getNoSetFields.
 */
package com.brivelor.cloud.storage.dataType;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.CloudExecutionException;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KiiBaseObject {
	/**
	 * Holds all properties and is replaced as a whole by setRawData, clearAll and
	 * getObjectInEntities rather than edited in place.
	 */
	private JSONObject mJSON;
	/**
	 * Cache of the uuid property; null means not yet read, and getUuid retries on each call until
	 * the JSON has one.
	 */
	private String mUuid;
	private String mType;

	private static final String PROPERTY_UUID = "uuid";
	private static final String PROPERTY_TYPE = "type";
	public static final String PROPERTY_CREATED = "created";
	public static final String PROPERTY_MODIFIED = "modified";

	protected static final String URI_HEADER = "kiicloud://";

	/**
	 * Shared by every instance; assertKey refuses these keys, so they change only when the whole
	 * JSON is replaced.
	 */
	private static final List<String> NO_MODIFY_FIELDS = new ArrayList<String>();

	static {
		NO_MODIFY_FIELDS.add(PROPERTY_UUID);
		NO_MODIFY_FIELDS.add(PROPERTY_TYPE);
		NO_MODIFY_FIELDS.add(PROPERTY_MODIFIED);
		NO_MODIFY_FIELDS.add(PROPERTY_CREATED);
	}

	/************ Constructor ***********/
	// Create a new data
	protected KiiBaseObject() {
		mJSON = new JSONObject();
	}

	// Create a new data
	protected KiiBaseObject(String type) {
		// The type must pass the collection-name rule since save, refresh and delete use it as the
		// first path segment.
		if (!Utils.validateCollection(type)) {
			throw new IllegalArgumentException("Invalid format:" + type);
		}
		mJSON = new JSONObject();
		mType = type;
	}

	// create from an exist object
	protected KiiBaseObject(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("Input uri is null");
		}

		final String scheme = uri.getScheme();
		List<String> segments = uri.getPathSegments();

		if (!URI_HEADER.equals(scheme + "://")) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}

		mType = uri.getHost();
		if (segments.size() > 0) {
			mUuid = uri.getLastPathSegment();
		}
		// Properties start empty; only type and UUID come from the uri.
		mJSON = new JSONObject();
	}

	public KiiBaseObject(KiiRawData rawData) {
		if (rawData == null) {
			throw new IllegalArgumentException("Value can't be null.");
		}

		String value = rawData.toString();

		assertStringValue(value);

		try {
			mJSON = new JSONObject(value);
			// Both type and uuid are required here; a missing one throws
			// IllegalKiiBaseObjectFormatException from getString.
			mType = this.getString(PROPERTY_TYPE);
			mUuid = this.getString(PROPERTY_UUID);
			
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	/**
	 * Cached type and UUID are kept, so an old UUID survives unless cleared beforehand, for
	 * example by clearAll.
	 */
	protected void setRawData(KiiRawData rawData) {
		try {
			mJSON = new JSONObject(rawData.toString());
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	KiiRawData toRawData() {
		if (mJSON == null) {
			return null;
		} else {
			try {
				return new KiiRawData(mJSON.toString());
			} catch (Exception e) {
				throw new IllegalKiiBaseObjectFormatException(
						"contains illegal syntax");
			}
		}
	}

	protected Uri toUri() {
		Uri uri = Uri.parse(URI_HEADER + mType);
		if (!TextUtils.isEmpty(this.getUuid())) {
			uri = Uri.withAppendedPath(uri, this.getUuid());
		}
		return uri;
	}

	protected String getUuid() {
		if (mUuid == null) {
			try {
				// A missing key leaves mUuid null, so an unsaved object reports no UUID and save
				// posts it as new.
				mUuid = mJSON.getString(PROPERTY_UUID);
			} catch (JSONException e) {

			}
		}
		return mUuid;

	}

	protected String getType() {
		if (mType == null) {
			try {
				mType = mJSON.getString(PROPERTY_TYPE);
			} catch (JSONException e) {

			}
		}
		return mType;

	}

	/**
	 * A missing or unreadable timestamp reads as 0.
	 */
	public long getModifedTime() {
		return this.getLong(PROPERTY_MODIFIED, 0);
	}

	public long getCreatedTime() {
		return this.getLong(PROPERTY_CREATED, 0);
	}

	protected boolean has(String key) {
		return mJSON.has(key);
	}

	/**
	 * Overwrites the value with an empty string rather than dropping the key, so has still returns
	 * true afterwards; protected keys cannot be removed.
	 */
	protected void remove(String key) {
		this.assertKey(key);
		try {
			mJSON.put(key, "");
		} catch (Exception e) {
			
		}
	}

	protected byte[] getByteArray(String key) {
		// An absent key or an empty string both give null, matching set(byte[]) which stores null
		// as an empty string; other text is decoded as Base64.
		if (!this.has(key)) {
			return null;
		}
		try {
			String tmp = mJSON.getString(key);
			if (TextUtils.isEmpty(tmp)) {
				return null;
			} else {
				return Base64.decode(tmp, Base64.DEFAULT);
			}
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected void set(String key, byte[] value) {
		this.assertKey(key);
		String tmp;
		if (value == null) {
			tmp = "";
		} else {
			tmp = Base64.encodeToString(value, Base64.DEFAULT);
		}
		try {
			mJSON.put(key, tmp);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	protected String getString(String key) {
		try {
			return mJSON.getString(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected String getString(String key, String default_value) {
		// Any failure, a missing key included, returns the default.
		try {
			return this.getString(key);
		} catch (Exception e) {
			return default_value;
		}
	}

	protected void set(String key, String value) {
		this.assertKey(key);

		// Null is refused here, unlike set(byte[]) which stores null as an empty string.
		if (value == null) {
			throw new IllegalArgumentException("Value can't be null.");
		}

		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected Boolean getBoolean(String key) {
		try {
			return mJSON.getBoolean(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	protected Boolean getBoolean(String key, Boolean default_value) {
		try {
			return mJSON.getBoolean(key);
		} catch (Exception e) {
			return default_value;
		}
	}

	protected void set(String key, Boolean value) {
		this.assertKey(key);

		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected void set(String key, Uri value) {
		this.assertKey(key);

		if (value == null) {
			throw new IllegalArgumentException("Value can't be null.");
		}

		try {
			mJSON.put(key, value.toString());
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * Reads back the text written by set(key, Uri) and parses it with Uri.parse.
	 */
	protected Uri getUri(String key) {
		try {
			String uri = mJSON.getString(key);
			return Uri.parse(uri);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	protected int getInt(String key) {
		try {
			return mJSON.getInt(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	protected int getInt(String key, int default_value) {
		try {
			return mJSON.getInt(key);
		} catch (Exception e) {
			return default_value;
		}
	}

	protected void set(String key, int value) {
		this.assertKey(key);

		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected long getLong(String key) {
		try {
			return mJSON.getLong(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected long getLong(String key, long default_value) {
		try {
			return mJSON.getLong(key);
		} catch (Exception e) {
			return default_value;
		}
	}

	protected void set(String key, long value) {
		this.assertKey(key);

		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	protected JSONObject getJSONObject(String key) {
		try {
			return mJSON.getJSONObject(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	protected void set(String key, JSONObject value) {
		this.assertKey(key);

		if (value == null) {
			throw new IllegalArgumentException("Value can't be null.");
		}

		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}

	}

	protected void assertStringValue(String value) {
		if (TextUtils.isEmpty(value)) {
			throw new IllegalArgumentException(
					"Value can not be null or empty string");
		}
	}

	protected void clearAll() {
		// Type is kept, so a cleared object can still be saved under the same type; UUID is
		// dropped so getUuid reads it from the next JSON.
		mJSON = new JSONObject();
		mUuid = null;
	}

	// Keys that callers are not allowed to set
	protected List<String> getNoSetFields() {
		return NO_MODIFY_FIELDS;
	}

	protected void assertKey(String key) {
		// Checks run in order: empty key, then the protected list a subclass may extend, then the
		// Utils.validateKey format.
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException(
					"key can not be null or key string");
		}

		if (this.getNoSetFields().contains(key)) {
			throw new IllegalArgumentException("The key can not be modified!");
		}
        if (!Utils.validateKey(key)) {
            throw new IllegalArgumentException(
                    "Invalid key((1-64 characters, contain only letters and number)):" + key);
        }
	}

	@Override
	public String toString() {
		// This text is the request body that save sends.
		return mJSON != null ? mJSON.toString() : null;
	}

	/************ Utility Methods ***********/
	// if there is the UUID, update the exist one, else save the new one
	protected void save() throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);

		String type = this.getType();

		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}

		ApiResponse response = null;

		// No UUID means a new entity posted to type; otherwise a PUT to type/uuid, sending every
		// local property either way.
		if (this.getUuid() == null) {
			response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.POST, null,
					this.toString(), type);

		} else {
			response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.PUT, null,
					this.toString(), type, this.getUuid());
		}

		// The reply must be JSON holding one entity; anything else is rethrown as
		// CloudExecutionException with the HTTP status and body.
		try {
			JSONObject jsonObj = new JSONObject(response.body);
			this.getObjectInEntities(jsonObj);
		} catch (JSONException e) {
			throw new CloudExecutionException(response.status, response.body);
		}

	}

	protected void refresh() throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);

		String type = this.getType();

		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}

		if (Utils.isEmpty(this.getUuid())) {
			throw new IllegalArgumentException("Missing UUID");
		}

		// Fetches type/uuid; the reply replaces all local properties.
		ApiResponse response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.GET,
				null, null, type, this.getUuid());

		try {
			JSONObject jsonObj = new JSONObject(response.body);
			this.getObjectInEntities(jsonObj);
		} catch (JSONException e) {
			throw new CloudExecutionException(response.status, response.body);
		}

	}

	protected void delete() throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);

		String type = this.getType();

		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}

		if (Utils.isEmpty(this.getUuid())) {
			throw new IllegalArgumentException("Missing UUID");
		}

		try {
			KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.DELETE, null, null, type,
					this.getUuid());
		} catch (CloudExecutionException e) {
			// A CloudExecutionException with exactly this error text is treated as done and local
			// data is still cleared; any other error is rethrown before clearAll, leaving the
			// object intact.
			if (!e.getError().equals("Delete collection not implemented")) {
				throw e;
			}
		}

		this.clearAll();
	}

	protected void getObjectInEntities(JSONObject object) throws JSONException {
		// getJSONArray throws if entities is absent and a length other than one throws too, so
		// callers handle both through one JSONException path.
		JSONArray entities = object.getJSONArray("entities");
		if (entities.length() != 1) {
			throw new JSONException("the lenght is not right");
		} else {
			mJSON = entities.getJSONObject(0);
			// Clearing the cache makes getUuid read the UUID from the adopted entity, such as the
			// one the server assigned after a POST.
			mUuid = null;
		}
	}

}
