/*
 * Carries the error, exception and description strings of a failed cloud call as an exception, and
 * getMessage joins them into three labelled lines.
 */
package com.brivelor.cloud.storage.response;

/**
 * Cloud Execution Exception
 *
 */
public class CloudExecutionException extends Exception {
	private static final long serialVersionUID = 1L;
	private String mError;
	private String mException;
	private String mErrorDescription;

	/**
	 * This form leaves all three fields null, so getMessage prints each label followed by null.
	 */
	public CloudExecutionException() {
		super();
	}
	
	public CloudExecutionException(String error, String exception, String description) {
		super();
		mError = error;
		mException = exception;
		mErrorDescription = description;
	}

	public String getError() {
		return mError;
	}

	public String getErrorDetails() {
		return mErrorDescription;
	}

	public String getException() {
		return mException;
	}

	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("Error: ").append(mError).append("\n");
		sb.append("Exception: ").append(mException).append("\n");
		sb.append("Error Description: ").append(mErrorDescription);

		return sb.toString();
	}
}
