package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFutureExecutor {
	public class FutureRunningException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public class AlreadyDoneException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	DownloadFuture downloadFuture;
	ExecutorService executor = null;

	DownloadFutureExecutor() {
		downloadFuture = new DownloadFuture(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				return null;
			}
		});
	}

	synchronized public void executeFuture(DownloadFuture future)
			throws FutureRunningException {
		// A new single-thread pool per run, shut down once the run is handed over, so its thread
		// ends with the run.
		executor = Executors.newFixedThreadPool(1);
		downloadFuture = future;
		executor.execute(downloadFuture);
		executor.shutdown();
	}

	synchronized public void cancelFuture() throws AlreadyDoneException {
		try {
			// A future that has not started, or has already finished, counts as done.
			if (!downloadFuture.isRunning()) {
				throw new AlreadyDoneException();
			}
	
			if (!downloadFuture.cancel(true)) {
				// it is running, but cancel failed.
				throw new AlreadyDoneException();
			}
		} finally {
			// Always shuts the pool down, even when cancel is refused, so this executor cannot
			// start another run in the pool.
			executor.shutdownNow();
		}
	}
}
