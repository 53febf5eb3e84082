package com.brivelor.cloud.storage;

/**
 * Save all kinds of static constant values
 * 
 */
class ConstantValues {

	/**
	 * The two-argument KiiClient.initialize uses this when no server URL is given.
	 */
	static final String DEFAULT_BASE_URL = "https://dev-server.example:12110";

	static final String SDK_VERSION = "1.0";
	
	static final String URI_HEADER = "kiicloud://";
	
	static final String CURSOR = "cursor";
	static final String NEXT = "next";
}
