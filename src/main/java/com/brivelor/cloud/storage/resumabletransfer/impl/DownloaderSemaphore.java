package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class DownloaderSemaphore {
	/**
	 * One permit per destination path, so two downloaders writing to the same file are serialized.
	 * The entry stays while the process runs, so a permit held for a path is never replaced.
	 */
	private static HashMap<String, Semaphore> semaphores = new HashMap<String, Semaphore>();
	
	public synchronized static Semaphore getSemaphore(KiiDownloaderImpl downloader) {
		String destFile = downloader.getDestFile().getAbsolutePath();
		if (semaphores.containsKey(destFile)) {
			return semaphores.get(destFile);
		}
		Semaphore semaphore = new Semaphore(1);
		semaphores.put(destFile, semaphore);
		return semaphore;
	}	
}
