/*
 * Stores a title and a content string under fixed keys of the inherited JSON object, typed "flex".
 */
package com.brivelor.cloud.storage.dataType;

import org.json.JSONObject;

/**
 * 
 * KiiFlex is a simple title/content unit designed to save structured datas
 */
public class KiiFlex extends KiiEntity {
	public static final String DEFAULT_FLEX_ENTITY_TYPE = "flex";

	public KiiFlex() {
		super();
		setType(DEFAULT_FLEX_ENTITY_TYPE);
	}
	
	/**
	 * The given object is used as is and its type is overwritten with "flex", even if it held
	 * another.
	 */
	public KiiFlex(JSONObject jsonObj) {
		super(jsonObj);
		setType(DEFAULT_FLEX_ENTITY_TYPE);
	}

	public static final String PROPERTY_TITLE = "title";
	public static final String PROPERTY_CONTENT = "content";

	public String getTitle() {
		return getStringProperty(PROPERTY_TITLE);
	}

	/**
	 * A null title removes the key.
	 */
	public void setTitle(String title) {
		setStringProperty(PROPERTY_TITLE, title);
	}
	public String getContent() {
		return getStringProperty(PROPERTY_CONTENT);
	}

	public void setContent(String content) {
		setStringProperty(PROPERTY_CONTENT, content);
	}
}
