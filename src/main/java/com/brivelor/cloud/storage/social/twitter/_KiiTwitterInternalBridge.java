package com.brivelor.cloud.storage.social.twitter;

/**
 * It is an internal implementation. 
 * <br> <br>
 * Gives other SDK packages access to package-private members of
 * {@link KiiTwitterConnect}.
 *
 */

public class _KiiTwitterInternalBridge {

	/**
	 * The constructor and getInstance are not public, so code outside this package reaches the
	 * singleton through these bridge methods.
	 */
	public static KiiTwitterConnect getTwitterConnect(){
		return KiiTwitterConnect.getInstance();
	}

	public static void clearAccessToken(){
		KiiTwitterConnect.getInstance().clearAccessToken();
	}
}
