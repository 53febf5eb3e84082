package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs one download task at a time and allows it to be cancelled.
 */
public class DownloadFutureExecutor {

	ExecutorService executor = null;
	DownloadFuture future;

	DownloadFutureExecutor() {
		// A placeholder future, so cancelFuture before any execute does not hit a null future.
		this.future = new DownloadFuture(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				return null;
			}
		});
	}

	public synchronized void executeFuture(DownloadFuture future) {
		// A new single-thread pool for each task, shut down once the task is handed over, so its
		// thread ends with the task.
		executor = Executors.newFixedThreadPool(1);
		this.future = future;
		executor.execute(this.future);
		executor.shutdown();
	}

	public synchronized void cancelFuture() throws AlreadyDoneException {
		try {
			// cancel returns false when the task has already finished; callers treat that as
			// having no running entry.
			if (!future.cancel(true)) {
				throw new AlreadyDoneException();
			}
		} finally {
			try {
				// Waits up to 2000 ms for the worker, if a task was ever executed.
				if (executor != null) {
					executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				// NOP
			}
		}
	}

	public class AlreadyDoneException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
