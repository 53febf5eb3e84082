/*
 * Builds storage entities tagged with the "object" type, either empty or from a JSON object.
 */
package com.brivelor.cloud.storage.dataType;

import org.json.JSONObject;

public class KiiObject extends KiiEntity {

	/**
	 * Define the entity type of storage cloud.
	 */
	public static final String DEFAULT_OBJECT_ENTITY_TYPE="object";
	
	
	public KiiObject() {
		super();
		setType(DEFAULT_OBJECT_ENTITY_TYPE);
	}
	
	public KiiObject(JSONObject object){
		super(object);
		// Runs after the parent constructor, so "object" overrides any type that constructor set.
		setType(DEFAULT_OBJECT_ENTITY_TYPE);
	}

}
