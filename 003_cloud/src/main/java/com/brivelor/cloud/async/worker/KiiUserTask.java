/*
 * Base for user requests: executeTask does the blocking work and returns a result, while the type
 * code picks the callback method once that result reaches the main thread.
 */
package com.brivelor.cloud.async.worker;

import com.brivelor.cloud.storage.callback.KiiUserCallBack;

/**
 * Package all kinds of function request that KiiUser needs  
 *  
 */
public abstract class KiiUserTask {

	public KiiUserCallBack callback;
	public int type;

	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_REGISTER = 1;
	public static final int TYPE_CHANGEPWD = 2;
	public static final int TYPE_UPDATE = 3;
	public static final int TYPE_DELETE = 4;
	public static final int TYPE_REFRESH = 5;

	public KiiUserTask(int type, KiiUserCallBack callback) {
		this.type = type;
		this.callback = callback;
	}

	public abstract KiiUserResult executeTask();
}
