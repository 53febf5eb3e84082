/*
 * Base for file requests: a subclass supplies the blocking work in executeTask, while the type
 * code and callback travel with it to the async task that runs it.
 */
package com.brivelor.cloud.async.worker;

import com.brivelor.cloud.storage.callback.KiiFileCallBack;

/**
 * Package all kinds of function request that KiiFile needs  
 *
 */
public abstract class KiiFileTask {
	/**
	 * These codes select the callback method in onPostExecute; an unlisted code yields no callback
	 * at all.
	 */
	public static final int TYPE_UPLOAD = 0;
	public static final int TYPE_UPDATE = 1;
	public static final int TYPE_DOWNLOAD_BODY = 2;
	public static final int TYPE_REFRESH = 3;
	public static final int TYPE_EMPTY_TRASH = 4;
	public static final int TYPE_DELETE = 5;
	public static final int TYPE_MOVE_TRASH = 6;
	public static final int TYPE_RESTORE_TRASH = 7;
	public static final int TYPE_LIST_WORKING = 8;
	public static final int TYPE_LIST_TRASH = 9;

	public abstract KiiFileResult executeTask();
	public KiiFileCallBack callback;
	public int type;
	public KiiFileTask(int type, KiiFileCallBack callback) {
		this.type = type;
		this.callback = callback;
	}

}
