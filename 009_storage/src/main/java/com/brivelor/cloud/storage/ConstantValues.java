/*
 * Holds package-private string constants that the storage classes share.
 */
package com.brivelor.cloud.storage;

/**
 * This class hold all constant value.
 */
class ConstantValues {

	/**
	 * Base URL that the two-argument initialize uses when the caller supplies none.
	 */
	static final String DEFAULT_BASE_URL = "https://api.brivelor.com/app/api";
	static final String SDK_VERSION = "1.0";
	static final String URI_HEADER = "kiicloud://";
	static final String CURSOR = "cursor";
	static final String NEXT = "next";
	static final String BUILDNUMER = "22211";
}
