/*
 * Holds package-wide string constants, including the URI scheme and prefix that message classes
 * use to build resource URIs, and paging keys.
 */
package com.brivelor.cloud.storage;

class ApiConstants {

	static final String scheme = "kiicloud";
	static final String uriPrefix = scheme + "://";
	
	static final String sdkVersion = "2.1.22";
	static final String cursorKey = "cursor";
    static final String nextKey = "next";
    
    static final String svnRevision = "${env.SVN_REVISION}";
}
