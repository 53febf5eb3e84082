package com.brivelor.cloud.storage.social;

import java.util.concurrent.ConcurrentHashMap;

/** 
 * This Class if for saving the access tokens of each account <br/>
 */
public class TokenStore2 {

	public enum DataType{
		ACCESS_TOKEN,
		ACCESS_EXPIRES
	}
	
	/**
	 * Lives only in process memory and is lost when the process ends. The keys use the same
	 * network_type form as TokenStore.
	 */
	private ConcurrentHashMap<String, String>  entries = null; 
	private static TokenStore2 instance;
	


	static {
		instance = new TokenStore2();
	}
	
	private TokenStore2(){
		entries = new ConcurrentHashMap<String, String>();
	}

	public static TokenStore2 getInstance(){
		return instance;		
	}
	
	/** Save and associate the given {@code token} to the key with {@code socialNetwork}_{@code datatype}. <br/>
	 * @param socialNetwork The type of social network. see {@link KiiSocialConnect.SocialNetwork}
	 * @param type The type of saving Data. See {@link DataType}
	 * @param token Access token
	 * */
	public void set(KiiSocialConnect.SocialNetwork socialNetwork, DataType type, String token){
		
		String key = socialNetwork.toString() + "_" + type.toString();
		// ConcurrentHashMap rejects null, so a null token throws NullPointerException rather than
		// clearing the entry; use remove for that.
		entries.put(key, token);
	}

	/** 
	 * get the access token of the given {@code socialNetwork} <br/>
	 * @param socialNetwork The type of social network. see {@link KiiSocialConnect.SocialNetwork}
	 * @param type The type of saving Data. See {@link DataType}
	 * @return The access token of the given {@code socialNetwork}. If The access token is not saved , returns null.
	 */
	public String get(KiiSocialConnect.SocialNetwork socialNetwork, DataType type){
		String key = socialNetwork.toString() + "_" + type.toString();
		// Returns null when the entry was never set or was removed.
		return entries.get(key);
	}
	
	/** 
	 * It will delete the token of the given socialNetwork <br/>
	 * @param socialNetwork The type of social network. see {@link KiiSocialConnect.SocialNetwork}
	 * @param type The type of saving Data. See {@link DataType}
	 * */
	public void remove(KiiSocialConnect.SocialNetwork socialNetwork, DataType type) {
		String key = socialNetwork.toString() + "_" + type.toString();	
		entries.remove(key);
		
	}
	
	/**
	 * Drops every network's entries, not just one network's.
	 */
	public void clearAll() {
		entries.clear();		
	}
}
