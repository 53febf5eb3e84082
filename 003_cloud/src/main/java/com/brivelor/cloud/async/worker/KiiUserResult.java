package com.brivelor.cloud.async.worker;

import com.brivelor.cloud.storage.KiiUser;

/**
 * Save the run result of KiiUserTask.executeTask function, then post result in KiiUserAsyncTask.onPostExecute  
 *
 */
public class KiiUserResult {
	public boolean success;
	public Exception exception;
	/**
	 * Read only for login, register and update. Other types ignore it.
	 */
	public KiiUser user;
}
