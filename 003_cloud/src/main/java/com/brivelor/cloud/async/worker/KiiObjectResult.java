package com.brivelor.cloud.async.worker;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.query.KiiQueryResult;

/**
 * Save the run result of KiiObjectTask.executeTask function, then post result in KiiObjectAsyncTask.onPostExecute 
 * 
 */
public class KiiObjectResult {
	public boolean success;
	public Exception exception;
	public KiiObject object;
	/**
	 * Read only for TYPE_QUERY. Save and refresh read object instead.
	 */
	public KiiQueryResult<KiiObject> objects;
}
