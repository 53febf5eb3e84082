/*
 * Runs KiiTask jobs on a shared thread pool and delivers each job's completion callback through a
 * static Android handler. execute wraps every command in a KiiFutureTask, and the pool runs it.
 * afterExecute then posts the wrapper to the handler, whose handleMessage calls
 * executeCompletionCallback. The single instance must first be created on the main thread.
 */
package com.brivelor.cloud.analytics.impl.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivelor.cloud.analytics.WrongThreadException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KiiTaskExecutor extends ThreadPoolExecutor {
	private static final String WRONG_THREAD_MESSAGE = "AsyncTask is called from sub thread. Please call from main thread.";
	
	static class InternalHandler extends Handler {
		public static final int COMPLETED = 0;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			KiiTask task = (KiiTask)msg.obj;
			
			switch (msg.what) {
			case COMPLETED:
				task.executeCompletionCallback();
				break;

            default:
                throw new RuntimeException("Unknown message id");
			}
		}
	}
	
	private static InternalHandler handler = new InternalHandler();
	
	@Override
	public void execute(Runnable command) {
		// The command must implement KiiTask, since the wrapper casts it; this wrapper is what
		// afterExecute later receives.
		KiiFutureTask future = new KiiFutureTask(command, null);
		super.execute(future);
	}
	
	static KiiTaskExecutor INSTANCE = null;
	public synchronized static KiiTaskExecutor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new KiiTaskExecutor();
		}
		return INSTANCE;
	}
	
	// private constructor
	private KiiTaskExecutor() {
		// Five core threads and a queue of ten: with five busy and ten queued, a sixteenth task
		// starts an extra thread, and idle extras exit after thirty seconds.
		super(5, Integer.MAX_VALUE, 
				30, TimeUnit.SECONDS, 
				new ArrayBlockingQueue<Runnable>(10));
		
		checkMyLooper();
		handler.getLooper();
	}
	
	private static void checkMyLooper() {
		if (Looper.myLooper() == null) {
			throw new WrongThreadException(WRONG_THREAD_MESSAGE);
		}
		
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new WrongThreadException(WRONG_THREAD_MESSAGE);
		}
	}
	
	// Hands the finished task to the handler so its callback runs on the handler's thread.
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		KiiFutureTask future = (KiiFutureTask)r;
		Message msg = handler.obtainMessage();
		msg.what = InternalHandler.COMPLETED;
		msg.obj = future;
		msg.sendToTarget();
		
		super.afterExecute(r, t);
	}
}
