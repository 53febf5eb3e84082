/*
 * Widens the protected data accessors of KiiBaseObject to public, each override delegating to it,
 * so key checks, coercion and exceptions are those of the base class. Setters still reject the
 * reserved keys uuid, type, created and modified. Getters without a default throw
 * IllegalKiiBaseObjectFormatException for a missing or mistyped key.
 */
package com.brivelor.cloud.storage.dataType;

import android.net.Uri;

import org.json.JSONObject;

/**
 * 
 * This class implements all fields in KiiBaseObject.
 */
public abstract class KiiCoreObject extends KiiBaseObject {

	protected KiiCoreObject(Uri uri) {
		super(uri);
	}

	protected KiiCoreObject(String type) {
		super(type);
	}

	public KiiCoreObject(KiiRawData rawData) {
		super(rawData);
	}

	@Override
	public KiiRawData toRawData() {
		return super.toRawData();
	}

	@Override
	public Uri toUri() {
		return super.toUri();
	}

	@Override
	public boolean has(String key) {
		return super.has(key);
	}

	@Override
	public void remove(String key) {
		// This does not delete the key: its value becomes an empty string, so has(key) stays true
		// afterwards.
		super.remove(key);
	}

	@Override
	public void set(String key, byte[] value) {
		super.set(key, value);
	}

	@Override
	public byte[] getByteArray(String key) {
		return super.getByteArray(key);
	}

	@Override
	public String getString(String key) {
		return super.getString(key);
	}
	
	@Override
	public String getString(String key,String default_value){
		// Calls this object's public getString(key), so a subclass override of it also shapes this
		// result; any exception, missing key included, yields the default.
		try {
			return getString(key);
		} catch (Exception ex) {
			return default_value;
		}
	}

	@Override
	public void set(String key, String value) {
		super.set(key, value);
	}

	@Override
	public Boolean getBoolean(String key) {
		return super.getBoolean(key);
	}
	
	@Override
	public Boolean getBoolean(String key, Boolean default_value){
		return super.getBoolean(key, default_value);
	}

	@Override
	public void set(String key, Boolean value) {
		super.set(key, value);
	}

	@Override
	public void set(String key, Uri value) {
		super.set(key, value);
	}

	@Override
	public Uri getUri(String key) {
		return super.getUri(key);
	}

	@Override
	public int getInt(String key) {
		return super.getInt(key);
	}

	@Override
	public int getInt(String key, int default_value) {
		return super.getInt(key, default_value);
	}

	@Override
	public void set(String key, int value) {
		super.set(key, value);
	}

	@Override
	public long getLong(String key) {
		return super.getLong(key);
	}
	
	@Override
	public long getLong(String key, long default_value){
		return  super.getLong(key,default_value);
	}

	@Override
	public void set(String key, long value) {
		super.set(key, value);
	}

	@Override
	public JSONObject getJSONObject(String key) {
		return super.getJSONObject(key);
	}

	@Override
	public void set(String key, JSONObject value) {
		super.set(key, value);
	}

}
