/*
 * Holds values under the same network-and-type keys as the file store, but only in memory, in one
 * eagerly created shared instance, so they last only as long as the process.
 */
package com.brivelor.cloud.storage.social;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory token store keyed by social network and data type.
 */
public class TokenStore2 {
	private static TokenStore2 INSTANCE = new TokenStore2();

	public static TokenStore2 getInstance() {
		return INSTANCE;
	}

	private TokenStore2() {
		this.map = new ConcurrentHashMap<String, String>();
	}

	public enum DataType {
		ACCESS_TOKEN, ACCESS_EXPIRES
	};

	private ConcurrentHashMap<String, String> map = null;

	public void set(KiiSocialConnect.SocialNetwork socialNetwork, DataType dataType, String value) {
		String tokenKeyStr = socialNetwork.toString() + "_"
				+ dataType.toString();
		// ConcurrentHashMap refuses null, so a null value throws NullPointerException; put
		// replaces any earlier value for the key.
		map.put(tokenKeyStr, value);
	}

	public String get(KiiSocialConnect.SocialNetwork socialNetwork, DataType dataType) {
		String tokenKeyStr = socialNetwork.toString() + "_"
				+ dataType.toString();
		return map.get(tokenKeyStr);
	}

	public void remove(KiiSocialConnect.SocialNetwork socialNetwork, DataType dataType) {
		String tokenKeyStr = socialNetwork.toString() + "_"
				+ dataType.toString();
		map.remove(tokenKeyStr);
	}

	public void clearAll() {
		map.clear();
	}
}
