/*
 * Saves or deletes a KiiTopic, or sends a push message to it, on a background thread, then reports
 * to KiiTopicCallBack. run() picks the KiiTopic call by type and stores any exception instead of
 * throwing it. executeCompletionCallback passes the topic, the message for sends, and that
 * exception, which is null on success.
 */
package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.KiiPushMessage;
import com.brivelor.cloud.storage.KiiTopic;
import com.brivelor.cloud.storage.callback.KiiTopicCallBack;

/**
 * KiiTopicTask.
 */
public class KiiTopicTask implements KiiTask, Runnable {

	public enum TaskType {
		SAVE,
		SENDMESSAGE,
		DELETE
	}

	private TaskType type;
	private KiiTopicCallBack callback;
	private KiiTopic topic;
	/**
	 * Read only by SENDMESSAGE; SAVE and DELETE tasks may pass null.
	 */
	private KiiPushMessage message;
	private Exception exception;
	/**
	 * Package-visible, unlike the other fields; KiiTaskExecutor.execute sets it before submission,
	 * and it is 0 until then.
	 */
	int taskId;

	/**
	 * Constructor.
	 * @param type task type
	 * @param target KiiTopic instance
	 * @param callback callback instance
	 * @param message KiiPushMessage instance.
	 */
	public KiiTopicTask(TaskType type, KiiTopic target,
			KiiTopicCallBack callback, KiiPushMessage message) {
		this.type = type;
		this.callback = callback;
		this.topic = target;
		this.message = message;
	}

	@Override
	public void run() {
		switch(type){
		case DELETE:
			delete();
			break;
		case SAVE:
			save();
			break;
		case SENDMESSAGE:
			sendMessage();
			break;
		default:
			throw new RuntimeException("Unknown type");
		}
	}

	private void save() {
		try{
			topic.save();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void delete() {
		try{
			topic.delete();
		}catch(Exception ex){
			this.exception = ex;
		}
	}

	private void sendMessage() {
		try{
			topic.sendMessage(message);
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
		switch (type){
		case SAVE:
			callback.onSaveCompleted(taskId, topic, exception);
			break;
		case SENDMESSAGE:
			callback.onSendMessageCompleted(taskId, topic, message, exception);
			break;
		case DELETE:
			// A delete reports only the id and exception, with no topic.
			callback.onDeleteCompleted(taskId, exception);
			break;
		default:
			throw new RuntimeException("Unknown type");
		}
	}

	@Override
	public void executeStartCallback() {
		callback.onTaskStart(this.taskId);
	}

	@Override
	public void executeCancelCallback() {
		callback.onTaskCancel(this.taskId);
	}

}
