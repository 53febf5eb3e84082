package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Signals that the destination file was changed between chunks; it is not recoverable.
 */
public class FileModifiedException extends Exception {
	/**
	 * serialVersionUID holds a serial version UID value for this class.
	 */
	private static final long serialVersionUID = 1L;

	public FileModifiedException(String message) {
		super(message);
	}
}
