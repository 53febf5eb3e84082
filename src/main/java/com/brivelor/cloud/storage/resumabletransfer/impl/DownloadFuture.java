/*
 * A FutureTask that tracks whether its run has started and not yet finished, setting the flag in
 * run and clearing it in done, for DownloadFutureExecutor.cancelFuture.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadFuture extends FutureTask<Void> {

	private AtomicBoolean running = new AtomicBoolean(false);

	public DownloadFuture(Callable<Void> callable) {
		super(callable);
	}

	@Override
	protected void done() {
		super.done();
		running.set(false);
	}

	@Override
	public void run() {
		running.set(true);
		super.run();
	}

	public boolean isRunning() {
		return running.get();
	}

}
