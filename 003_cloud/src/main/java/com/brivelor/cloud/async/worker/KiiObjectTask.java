/*
 * Base for object requests; subclasses implement executeTask as blocking work, which the async
 * task runs in the background, and pass a type code and callback.
 */
package com.brivelor.cloud.async.worker;

import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

/**
 * Package all kinds of function request that KiiObject needs  
 *
 */
public abstract class KiiObjectTask {
	public KiiObjectCallBack callback;
	public int type;
	/**
	 * Codes are matched in KiiObjectAsyncTask's switch.
	 */
	public static final int TYPE_SAVE = 0;
	public static final int TYPE_DELETE = 1;
	public static final int TYPE_REFRESH = 2;
	public static final int TYPE_QUERY = 3;
	public static final int TYPE_QUERY_DELETE = 4;

	public KiiObjectTask(int type, KiiObjectCallBack callback) {
		this.type = type;
		this.callback = callback;
	}

	public abstract KiiObjectResult executeTask();
}
