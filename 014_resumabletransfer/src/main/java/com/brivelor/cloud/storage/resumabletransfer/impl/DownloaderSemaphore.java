package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class DownloaderSemaphore {
	
	/**
	 * Keyed by the destination path; an entry stays while the process runs, so a permit held for a
	 * path is never replaced.
	 */
	private static HashMap<String, Semaphore> map = new HashMap<String, Semaphore>();
	
	/**
	 * Gives one permit per destination file, shared by every downloader that writes the same file.
	 */
	public static synchronized Semaphore getSemaphore(KiiDownloaderImpl downloader) {
		String key = downloader.getDestFile().getAbsolutePath();
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			Semaphore sem = new Semaphore(1); 
			map.put(key, sem);
			return sem;
		}
	}
}
