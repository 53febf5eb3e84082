/*
 * Base for response objects. The constructor keeps the status and raw body and tries to parse the
 * body as a JSON object, leaving mJSON null when the body is empty or is not an object. The
 * property getters read from that JSON and return null or 0 rather than throw when the JSON or the
 * key is missing or has the wrong type. getResultList turns the entities array into instances of a
 * given entity class, and getResult takes the first of them.
 */
package com.brivelor.cloud.storage.response;

import android.util.Base64;

import com.brivelor.cloud.storage.dataType.KiiEntity;
import com.brivelor.cloud.storage.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Result {
	public static final int STATUS_OK = 200;
	public static final int STATUS_NO_CONTENT = 204;
	public static final String PROPERTY_ERROR = "error";
	public static final String PROPERTY_EXCEPTION = "exception";
	public static final String PROPERTY_ERROR_DESCRIPTION = "error_description";
	protected JSONObject mJSON;
	protected int mActionType;
	protected int mStatus;
	protected String mBody;

	public Result(ApiResponse response) {
		this(response.status, response.body);
	}

	public Result() {
	}

	public Result(int status, String data) {
		mStatus = status;
		mBody = data;
		if (!Utils.isEmpty(data)) {
			try {
				mJSON = new JSONObject(data);
			} catch (JSONException e) {
				mJSON = null;
			}
		}
	}

	/**
	 * Only exactly 200 counts, so a 204 No Content response reports false here.
	 */
	public boolean isAvailable() {
		return mStatus == STATUS_OK;
	}

	protected <Entity extends KiiEntity> Entity getResult(Class<Entity> entityClass) {
		List<Entity> entities = getResultList(entityClass);
		if (entities != null && entities.size() > 0) {
			return entities.get(0);
		}
		return null;
	}

	protected <Entity extends KiiEntity> List<Entity> getResultList(Class<Entity> entityClass) {
		if (mJSON != null) {
			try {
				JSONArray array = mJSON.getJSONArray("entities");
				// An empty array returns null, the same as a missing entities key.
				if (array.length() == 0) {
					return null;
				}
				List<Entity> res = new ArrayList<Entity>(array.length());
				for (int i = 0; i < array.length(); i++) {
					Entity newEntity = null;
					// Each element gets a new instance from the class's no-argument constructor.
					// Any failure is printed and that element is skipped.
					try {
						newEntity = entityClass.newInstance();
						newEntity.setJSONObject(array.getJSONObject(i));
						res.add(newEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return res;

			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return mBody;
	}

	public String getBody() {
		return mBody;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * @hide
	 * 
	 * @param type
	 */
	public void setActionType(int type) {
		mActionType = type;
	}

	public int getActionType() {
		return mActionType;
	}

	/**
	 * @hide
	 * 
	 * @param object
	 */
	public void setJSONObject(JSONObject object) {
		// Replacing the JSON leaves mBody unchanged, so toString and getBody still return the
		// original text.
		mJSON = object;
	}

	/**
	 * @hide
	 * 
	 * @return JSONObject
	 */
	public JSONObject getJSONObject() {
		return mJSON;
	}

	/**
	 * 
	 * @param propertyName
	 * @return byte array, if not found, null will return
	 */
	public byte[] getByteArrayProperty(String propertyName) {
		if (mJSON == null) {
			return null;
		}
		try {
			String temp = mJSON.getString(propertyName);
			// Text that is not valid Base64 throws IllegalArgumentException, which is caught below
			// and gives null.
			return Base64.decode(temp, Base64.DEFAULT);
		} catch (JSONException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * 
	 * @param propertyName
	 * @return String property, if not found, null will return
	 */
	public String getStringProperty(String propertyName) {
		if (mJSON == null) {
			return null;
		}
		try {
			return mJSON.getString(propertyName);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 
	 * @param propertyName
	 * @return Boolean property, if not found, null will return
	 */
	public Boolean getBooleanProperty(String propertyName) {
		if (mJSON == null) {
			return null;
		}
		try {
			return mJSON.getBoolean(propertyName);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 
	 * @param propertyName
	 * @return int property, if not found, 0 will return
	 */
	public int getIntProperty(String propertyName) {
		if (mJSON == null) {
			return 0;
		}

		try {
			// A missing key and a stored 0 both return 0, so the result alone cannot tell them
			// apart.
			return mJSON.getInt(propertyName);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * 
	 * @param propertyName
	 * @return long property, if not found, 0 will return
	 */
	public long getLongProperty(String propertyName) {
		if (mJSON == null) {
			return 0;
		}

		try {
			return mJSON.getLong(propertyName);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * 
	 * @param propertyName
	 * @return JSONObject property, if not found, null will return
	 */
	public JSONObject getJSONObjectProperty(String propertyName) {
		if (mJSON == null) {
			return null;
		}
		try {
			return mJSON.getJSONObject(propertyName);
		} catch (JSONException e) {
			return null;
		}
	}

}
