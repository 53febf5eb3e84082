package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

public class DownloaderSemaphore {
	
	/**
	 * Weak keys let an entry drop once no downloader holds that File.
	 */
	private static WeakHashMap<File, Semaphore> map = new WeakHashMap<File, Semaphore>();
	
	/**
	 * Gives one permit per destination file, shared by every downloader that writes the same file.
	 */
	public static synchronized Semaphore getSemaphore(KiiDownloaderImpl downloader) {
		File key = downloader.getDestFile();
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			Semaphore sem = new Semaphore(1); 
			map.put(key, sem);
			return sem;
		}
	}
}
