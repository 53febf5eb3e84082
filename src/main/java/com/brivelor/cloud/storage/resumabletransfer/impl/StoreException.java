package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.database.SQLException;

/**
 * Thrown when the stored state of a transfer can not be read or written.
 */
public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoreException( String message ) {
		super( message );
	}

	/**
	 * Android's SQLException is unchecked. Wrapping it as the cause turns database failures into
	 * this checked exception.
	 */
	public StoreException(SQLException e) {
		super(e);
	}
}
