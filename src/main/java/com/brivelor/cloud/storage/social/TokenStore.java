/*
 * Process-wide in-memory cache of social-network tokens. Each key joins two enum names, e.g.
 * FACEBOOK and ACCESS_TOKEN give "FACEBOOK_ACCESS_TOKEN", so networks never collide.
 * ConcurrentHashMap makes single calls thread-safe, and nothing outlives the process.
 */
package com.brivelor.cloud.storage.social;

import java.util.concurrent.ConcurrentHashMap;

/**
 * TokenCache class. This class is a simple Cache class to hold access token of Social SDK.
 */
public class TokenStore {

	public enum DataType { ACCESS_TOKEN, ACCESS_EXPIRES }

	private static TokenStore INSTANCE = new TokenStore();
	private ConcurrentHashMap<String, String> map = null;


	private TokenStore(){
		map = new ConcurrentHashMap<String, String>();
	}

	public static TokenStore getInstance() {
		return INSTANCE;
	}


	/**
	 * ConcurrentHashMap rejects null values, so a null value throws NullPointerException.
	 */
	public void set(KiiSocialConnect.SocialNetwork network, DataType type, String value) {

		String key = network.toString() + "_" + type.toString();
		map.put(key, value);
	}

	public String get(KiiSocialConnect.SocialNetwork network, DataType type) {

		String key = network.toString() + "_" + type.toString();
		return map.get(key);
	}

	public void remove(KiiSocialConnect.SocialNetwork network, DataType type) {

		String key = network.toString() + "_" + type.toString();
		map.remove(key);
	}

	public void clearAll() {
		map.clear();
	}

}
