package com.brivelor.cloud.storage;

import android.content.Context;

import com.brivelor.cloud.storage.manager.AuthManager;
import com.brivelor.cloud.storage.manager.FileManager;
import com.brivelor.cloud.storage.manager.FlexManager;

/**
 * 
 * Easy Client
 * 
 */
public class EasyClient extends DefaultClient {

	static EasyClient mClient = null;// The EasyClient

	private static FlexManager mObjectManager = null;// The KiiObjectManager

	private EasyClient(Context mContext, String mAppId, String mAppKey, String typeName) {
		super(mContext, mAppId, mAppKey);
		// The shared instance is published before the object manager is made, and a later client
		// replaces it.
		mClient = this;
		// With a null type name no object manager is made, and a manager from an earlier client is
		// kept.
		if (typeName != null) {
			mObjectManager = new FlexManager(this, typeName);
		}
	}

	/**
	 * Get EasyClient Instance
	 * 
	 * @return EasyClient, it could be null if it is not already started
	 */
	public static EasyClient getInstance() {
		return mClient;
	}

	/**
	 * Start Easy Client
	 * 
	 * @param mContext
	 *            Context
	 * @param mAppId
	 *            Application Id
	 * @param mAppKey
	 *            Application Key
	 */
	public static void start(Context mContext, String mAppId, String mAppKey) {
		// Always uses the type name "flex", and unlike the four-argument start it does not check
		// for an existing client, so each call replaces the shared instance.
		new EasyClient(mContext, mAppId, mAppKey, "flex");
	}

	/**
	 * Start Easy Client
	 * 
	 * @param mContext
	 *            Context
	 * @param mAppId
	 *            Application Id
	 * @param mAppKey
	 *            Application Key
	 * @param typeName
	 *            TypeName
	 */
	public static void start(Context mContext, String mAppId, String mAppKey, String typeName) {
		// A second call with a type name is ignored, so the first credentials and type name stay
		// in force.
		if (mClient != null) {
			return;
		}
		new EasyClient(mContext, mAppId, mAppKey, typeName);
	}

	/**
	 * Get KiiFileManager
	 * 
	 * @return KiiFileManager
	 */
	public static FileManager getFileManager() {
		// Returns null until start has been called.
		if (mClient != null) {
			return mClient.getKiiFileManager();
		} else {
			return null;
		}
	}

	/**
	 * Get KiiUserManager
	 * 
	 * @return KiiUserManager
	 */
	public static AuthManager getUserManager() {

		if (mClient != null) {
			return mClient.getKiiUserManager();
		} else {
			return null;
		}
	}

	/**
	 * Get KiiObjectManager with defined KiiObjectSchema
	 * 
	 * @return KiiObjectManager
	 */
	public static FlexManager getObjectManager() {

		// Null when the first start passed a null type name and no earlier client made one.
		if (mObjectManager != null) {
			return mObjectManager;
		}
		return null;
	}

	/**
	 * Get KiiObjectManager with defined KiiObjectSchema, same as
	 * {@link EasyClient#getObjectManager()}
	 * 
	 * @return KiiObjectManager
	 */
	public FlexManager getKiiObjectManager() {

		if (mObjectManager != null) {
			return mObjectManager;
		}
		return null;
	}
}
