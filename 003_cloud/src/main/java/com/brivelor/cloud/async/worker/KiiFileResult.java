package com.brivelor.cloud.async.worker;

import com.brivelor.cloud.storage.KiiFile;

import java.util.List;

/**
 * Save the run result of KiiFileTask.executeTask function, then post result in KiiFileAsyncTask.onPostExecute  
 *
 */
public class KiiFileResult {
	public boolean success;
	public Exception exception;
	public KiiFile file;
	/**
	 * Read only for the two list types. Other types read file.
	 */
	public List<KiiFile> files;
}
