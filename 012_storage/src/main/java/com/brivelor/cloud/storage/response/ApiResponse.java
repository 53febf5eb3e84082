package com.brivelor.cloud.storage.response;

/**
 * Kii API Response Object
 *
 */
public class ApiResponse {
	/**
	 * HTTP status code and raw response text, both copied into Result.
	 */
	public int status;
	public String body;
}
