/*
 * Executes a server code entry with its argument off the calling thread and hands the outcome to a
 * KiiServerCodeEntryCallback. run() stores either the KiiServerCodeExecResult or the exception
 * thrown while executing. executeCompletionCallback then passes entry, argument, result and
 * exception together. Start and cancel callbacks do nothing, and a null callback skips completion.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiServerCodeEntry;
import com.brivelor.cloud.storage.KiiServerCodeEntryArgument;
import com.brivelor.cloud.storage.KiiServerCodeEntryCallback;
import com.brivelor.cloud.storage.KiiServerCodeExecResult;

/**
 * Executor task for Server Code entries.
 *
 */
public class KiiServerCodeEntryTask implements KiiTask, Runnable {

	public enum TaskType {
		EXECUTE
	}

	private TaskType type;
	private KiiServerCodeEntryCallback callback;
	private Exception exception;
	/**
	 * Stays null when execute throws, so the callback then gets a null result together with a
	 * non-null exception.
	 */
	private KiiServerCodeExecResult result;
	private KiiServerCodeEntry entry;
	private KiiServerCodeEntryArgument argument;
	/**
	 * Set through setTaskId but not passed to the callback, which receives the entry and argument
	 * instead.
	 */
	private int taskId;

	/**
	 * Constructor.
	 * @param type set the type of task.
	 * @param callback set the callback class.
	 * @param target set the KiiServerCodeEntry.
	 * @param arguments set arguments as KiiServerCodeEntryArgument instance.
	 */
	public KiiServerCodeEntryTask(TaskType type, KiiServerCodeEntryCallback callback,
			KiiServerCodeEntry target, KiiServerCodeEntryArgument arguments) {
		this.type = type;
		this.callback = callback;
		this.entry = target;
		this.argument = arguments;
	}

	@Override
	public void run() {
		switch(type){
		case EXECUTE:
			execute();
			break;
		default:
			throw new RuntimeException("Unknown type");
		}
	}

	private void execute() {
		try{
			this.result = entry.execute(argument);
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	@Override
	public int getTaskId() {
		return this.taskId;
	}

	@Override
	public void setTaskId(int id) {
		this.taskId = id;
	}

	@Override
	public void setExeption(Exception ex) {
		this.exception = ex;
	}

	@Override
	public Exception getException() {
		return this.exception;
	}

	@Override
	public void executeCompletionCallback() {
		switch(this.type){
		case EXECUTE:
			if(callback!= null)
				callback.onExceuted(entry, argument, result, exception);
			break;
		default:
			throw new RuntimeException("Unknown type");
		}
	}

	@Override
	public void executeStartCallback() {
		// NOP
	}

	@Override
	public void executeCancelCallback() {
		// NOP
	}
}
