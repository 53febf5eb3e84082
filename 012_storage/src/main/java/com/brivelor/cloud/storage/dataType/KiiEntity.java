package com.brivelor.cloud.storage.dataType;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity state lives entirely in one JSON object; every typed getter and setter reads or writes a
 * key in it, and toString serializes it as the request body.
 */
public class KiiEntity{
	protected JSONObject mJSON;

	public KiiEntity(String type){
		mJSON = new JSONObject();
		setType(type);
	}

	public KiiEntity(JSONObject jsonObj) {
		// The given object is kept, not copied, so later changes through this entity show up in
		// the caller's JSONObject and the reverse.
		mJSON = jsonObj;
	}

	public KiiEntity() {
		mJSON = new JSONObject();
	}

	public static final String PROPERTY_UUID = "uuid";
	public static final String PROPERTY_TYPE = "type";

	public void setType(String type) {
		try {
			mJSON.put(PROPERTY_TYPE, type);
		} catch (JSONException e) {
			//unlikely to reach here
		}
	}
	
	public void setJSONObject(JSONObject json){
		mJSON = json;
	}


	public String getType() {
		try {
			// A missing key, or an explicit JSON null, makes getString throw, so both come back as
			// null here.
			return mJSON.getString(PROPERTY_TYPE);
		} catch (JSONException e) {
			return null;
		}
	}

	public UUID getUuid(){
		// An empty or absent uuid yields null; a non-empty string that is not in UUID form makes
		// fromString throw IllegalArgumentException, which is not caught.
		String strUUID = getStringProperty(PROPERTY_UUID);
		if(!TextUtils.isEmpty(strUUID)){
			return UUID.fromString(strUUID);
		}
		return null;
	}

	public void setUuid(UUID uuid) {
		// The UUID object itself is put into the JSON; its toString form is what appears when
		// serialized, which getUuid parses back.
		setProperty(PROPERTY_UUID, uuid);
	}

	@Override
	public String toString(){
		return mJSON.toString();
	}
	
	/** 
	 * Get the value of the property (name)
	 * 
	 * @param name Name of desired property
	 * @return The value of the property or null if it is not found
	 */
	public byte[] getByteArrayProperty(String name) {
		try {
			String temp = mJSON.getString(name);
			// Text that is not valid Base64 throws IllegalArgumentException, so a corrupt value
			// reads as null, the same as an absent one.
			return Base64.decode(temp, Base64.DEFAULT);
		} catch (JSONException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null; 
		}
	}
	
	/**
	 * Set the value of the property, stored as a Base64 string
	 * 
	 * @param name of property
	 * @param value of property
	 */
	public void setByteArrayProperty(String name, byte[] value) {
		try {
			// DEFAULT flags insert line breaks into long output; decoding with DEFAULT accepts
			// them, so the round trip holds.
			String temp = Base64.encodeToString(value, Base64.DEFAULT);
			mJSON.put(name, temp);
		} catch (JSONException e) {
		}
	}
	
	/** 
	 * Get the value of the property (name)
	 * 
	 * @param name Name of desired property
	 * @return The value of the property or null if it is not found
	 */
	public String getStringProperty(String name) {
		try {
			return mJSON.getString(name);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Set the value of the property. If value is null will remove name property
	 * 
	 * @param name of property
	 * @param value of property (if null, removes name property)
	 */
	public void setStringProperty(String name, String value) {
		try {
			mJSON.put(name, value);
		} catch (JSONException e) {
		}
	}
	
	/** 
	 * Get the value of the property (name)
	 * 
	 * @param name Name of desired property
	 * @return The value of the property or null if it is not found
	 */
	public Boolean getBooleanProperty(String name) {
		try {
			// getBoolean also accepts the strings "true" and "false", ignoring case; any other
			// value reads as null.
			return mJSON.getBoolean(name);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Set the value of the property. If value is null will remove name property
	 * 
	 * @param name of property
	 * @param value of property (if null, removes name property)
	 */
	public void setBooleanProperty(String name, Boolean value) {
		try {
			mJSON.put(name, value);
		} catch (JSONException e) {
		}
	}
	
	public void setKiiEntityReference(String name, KiiEntity entity){
		try {
			mJSON.put(name, getReference(entity));
		} catch (JSONException e) {
			// unlikely to cause any exception here
		}
	}
	
	public String getReference(KiiEntity entity){
		// Produces "type/uuid", for example "files/" followed by the uuid; a missing part appears
		// as the text "null".
		return entity.getType()+"/"+entity.getUuid();
	}
	
	public String getReference(){
		return getType()+"/"+getUuid();
	}
	
	/** 
	 * Get the value of the property (name)
	 * 
	 * @param name Name of desired property
	 * @return The value of the property or 0 if it is not found
	 */
	public int getIntProperty(String name) {
		try {
			// A missing or non-numeric value reads as 0, so 0 cannot be told apart from absence;
			// doubles are truncated.
			return mJSON.getInt(name);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * Set the value of the property.
	 * 
	 * @param name of property
	 * @param value of property
	 */
	public void setIntProperty(String name, int value) {
		try {
			mJSON.put(name, value);
		} catch (JSONException e) {
		}
	}
	
	public long getLongProperty(String name){
		try {
			return mJSON.getLong(name);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public void setLongProperty(String name, long value) {
		try {
			mJSON.put(name, value);
		} catch (JSONException e) {
		}
	}
	
	public JSONObject getJSONObjectProperty(String name){
		try {
			return mJSON.getJSONObject(name);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public void setProperty(String name, Object value){
		try {
			mJSON.put(name, value);
		} catch (JSONException e) {
		}
	}
	
	/**
	 * getParams is for overriding to supply additional params.
	 * 
	 * @return a map of parameters
	 */
	public Map<String, String> getParams() {
		// Null means there are no extra parameters; subclasses return a map instead.
		return null;
	}

	/** 
	 * A wrapper for the static cast method
	 * 
	 * @param castTo casting class
	 * @return the casted KiiEntity
	 */
	public <T extends KiiEntity> T toType(Class <T> castTo){
		return toType(this, castTo);
	}

	/** 
	 * Casts a base entity into a different entity class.  useful to make 
	 * generic typed items (e.g. KiiFlex).
	 * 
	 * @param entity entity being casted
	 * @param type casting class
	 * @return the casted KiiEntity
	 */
	public static <T extends KiiEntity> T toType(KiiEntity entity, Class<T> type){

		if (entity == null) {
			return null;
		}

		T result = null;

		// Only passes when type is the entity's own class or a superclass of it; a subclass
		// target, such as casting a plain KiiEntity to KiiFlex, gets null.
		if(entity.getClass().isAssignableFrom(type)){
			try {
				// The target needs a public no-argument constructor; any failure is printed and
				// null is returned.
				result = type.newInstance();
				// The JSON is shared, not copied, so the result and the source entity see each
				// other's changes.
				result.mJSON = entity.mJSON;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
