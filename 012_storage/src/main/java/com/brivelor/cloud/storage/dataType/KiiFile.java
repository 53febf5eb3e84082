/*
 * Keeps a file's metadata as keys in the inherited JSON object, typed "files" by every
 * constructor. The path constructor also measures the file on disk, getParams exposes the optional
 * and path values as request parameters, and toString gives the JSON without the type key.
 */
package com.brivelor.cloud.storage.dataType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KiiFile extends KiiEntity{
	public static final String ENTITY_TYPE 	  	  = "files"; 
	
	public static final String PROPERTY_TITLE     = "title";
	public static final String PROPERTY_PATH      = "path";
	public static final String PROPERTY_MIMETYPE  = "mimetype";
	public static final String PROPERTY_THUMBNAIL = "thumbnail";
	public static final String PROPERTY_OPTIONAL  = "optional";
	public static final String PROPERTY_SIZE  	  = "size";

	public static final String PROPERTY_TRASHED   = "trashed";
	public static final String PROPERTY_HASH      = "hash";
	public static final String PROPERTY_MODIFIED  = "modified";

	public KiiFile(){
		setType(ENTITY_TYPE);
	}
	
	/**
	 * The path must be stored before findSize, which reads it back; a null path makes new File
	 * throw NullPointerException.
	 */
	public KiiFile(String path){
		setType(ENTITY_TYPE);
		setPath(path);
		findSize();
	}

	/**
	 * The type is written into the given object itself, replacing any type it carried.
	 */
	public KiiFile(JSONObject jsonObj) {
		super(jsonObj);
		setType(ENTITY_TYPE);
	}
	
	/**
	 * File.length() is 0 when the file does not exist, so a missing file records size 0 rather
	 * than failing.
	 */
	private void findSize(){
		File fp = new File(getPath());
		setFileSize(fp.length());
	}
	
	public void setFileSize(long size){
		setLongProperty(PROPERTY_SIZE, size);
	}
	
	/**
	 * The size is stored as a long but read through the string getter, which coerces it, so 1024
	 * comes back as "1024"; null if never set.
	 */
	public String getFileSize(){
		return getStringProperty(PROPERTY_SIZE);
	}
	
	public void setTrash(boolean toTrash){
		setBooleanProperty(PROPERTY_TRASHED, toTrash);
	}
	
	/**
	 * A missing trashed key counts as false.
	 */
	public boolean isTrash(){
		return Boolean.TRUE.equals(getBooleanProperty(PROPERTY_TRASHED));
	}
	
	public String getOptional(){
		return getStringProperty(PROPERTY_OPTIONAL);
	}
	
	public void setOptional(String entityReference){
		setStringProperty(PROPERTY_OPTIONAL, entityReference);
	}
	
	public void setModifiedTime(long time){
		setLongProperty(PROPERTY_MODIFIED, time);
	}
	
	/**
	 * Returns 0 when no modification time is stored.
	 */
	public long getModifedTime(){
		return getLongProperty(PROPERTY_MODIFIED);
	}
	
	public byte[] getThumbnail() {
		return getByteArrayProperty(PROPERTY_THUMBNAIL);
	}
	
	public void setThumbnail(byte[] thumb) {
		setByteArrayProperty(PROPERTY_THUMBNAIL, thumb);
	}
	
	public String getPath(){
		return getStringProperty(PROPERTY_PATH);
	}
	
	public void setMimeType(String mimeType){
		setStringProperty(PROPERTY_MIMETYPE, mimeType);
	}
	
	public String getMimeType(){
		return getStringProperty(PROPERTY_MIMETYPE);
	}
	
	public void setPath(String path){
		setStringProperty(PROPERTY_PATH, path);
	}
	
	public String getTitle() {
		return getStringProperty(PROPERTY_TITLE);
	}

	public void setTitle(String title){
		setStringProperty(PROPERTY_TITLE, title);
	}
	@Override
	public Map<String, String> getParams(){
		// Values may be null when optional or path is unset, which HashMap accepts.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(PROPERTY_OPTIONAL, getOptional());
		hm.put(PROPERTY_PATH, getPath());
		return hm;
	}

	@Override
	public String toString() {
		// The type key is left out of a copy, so the file itself keeps it.
		try {
			JSONObject json = new JSONObject(mJSON.toString());
			json.remove(PROPERTY_TYPE);
			return json.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
