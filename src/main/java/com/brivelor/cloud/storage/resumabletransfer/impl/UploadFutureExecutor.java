package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs an upload future on its own single-thread executor and allows cancelling it.
 */
public class UploadFutureExecutor {
    ExecutorService executor = null;

    @SuppressWarnings("unchecked")
    UploadFuture future = new UploadFuture(new Callable() {
        @Override
        public Object call() throws Exception {
            return null;
        }
    });

    /**
     * Package-private, so only this package creates executors.
     */
    UploadFutureExecutor() {
    }

    /**
     * Each run gets a fresh single-thread pool; the placeholder future keeps cancelFuture from
     * failing on null before any run.
     */
    public synchronized void executeFuture(UploadFuture future) {
        this.executor = Executors.newFixedThreadPool(1);
        this.future = future;
        executor.execute(this.future);
        // The pool takes no more tasks, so its thread ends with this one.
        executor.shutdown();
    }

    public synchronized void cancelFuture() throws AlreadyDoneException {

        try {
            // cancel returns false when the future has already finished, which callers learn
            // through AlreadyDoneException.
            if (!future.cancel(true)) {
                throw new AlreadyDoneException();
            }
        } finally {
            try {
                // Waits at most two seconds for the worker to stop, whether or not cancellation
                // succeeded, if a future was ever executed.
                if (executor != null) {
                    executor.awaitTermination(2000, TimeUnit.MILLISECONDS);// don't care timeout.
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public class AlreadyDoneException extends Exception {
        private static final long serialVersionUID = 1L;
    }

}
