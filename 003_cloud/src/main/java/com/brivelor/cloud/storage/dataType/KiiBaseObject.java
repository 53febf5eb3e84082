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

/**
 * This class is a base class of object stored in Kii Cloud. Objects are
 * located at kiicloud://type/uuid.
 * <p>
 * Data is kept in an internal JSON object, keyed by name. Supported value
 * types are
 * </p>
 * <ul>
 * <li>boolean</li>
 * <li>int</li>
 * <li>long</li>
 * <li>{@link String}</li>
 * <li>{@link JSONObject}</li>
 * <li>byte[] (binary, stored as Base64 string)</li>
 * <li>{@link Uri}</li>
 * </ul>
 * <p>
 * The following predefined fields can not be set through the set functions:
 * </p>
 * <ul>
 * <li>uuid</li>
 * <li>type</li>
 * <li>created</li>
 * <li>modified</li>
 * </ul>
 */
public abstract class KiiBaseObject {

	// Define predefined fields
	private static final String PROPERTY_UUID = "uuid";
	private static final String PROPERTY_TYPE = "type";

	public static final String PROPERTY_CREATED = "created";
	public static final String PROPERTY_MODIFIED = "modified";
	protected static final String URI_HEADER = "kiicloud://";

	protected JSONObject mJSON;
	private String mType;
	private String mUuid;

	/**
	 * These keys are rejected by assertKey, so the set and remove methods can never change them.
	 */
	private static final List<String> NO_MODIFY_FIELDS = new ArrayList<String>();
	static {
		// initialize fields are not modified
		NO_MODIFY_FIELDS.add(PROPERTY_UUID);
		NO_MODIFY_FIELDS.add(PROPERTY_TYPE);
		NO_MODIFY_FIELDS.add(PROPERTY_MODIFIED);
		NO_MODIFY_FIELDS.add(PROPERTY_CREATED);
	}

	protected KiiBaseObject() {
		super();
		mJSON = new JSONObject();
	}

	/**
	 * Create new Object which belong to Collection with Type= type
	 * 
	 * @param type
	 */
	protected KiiBaseObject(String type) {
		super();
		if (!Utils.validateCollection(type)) {
			throw new IllegalArgumentException("Invalid format:" + type);
		}
		mJSON = new JSONObject();
		mType = type;
	}

	/**
	 * Create new Object which located at input uri as Type.
	 * 
	 * @param uri
	 */
	protected KiiBaseObject(Uri uri) {
		super();
		if (uri == null) {
			throw new IllegalArgumentException("Input uri is null");
		}
		String scheme = uri.getScheme();
		List<String> segments = uri.getPathSegments();
		if (!URI_HEADER.equals(scheme + "://")) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		mType = uri.getHost();
		if (segments.size() > 0) {
			mUuid = uri.getLastPathSegment();
		}
		mJSON = new JSONObject();
	}

	/**
	 * construct object from {@link KiiRawData}
	 * 
	 * @param rawData
	 */
	public KiiBaseObject(KiiRawData rawData) {
		super();
		if (rawData == null) {
			throw new IllegalArgumentException("Value can't be null.");
		}

		// The raw string must be a non-empty JSON object that contains both "type" and "uuid", or
		// construction throws.
		String value = rawData.toString();
		assertStringValue(value);
		try {
			mJSON = new JSONObject(value);
			mType = getString(PROPERTY_TYPE);
			mUuid = getString(PROPERTY_UUID);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return {@link KiiRawData} object to serialize and deserialize
	 * 
	 * @return
	 */
	KiiRawData toRawData() {
		// out the inner values;
		if (mJSON == null) {
			return null;
		}
		try {
			return new KiiRawData(mJSON.toString());
		} catch (Exception e) {
			throw new IllegalKiiBaseObjectFormatException(
					"contains illegal syntax");
		}
	}

	/**
	 * return {@link Uri} to store path information of object
	 * 
	 * @return
	 */
	protected Uri toUri() {
		Uri result = Uri.parse(URI_HEADER + mType);
		if (!TextUtils.isEmpty(this.getUuid())) {
			result = Uri.withAppendedPath(result, this.getUuid());
		}
		return result;
	}

	/**
	 * return uuid of object
	 * 
	 * @return
	 */
	protected String getUuid() {
		// The cached uuid is read lazily from the JSON. It stays null when the key is absent,
		// because the exception is swallowed.
		if (mUuid == null) {
			try {
				mUuid = mJSON.getString(PROPERTY_UUID);
			} catch (JSONException e) {

			}
		}
		return mUuid;
	}

	/**
	 * return type of object
	 * 
	 * @return
	 */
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
	 * Returns 0 when the "modified" field is absent or is not a number.
	 */
	public long getModifedTime() {
		return getLong(PROPERTY_MODIFIED, 0);
	}

	public long getCreatedTime() {
		return getLong(PROPERTY_CREATED, 0);
	}

	/**
	 * return true if the key exists
	 * 
	 * @param key
	 * @return
	 */
	protected boolean has(String key) {
		return mJSON.has(key);
	}

	/**
	 * clear the value of the key by setting it to an empty string
	 * 
	 * @param key
	 */
	protected void remove(String key) {
		assertKey(key);
		try {
			// This stores "" under the key instead of deleting it, so has(key) is still true
			// afterwards.
			mJSON.put(key, "");
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * return the value of the key decoded from a Base64 string
	 * 
	 * @param key
	 * @return convert to byte array from string
	 */
	protected byte[] getByteArray(String key) {
		if (!has(key)) {
			return null;
		}
		try {
			String temp = mJSON.getString(key);
			return Base64.decode(temp, Base64.DEFAULT);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * set base 64 string to key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, byte[] value) {
		assertKey(key);
		// Base64.DEFAULT inserts line breaks into long output. getByteArray decodes with the same
		// flag.
		String temp = Base64.encodeToString(value, Base64.DEFAULT);
		try {
			mJSON.put(key, temp);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return {@link String} value mapping to key
	 * 
	 * @param key
	 * @return
	 */
	protected String getString(String key) {
		try {
			return mJSON.getString(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * Any failure returns the default, including a missing key or a value that cannot be read as a
	 * string.
	 */
	protected String getString(String key, String default_value) {
		try {
			return getString(key);
		} catch (Exception ex) {
			return default_value;
		}
	}

	/**
	 * set {@link String} value mapping to key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, String value) {
		assertKey(key);
		// An empty or null string is rejected. Use remove to store "".
		assertStringValue(value);
		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return {@link Boolean} value mapping to key
	 * 
	 * @param key
	 * @return
	 */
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

	/**
	 * set {@link Boolean} value to key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, Boolean value) {
		assertKey(key);
		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * set {@link Uri} value to key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, Uri value) {
		assertKey(key);
		if (value == null) {
			throw new IllegalArgumentException("Value can not be null");
		}
		try {
			// The Uri is stored as its string form, and getUri parses it back.
			mJSON.put(key, value.toString());
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return {@link Uri} value mapping to key
	 * 
	 * @param key
	 * @return
	 */
	protected Uri getUri(String key) {
		try {
			String uri = mJSON.getString(key);
			return Uri.parse(uri);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return Int value mapping to the key
	 * 
	 * @param key
	 * @return
	 */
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

	/**
	 * set Int value to the key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, int value) {
		assertKey(key);
		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return Long value mapping to the key
	 * 
	 * @param key
	 * @return
	 */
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

	/**
	 * set Long value to the key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, long value) {
		assertKey(key);
		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * return {@link JSONObject} value mapping to the key
	 * 
	 * @param key
	 * @return
	 */
	protected JSONObject getJSONObject(String key) {
		try {
			return mJSON.getJSONObject(key);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * set {@link JSONObject} value to the key
	 * 
	 * @param key
	 * @param value
	 */
	protected void set(String key, JSONObject value) {
		assertKey(key);
		if (value == null) {
			throw new IllegalArgumentException("Value can not be null");
		}
		try {
			mJSON.put(key, value);
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
	}

	/**
	 * throw exception if the string is null or empty
	 * 
	 * @param value
	 */
	protected void assertStringValue(String value) {
		// Both null and "" are rejected.
		if (TextUtils.isEmpty((value))) {
			throw new IllegalArgumentException(
					"Value can not be null or empty string");
		}
	}

	/**
	 * clean all data in Kii Object
	 */
	protected void clearAll() {
		mJSON = new JSONObject();
		// mType is kept, so the object can still be saved again into the same collection.
		mUuid = null;
	}

	/**
	 * return the fields that can not be modified
	 * 
	 * @return
	 */
	protected List<String> getNoSetFields() {
		return NO_MODIFY_FIELDS;
	}

	/**
	 * Assert the input key is available in Kii Object
	 * 
	 * @param key
	 */
	protected void assertKey(String key) {
		// The checks run in this order: empty key, then protected field, then the format rule in
		// Utils.validateKey.
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException(
					"key can not be null or key string");
		}
		if (getNoSetFields().contains(key)) {
			throw new IllegalArgumentException("The key can not be modified!");
		}
		if (!Utils.validateKey(key)) {
			throw new IllegalArgumentException(
					"Invalid key((1-64 characters, contain only letters and number)):"
							+ key);
		}
	}

	@Override
	public String toString() {
		return mJSON != null ? mJSON.toString() : null;
	}

	/**
	 * To access server, this method is thread blocking
	 * 
	 * @throws IOException
	 * @throws CloudExecutionException
	 */
	protected void save() throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		ApiResponse response = null;
		// With no uuid, the object is new and is created by POST to the collection. Otherwise it
		// is replaced by PUT at type/uuid.
		if (getUuid() == null) {
			response = KiiCloudEngine.httpRequest(
					KiiCloudEngine.HttpMethod.POST, null, this.toString(), type);
		} else {
			response = KiiCloudEngine.httpRequest(
					KiiCloudEngine.HttpMethod.PUT, null, this.toString(), type,
					this.getUuid());
		}
		// The server response replaces the local data. A response that is not a JSON object
		// holding exactly one entity is reported as CloudExecutionException.
		try {
			JSONObject jo = new JSONObject(response.body);
			getObjectInEntities(jo);
		} catch (JSONException e) {
			throw new CloudExecutionException(response.status, response.body);
		}
	}

	/**
	 * Refresh the local data based on the response from server.
	 * 
	 * @throws IOException
	 * @throws CloudExecutionException
	 */
	protected void refresh() throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		if (Utils.isEmpty(getUuid())) {
			throw new IllegalArgumentException("Missing UUID");
		}
		ApiResponse response = KiiCloudEngine.httpRequest(
				KiiCloudEngine.HttpMethod.GET, null, null, type, getUuid());
		try {
			JSONObject jo = new JSONObject(response.body);
			getObjectInEntities(jo);
		} catch (JSONException e) {
			throw new CloudExecutionException(response.status, response.body);
		}
	}

	/**
	 * Delete current object
	 * 
	 * @throws IOException
	 * @throws CloudExecutionException
	 */
	protected void delete() throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		if (Utils.isEmpty(getUuid())) {
			throw new IllegalArgumentException("Missing UUID");
		}
		try {
			KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.DELETE, null,
					null, type, getUuid());
		} catch (CloudExecutionException e) {
			// This server error is treated as a completed deletion, so the local data is still
			// cleared. Calling equals on a null error message would throw NullPointerException.
			if (!e.getError().equals("Delete collection not implemented")) {
				throw e;
			}
		}
		// Only the local state is reset. Because mType survives, a later save will POST a new
		// object.
		clearAll();
	}

	/**
	 * Replace local data with the single entity of the server response
	 * 
	 * @param jo
	 * @throws JSONException
	 */
	protected void getObjectInEntities(JSONObject jo) throws JSONException {
		JSONArray ja = jo.getJSONArray("entities");
		if (ja.length() == 1) {
			mJSON = ja.getJSONObject(0);
			// The cached uuid is dropped so that getUuid re-reads it from the new entity.
			mUuid = null; // reset the uuid
		} else {
			// Anything other than exactly one entity fails, including an empty array.
			throw new JSONException("the lenght is not right");
		}
	}
}
