/*
 * Wraps a user record in the inherited JSON object, typed "user", with string getters and setters
 * for names and contact details and a Base64-stored picture. Username and email setters validate
 * their input first and throw IllegalArgumentException on a bad value; the other fields are stored
 * unchecked.
 */
package com.brivelor.cloud.storage.dataType;

import com.brivelor.cloud.storage.utils.Utils;

import org.json.JSONObject;

public class KiiUser extends KiiEntity {
	public static final String ENTITY_TYPE = "user";

	/**
	 * super() creates an empty JSON object that is immediately replaced by the given one, whose
	 * type is then overwritten with "user".
	 */
	public KiiUser(JSONObject jsonObj) {
		super();
		mJSON = jsonObj;
		setType(ENTITY_TYPE);
	}

	public KiiUser() {
		super();
		setType(ENTITY_TYPE);
	}
	public static final String PROPERTY_USERNAME = "username";
	public static final String PROPERTY_EMAIL = "email";
	public static final String PROPERTY_NAME = "name";
	public static final String PROPERTY_FIRSTNAME = "firstname";
	public static final String PROPERTY_MIDDLENAME = "middlename";
	public static final String PROPERTY_LASTNAME = "lastname";
	public static final String PROPERTY_ACTIVATED = "activated";
	public static final String PROPERTY_PICTURE = "picture";
	public static final String PROPERTY_DISABLED = "disabled";
	
	public String getUsername() {
		return getStringProperty(PROPERTY_USERNAME);
	}

	/**
	 * A rejected username throws before any write, so the stored value stays as it was.
	 */
	public void setUsername(String username) {
		if (Utils.validateUsername(username)) {
			setStringProperty(PROPERTY_USERNAME, username);
		} else {
			throw new IllegalArgumentException("Invalid username format:" + username);
		}
	}

	public String getName() {
		return getStringProperty(PROPERTY_NAME);
	}

	public void setName(String name) {
		setStringProperty(PROPERTY_NAME, name);
	}

	public String getEmail() {
		return getStringProperty(PROPERTY_EMAIL);
	}

	/**
	 * Same rule as the username: nothing is stored when validation fails.
	 */
	public void setEmail(String email) {
		if (Utils.validateEmail(email)) {
			setStringProperty(PROPERTY_EMAIL, email);
		} else {
			throw new IllegalArgumentException("Invalid Email format:" + email);
		}
	}
	
	public String getFirstname() {
		return getStringProperty(PROPERTY_FIRSTNAME);
	}

	public void setFirstname(String firstname) {
		setStringProperty(PROPERTY_FIRSTNAME, firstname);
	}

	public String getMiddlename() {
		return getStringProperty(PROPERTY_MIDDLENAME);
	}

	public void setMiddlename(String middlename) {
		setStringProperty(PROPERTY_MIDDLENAME, middlename);
	}

	public String getLastname() {
		return getStringProperty(PROPERTY_LASTNAME);
	}

	public void setLastname(String lastname) {
		setStringProperty(PROPERTY_LASTNAME, lastname);
	}
	
	/**
	 * Decoded from Base64; null if absent or not valid Base64.
	 */
	public byte[] getPicture() {
		return getByteArrayProperty(PROPERTY_PICTURE);
	}

	public void setPicture(byte[] image) {
		setByteArrayProperty(PROPERTY_PICTURE, image);
	}

}
