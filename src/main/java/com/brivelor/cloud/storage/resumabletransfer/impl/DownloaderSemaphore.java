package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

public class DownloaderSemaphore {
	/**
	 * One permit per destination file, so two downloaders writing to the same file are serialized.
	 * Weak keys let entries vanish once no File refers to them.
	 */
	private static WeakHashMap<File, Semaphore> semaphores = new WeakHashMap<File, Semaphore>();
	
	public synchronized static Semaphore getSemaphore(KiiDownloaderImpl downloader) {
		File destFile = downloader.getDestFile();
		if (semaphores.containsKey(destFile)) {
			return semaphores.get(destFile);
		}
		Semaphore semaphore = new Semaphore(1);
		semaphores.put(destFile, semaphore);
		return semaphore;
	}	
}
