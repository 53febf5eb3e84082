package com.brivelor.cloud.storage.utils;

/**
 * Some error info used for throwing exception.
 */
public class ErrorInfo {

	// KiiBaseObject
	/**
	 * Invalid format:
	 */
	public static final String KIIBASEOBJECT_INVALID_FORMAT = "Invalid format:";
	/**
	 * Input uri is null
	 */
	public static final String KIIBASEOBJECT_URL_IS_NULL = "Input uri is null";
	/**
	 * Do not support this uri:
	 */
	public static final String KIIBASEOBJECT_URI_NO_SUPPORT = "Do not support this uri:";
	/**
	 * Value can't be null.
	 */
	public static final String KIIBASEOBJECT_VALUE_NULL = "Value can't be null.";
	/**
	 * contains illegal syntax
	 */
	public static final String KIIBASEOBJECT_ILLEGAL_SYNTAX = "contains illegal syntax";
	/**
	 * Value can not be null or empty string
	 */
	public static final String KIIBASEOBJECT_STRING_VALUE_NULL = "Value can not be null or empty string";
	/**
	 * key can not be null or key string
	 */
	public static final String KIIBASEOBJECT_KEY_NULL = "key can not be null or key string";
	/**
	 * The key can not be modified!
	 */
	public static final String KIIBASEOBJECT_KEY_NOT_MODIFY = "The key can not be modified!";
	/**
	 * Invalid key((1-64 characters, contain only letters and number)):
	 */
	public static final String KIIBASEOBJECT_KEY_FORMART = "Invalid key"
			+ "((1-64 characters, "
			+ "contain only letters and number)):";
	/**
	 * Missing entity type
	 */
	public static final String KIIBASEOBJECT_MISS_ENTITY = "Missing entity type";
	/**
	 * Missing UUID
	 */
	public static final String KIIBASEOBJECT_MISS_UUID = "Missing UUID";
	/**
	 * data can't be empty or null
	 */
	public static final String KIIRAWDATA_DATA_EMPTY = "data can't be empty or null";
	
	// Utils
	public static final String UTILS_KIICLIENT_NULL = "KiiClient is not initialized!";
  /**
   * Message for the case where no user is logged in; it is a full sentence, unlike the messages
   * ending in a colon that expect a value appended. As a compile-time constant it is copied into
   * each class that uses it, so a changed text only shows up after those classes are recompiled.
   */
  public static final String UTILS_NO_LOGIN = "No login user, please login first!";

	// KiiFile
	/**
	 * KiiFile: Value can't be null.
	 */
	public static final String KIIFILE_VALUE_NULL = "Value can't be null.";
	/**
	 * KiiFile: Path can not be null or empty string
	 */
	public static final String KIIFILE_PATH_EMPTY = "Path can not be null or empty string";
	/**
	 * KiiFile: Input uri is null
	 */
	public static final String KIIFILE_URI_NULL = "Input uri is null";
	/**
	 * KiiFile: Do not support this uri:
	 */
	public static final String KIIFILE_URI_NOT_SUPPORT = "Do not support this uri:";
	/**
	 * KiiFile: File does not exist in path
	 */
	public static final String KIIFILE_FILE_NOT_EXIST = "File does not exist in path";
	/**
	 * KiiFile is an existing file in the cloud. Use KiiFile update for updating the file.
	 */
	public static final String KIIFILE_EXIST = "KiiFile is an existing file in the cloud. Use KiiFile update for updating the file.";
	/**
	 * KiiFile: Path can not be null or non-file
	 */
	public static final String KIIFILE_PATH_NULL = "Path can not be null or non-file";
	/**
	 * KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.
	 */
	public static final String KIIFILE_NOT_EXIST = "KiiFile doesn't exist in the cloud. Use KiiFile upload for new file.";
	/**
	 * KiiFile: Update Trash File is not allowed.
	 */
	public static final String KIIFILE_UPDATE_TRASH = "Update Trash File is not allowed. Restore it from trash before it can be updated";
	/**
	 * KiiFile doesn't exist in the cloud.
	 */
	public static final String KIIFILE_NOT_EXIST_CLOUD = "KiiFile doesn't exist in the cloud.";
	/**
	 * KiiFile: Trash File is not allowed to download.
	 */
	public static final String KIIFILE_DOWNLOAD_TRASH = "Trash File is not allowed to download.";
	/**
	 * KiiFile: Target file name can not be null or empty string
	 */
	public static final String KIIFILE_TARGET_NULL = "Target file name can not be null or empty string";
	/**
	 * KiiFile: File already in trash
	 */
	public static final String KIIFILE_IN_TRASH = "File already in trash";
	/**
	 * KiiFile: It is a working file.
	 */
	public static final String KIIFILE_IN_WORK = "It is a working file.";
	/**
	 * Invalid format:
	 */
	public static final String KIIFILE_INVALID_FORMAT = "Invalid format:";

	// KiiUser
	/**
	 * KiiUser: email can't be empty
	 */
	public static final String KIIUSER_EMAIL_EMPTY = "email can't be empty";
	/**
	 * KiiUser: Invalid Email format:
	 */
	public static final String KIIUSER_EMAIL_FORMAT_INVALID = "Invalid Email format:";
	/**
	 * KiiUser: Login or/and Passwrod can't be empty
	 */
	public static final String KIIUSER_LOGIN_EMPTY = "Login or/and Passwrod can't be empty";
	/**
	 * KiiUser: Invalid password format:
	 */
	public static final String KIIUSER_PASSWORD_INVALID = "Invalid password format:";
	/**
	 * KiiUser: Invalid password format for new:
	 */
	public static final String KIIUSER_NEW_PASSWORD_INVALID = "Invalid password format for new:";
	/**
	 * KiiUser: Invalid password format for old:
	 */
	public static final String KIIUSER_OLD_PASSWORD_INVALID = "Invalid password format for old:";
	/**
	 * KiiUser: can not modify the user password except current login user
	 */
	public static final String KIIUSER_NOT_MODIFY_PWD = "can not modify the user password except current login user";
	/**
	 * KiiUser: Username or/and Passwrod can't be emtpy
	 */
	public static final String KIIUSER_REGISTER_EMPTY = "Username or/and Passwrod can't be emtpy";
	/**
	 * KiiUser: Invalid username format:
	 */
	public static final String KIIUSER_USERNAME_INVALID = "Invalid username format:";
	/**
	 * KiiUser: The current user data has problem
	 */
	public static final String KIIUSER_DATA_PROBLEM = "The current user data has problem";
	/**
	 * KiiUser: no found the user's UUID
	 */
	public static final String KIIUSER_NO_UUID = "no found the user's UUID";
	/**
	 * can not modify the user info except login user
	 */
	public static final String KIIUSER_NOT_MODIFY = "can not modify the user info except login user";
}
