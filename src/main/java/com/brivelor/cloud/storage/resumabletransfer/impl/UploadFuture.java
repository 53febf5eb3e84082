package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The running part of an upload, which suspend and terminate cancel.
 */
public class UploadFuture extends FutureTask<Void> {

	/**
	 * The callable is kept as given; cancel and get come from FutureTask.
	 */
	public UploadFuture(Callable<Void> callable) {
		super(callable);
	}
}
