/*
 * Wraps a file operation's response and exposes its file. The file is either set through
 * setKiiFile or taken lazily from the first entity in the response JSON.
 */
package com.brivelor.cloud.storage.response;

import com.brivelor.cloud.storage.dataType.KiiFile;

/**
 * File Response Object
 *
 */
public class FileResult extends Result {
	public static final int ACTION_TYPE_TRASH_COMPLETED = 101;
	public static final int ACTION_TYPE_CREATE_FILE_COMPLETED = 102;
	public static final int ACTION_TYPE_UPDATE_FILE_COMPLETED = 103;
	public static final int ACTION_TYPE_GET_FILE_INFO_COMPLETED = 104;
	public static final int ACTION_TYPE_GET_FILE_BODY_COMPLETED = 105;
	public static final int ACTION_TYPE_DELETE_FILE_COMPLETED = 106;
	public static final int ACTION_TYPE_RESTORE_FILE_COMPLETED = 107;
	private KiiFile mFile;

	public FileResult(ApiResponse response) {
		super(response);
	}
	
	/**
	 * Only status and raw body carry over: the body is parsed again, and a list set on the entity
	 * result is lost.
	 */
	public FileResult(EntityResult result){
		super(result.mStatus, result.mBody);
	}
	
	/**
	 * @hide
	 * @param file
	 */
	public void setKiiFile(KiiFile file) {
		mFile = file;
	}

	/**
	 * 
	 * @return kii file
	 */
	public KiiFile getKiiFile() {
		// Parses only when no file is cached and the status is 200.
		if (mFile == null && isAvailable() && getResult(KiiFile.class) != null){
			mFile = getResult(KiiFile.class);
		}
		return mFile;
	}
}
