package com.brivelor.cloud.async.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This singleton class is executor for async tasks.
 * On completion, result will be sent to CallBack function,
 * after foreground thread handles the message sent by this class.
 *
 */
public class KiiTaskExecutor extends ThreadPoolExecutor {
	private static CallbackHandler callbackHandler;
	static {
		callbackHandler = new CallbackHandler(Looper.getMainLooper());
	}

	private static class InstanceHolder {
		private static KiiTaskExecutor instance;
		// Initializing lazily
		private static synchronized KiiTaskExecutor getInstance() {
			if(instance == null){
				instance = new KiiTaskExecutor();
			}
			return instance;
		}
	}

	/**
	 * Constructor
	 */
	private KiiTaskExecutor() {
		// Five core threads and a 10-slot queue. Once the queue is full, extra threads are created
		// without a practical limit, and idle extras end after 30 seconds.
		super(5, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
	}


	/**
	 * Wraps the task in a KiiFutureTask, registers it in TaskMap and submits it.
	 * @param runnable KiiTask
	 */
	@Override
	public void execute(Runnable runnable) {
		// Every task is wrapped so that the hooks below can cast r to KiiFutureTask. A runnable
		// that does not implement KiiTask fails the cast before it is submitted.
		KiiFutureTask future = new KiiFutureTask(runnable, null);
		// The id is registered before submission, so it exists before beforeExecute can post
		// START.
		int taskId = TaskMap.getInstance().add(future);
		((KiiTask)runnable).setTaskId(taskId);
		super.execute(future);
	}

	/**
	 * Overrides ThreadPoolExecutor.
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// COMPLETION is posted even when the task was cancelled or threw, and the task is then
		// dropped from TaskMap.
		KiiFutureTask future = (KiiFutureTask)r;
		Message message = callbackHandler.obtainMessage();
		message.what = CallbackHandler.COMPLETION;
		message.obj = future;
		message.sendToTarget();
		TaskMap.getInstance().remove(future.getTaskId());
		super.afterExecute(r, t);
	}

	/**
	 * Overrides ThreadPoolExecutor.
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		KiiFutureTask future = (KiiFutureTask)r;
		Message message = callbackHandler.obtainMessage();
		message.what = CallbackHandler.START;
		message.obj = future;
		message.sendToTarget();
		super.beforeExecute(t, r);
	}

	/**
	 * Cancels the task and, if it was cancelled, posts the cancel callback.
	 * @param r Runnable
	 */
	public boolean cancel(Runnable r) {
		KiiFutureTask future = (KiiFutureTask)r;
		// The cast happens before this null check. A null argument still returns false, because
		// casting null does not throw.
		if(r == null)
			return false;
		boolean isCancelled = future.cancel(true);
		TaskMap.getInstance().remove(future.getTaskId());
		// CANCEL is posted only when cancel succeeded. A task that has already finished gets no
		// cancel callback.
		if(isCancelled){
			Message message = callbackHandler.obtainMessage();
			message.what = CallbackHandler.CANCEL;
			message.obj = future;
			message.sendToTarget();
		}
		return isCancelled;
	}

	static class CallbackHandler extends Handler {
		public final static int COMPLETION = 0;
		public final static int START = 1;
		public final static int CANCEL = 2;

		public CallbackHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message object is the future, so KiiFutureTask must implement KiiTask and
			// forward these calls to the wrapped task.
			KiiTask task = (KiiTask) msg.obj;

			switch(msg.what){
			case COMPLETION:
				task.executeCompletionCallback();
				break;
			case START:
				task.executeStartCallback();
				break;
			case CANCEL:
				task.executeCancelCallback();
				break;
			default:
				throw new RuntimeException("Unknown message id");
			}
		}
	}

	/**
	 * Instance getter.
	 * @return KiiTaskExecutor instance.
	 */
	public static synchronized KiiTaskExecutor getInstance(){
		return InstanceHolder.getInstance();
	}
}
