/*
 * Holds message texts as public static final String constants, grouped under comments that name
 * the area each group serves; the class holds no logic.
 */
package com.brivelor.cloud.storage.utils;

/**
 * Each constant is set from literals only, so Java treats it as a compile-time constant and copies
 * its text into any class that reads it; those classes must be recompiled after a change.
 */
public class ErrorInfo {
    // KiiBaseObject
    public static final String KIIBASEOBJECT_INVALID_FORMAT = "Invalid format:";
    /**
     * The same text is kept in KIIFILE_URI_NULL, KIIUSER_URL_IS_NULL and KIIGROUP_URL_IS_NULL;
     * editing one leaves the others unchanged.
     */
    public static final String KIIBASEOBJECT_URL_IS_NULL = "Input uri is null";
    /**
     * Like most texts here that end in a colon, it has no trailing space after the colon.
     */
    public static final String KIIBASEOBJECT_URI_NO_SUPPORT = "Do not support this uri:";
    public static final String KIIBASEOBJECT_VALUE_NULL = "Value canot be null.";
    public static final String KIIBASEOBJECT_ILLEGAL_SYNTAX = "Contains illegal syntax";
    public static final String KIIBASEOBJECT_STRING_VALUE_NULL = "Value can not be null or empty string";
    public static final String KIIBASEOBJECT_KEY_NULL = "key can not be null or key string";
    public static final String KIIBASEOBJECT_KEY_NOT_MODIFY = "The key can not be modified!";
    /**
     * The 1-64 characters, letters-and-numbers rule is only wording; nothing here checks a key
     * against it.
     */
    public static final String KIIBASEOBJECT_KEY_FORMART = "Invalid key((1-64 characters, contain only letters and number)):";
    public static final String KIIBASEOBJECT_MISS_ENTITY = "Missing entity type";
    public static final String KIIBASEOBJECT_NO_ID = "Missing unique identifier";

    // KiiBucket
    public static final String KIIBUCKET_NAME_NULL = "bucketName canot be null.";
    /**
     * Unlike the other colon texts, this one ends with " : ", trailing space included.
     */
    public static final String KIIBUCKET_NAME_INVALID = "Invalid bucketName : ";

    public static final String KIIBUCKET_UNKNOWN_SCOPE = "Unknown scope";
    public static final String KIIBUCKET_NO_LOGIN = "No login user";
    public static final String KIIBUCKET_NO_GROUP_ID = "Group ID is null";

    // KiiRawData
    public static final String KIIRAWDATA_DATA_EMPTY = "Data cannot be empty or null";

    // Utils.checkInitialize
    public static final String UTILS_KIICLIENT_NULL = "KiiClient is not initialized!";
    /**
     * Covers the same case as KIIBUCKET_NO_LOGIN with added advice; the two texts are separate
     * constants.
     */
    public static final String UTILS_NO_LOGIN = "No login user, please login first!";

    // KiiFile
    public final static String KIIFILE_VALUE_NULL = "Value cannot be null.";
    public final static String KIIFILE_PATH_EMPTY = "Path can not be null or empty string";
    public final static String KIIFILE_URI_NULL = "Input uri is null";
    public final static String KIIFILE_URI_NOT_SUPPORT = "Do not support this uri:";
    public final static String KIIFILE_FILE_NOT_EXIST = "File does not exist in path";
    /**
     * Two literals joined with + still form one compile-time constant; the space that ends the
     * first literal separates the two sentences.
     */
    public final static String KIIFILE_EXIST = "KiiFile is an existing file in the cloud. "
            + "Use KiiFile update for updating the file.";
    public final static String KIIFILE_PATH_NULL = "Path can not be null or non-file";

    public final static String KIIFILE_NOT_EXIST = "KiiFile doesn't exist in the cloud. "
            + "Use KiiFile upload for new file.";
    public final static String KIIFILE_UPDATE_TRASH = "Update Trash File is not allowed. "
            + "Restore it from trash before it can be updated";

    /**
     * Matches the first sentence of KIIFILE_NOT_EXIST, without its advice.
     */
    public final static String KIIFILE_NOT_EXIST_CLOUD = "KiiFile doesn't exist in the cloud.";
    public final static String KIIFILE_DOWNLOAD_TRASH = "Trash File is not allowed to download.";

    public final static String KIIFILE_TARGET_NULL = "Target file name can not be null or empty string";
    public final static String KIIFILE_IN_TRASH = "File already in trash";
    public final static String KIIFILE_IN_WORK = "It is a working file.";
    /**
     * Same text as KIIBASEOBJECT_INVALID_FORMAT.
     */
    public final static String KIIFILE_INVALID_FORMAT = "Invalid format:";

    // KiiUser
    public final static String KIIUSER_EMAIL_EMPTY = "Email cannot be empty";
    public final static String KIIUSER_PHONE_EMPTY = "Phone cannot be empty";
    public final static String KIIUSER_PHONE_FORMAT_INVALID = "Invalid Phone format:";
    public final static String KIIUSER_EMAIL_FORMAT_INVALID = "Invalid Email format:";
    /**
     * The "or/and" wording lets one text cover a missing login, a missing password or both.
     */
    public final static String KIIUSER_LOGIN_EMPTY = "Login or/and Password cannot be empty";
    public final static String KIIUSER_PASSWORD_INVALID = "Invalid password format:";
    public final static String KIIUSER_NEW_PASSWORD_INVALID = "Invalid password format for new:";
    public final static String KIIUSER_PASSWORD_NULL = "Password cannot be null.";
    public final static String KIIUSER_OLD_PASSWORD_INVALID = "Invalid password format for old:";
    public final static String KIIUSER_NOT_MODIFY_PWD = "Cannot update password except owner";
    public final static String KIIUSER_REGISTER_EMPTY = "Username or email or phone cannot be empty";
    public final static String KIIUSER_USERNAME_INVALID = "Invalid username format:";
    public final static String KIIUSER_DISPLAYNAME_INVALID = "Invalid displayName format:";
    public final static String KIIUSER_COUNTRY_INVALID = "Invalid country format:";
    public final static String KIIUSER_DATA_PROBLEM = "The current user data has problem";
    /**
     * Differs from KIIGROUP_NO_ID only in its first word.
     */
    public final static String KIIUSER_NO_ID = "Object doesn't exist in the cloud, missing unique identifier.";
    public final static String KIIUSER_NOT_MODIFY = "Cannot update except owner.";
    public final static String KIIUSER_VERIFICATION_CODE_EMPTY = "Verification code cannot be empty";
    public final static String KIIUSER_URL_IS_NULL = "Input uri is null";
    /**
     * Same text as KIIBASEOBJECT_URI_NO_SUPPORT, KIIFILE_URI_NOT_SUPPORT and
     * KIIGROUP_URI_NO_SUPPORT.
     */
    public final static String KIIUSER_URI_NO_SUPPORT = "Do not support this uri:";

    // KiiGroup
    public final static String KIIGROUP_NOT_SAVED = "Group is not saved.";
    public final static String KIIGROUP_NAME_NULL = "Group name is null";
    public final static String KIIGROUP_URL_IS_NULL = "Input uri is null";
    public final static String KIIGROUP_URI_NO_SUPPORT = "Do not support this uri:";
    public final static String KIIGROUP_NO_ID = "Group doesn't exist in the cloud, missing unique identifier.";

    // KiiSocialConnect
    public final static String KIISOCIAL_NETWORK_NULL = "SocialNetwork is null";
    /**
     * Kept separate from KIISOCIAL_NETWORK_NULL, so a null network and an invalid one give
     * different texts.
     */
    public final static String KIISOCIAL_NETWORK_INVALID = "Invalid SocialNetwork";
    public final static String KIISOCIAL_CONSUMERKEY_NULL = "SocialNetwork consumerkey is null or empty";
    public final static String KIISOCIAL_NO_ACTIVITY = "SocialNetworkConnection called activity is nothing or finished.";
    public final static String KIISOCIAL_FACEBOOK_NOT_INITIALIZE = "KiiFacebookConnect not initialized.";
}
