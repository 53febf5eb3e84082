/*
 * Receives the outcomes of asynchronous file tasks. Every method has an empty body, so a subclass
 * overrides only the events it handles and the rest are ignored. Each method takes an int token
 * first, so one callback instance can tell events of different tasks apart.
 */
package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiFile;

import java.util.List;

public abstract class KiiFileCallBack {

	public void onTaskStart(int token) {

	}

	public void onTaskCancel(int token) {

	}

	/**
	 * Completion events carry a success flag alongside the exception. Those for operations that
	 * yield a file also pass a KiiFile; download, delete and empty-trash pass none.
	 */
	public void onUploadCompleted(int token, boolean success,
			KiiFile resultObject, Exception exception) {

	}

	public void onUpdateCompleted(int token,boolean success, KiiFile resultObject,Exception exception){

	}

	public void onDownloadBodyCompleted(int token, boolean success,
			Exception exception) {

	}

	public void onRefreshCompleted(int token, boolean success,
			KiiFile resultObject, Exception exception) {

	}

	public void onEmptyTrashCompleted(int token, boolean success,
			Exception exception) {

	}

	public void onDeleteCompleted(int token, boolean success,
			Exception exception) {

	}

	public void onMoveTrashCompleted(int token, boolean success,
			KiiFile resultObject, Exception exception) {

	}

	public void onRestoreTrashCompleted(int token, boolean success,
			KiiFile resultObject, Exception exception) {

	}

	/**
	 * Listing events deliver a List of KiiFile, for working or trash files, instead of a single
	 * file.
	 */
	public void onListWorkingCompleted(int token, boolean success,
			List<KiiFile> resultObject, Exception exception) {

	}

	public void onListTrashCompleted(int token, boolean success,
			List<KiiFile> resultObject, Exception exception) {

	}

}
