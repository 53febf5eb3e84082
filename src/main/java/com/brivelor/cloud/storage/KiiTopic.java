package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.async.executor.KiiTopicTask;
import com.brivelor.cloud.storage.callback.KiiTopicCallBack;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * A topic is addressed by its scope plus name; a null scope stands for the app scope throughout
 * this class.
 */
public class KiiTopic implements KiiSubscribable {
	KiiScope scope;
	String name;

	KiiTopic(KiiScope scope, String name) {
		this.scope = scope;
		this.name = name;
	}

	/**
	 * Creates this topic. App scope topics can not be created from the
	 * client SDK; an UnsupportedOperationException is thrown for them.
	 * 
	 * @throws BadRequestException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 * @throws IOException
	 */
	public void save() throws BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException, IOException {
		// The app must be initialized and, given the true flag, a login state is checked before
		// any request is built.
		Utils.checkInitialize(true);
		// a null scope means an app scope topic
		if (scope == null) {
			throw new UnsupportedOperationException(
					"Can not create app scope topic from client SDK. To create, use REST api with App Admin token.");
		}
		// The URL depends on the scope type, so it is rebuilt on every call rather than cached.
		String requestUri = buildUrl();

		final HttpPut request = new HttpPut(requestUri);

		// Second step: add headers.
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		request.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());

		// The bearer token is added after the fixed headers; the request goes out with the current
		// user's credentials.
		KiiCloudEngine.setAuthBearer(request);

		// Third step: Execute request.
		KiiCloudEngine.httpRequest(request);

	}

	/**
	 * Creates this topic in the background. App scope topics can not be
	 * created from the client SDK.
	 * 
	 * @return The task ID of this async task.
	 */
	public int save(KiiTopicCallBack topicCallBack) {
		// The task carries no message for a save; the callback receives the outcome on completion.
		final KiiTopicTask topicTask = new KiiTopicTask(
				KiiTopicTask.TaskType.SAVE, this, topicCallBack, null);
		KiiTaskExecutor.getInstance().execute(topicTask);
		return topicTask.getTaskId();
	}

	/**
	 * Sends a message to the topic.
	 * 
	 * @param message
	 *            : the message to be pushed
	 */
	public void sendMessage(final KiiPushMessage message) throws IOException,
			BadRequestException,
			UnauthorizedException,
			ForbiddenException,
			ConflictException,
			NotFoundException,
			UndefinedException {

		Utils.checkInitialize(true);

		// Checked before any URL or header work so a null message fails fast without network
		// access.
		if (message == null) {
			throw new IllegalArgumentException("message must not be null");
		}

		String requestUri = buildUrl();

		// Messages are posted to the topic URL extended by push/messages.
		requestUri = Utils.path(requestUri, "push", "messages");

		final HttpPost request = new HttpPost(requestUri);

		// set headers
		request.addHeader("X-Kii-AppID", Kii.getAppId());
		request.addHeader("X-Kii-AppKey", Kii.getAppKey());
		request.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
		KiiCloudEngine.setAuthBearer(request);

		// set body
		StringEntity body = new StringEntity(message.toJSON().toString(),"UTF-8");
		body.setContentType("application/vnd.kii.SendPushMessageRequest+json");
		request.setEntity(body);

		// Third step: Execute request.
		KiiCloudEngine.httpRequest(request);
	}

	/**
	 * Sends a message to the topic in the background.
	 * 
	 * @param message
	 *            : the message to be pushed
	 * @param topicCallBack
	 * @return The <code>taskId</code> of the asynchronous task.
	 */
	public int sendMessage(final KiiPushMessage message, KiiTopicCallBack topicCallBack) {

		// Null message is not checked here; the synchronous sendMessage run by the task rejects
		// it.
		KiiTopicTask topicTask = new KiiTopicTask(KiiTopicTask.TaskType.SENDMESSAGE, this,
				topicCallBack, message);

		KiiTaskExecutor.getInstance().execute(topicTask);
		return topicTask.getTaskId();
	}

	/**
	 * Only checks initialization, not login, so it may be used to build URLs for any scope.
	 */
	String buildUrl() {
		Utils.checkInitialize(false);

		String path = null;
		// A scope that is neither null, KiiUser nor KiiGroup leaves path null and still reaches
		// the final join.
		if (this.scope == null) { // app
			path = Utils.path("apps", Kii.getAppId(), "topics", name);
		} else if (scope instanceof KiiUser) { // user
			final KiiUser kiiuser = (KiiUser) scope;
			path = Utils.path("apps", Kii.getAppId(), "users", kiiuser.getUserId(), "topics", name);
		} else if (scope instanceof KiiGroup) { // group
			final KiiGroup kiigroup = (KiiGroup) scope;
			path = Utils.path("apps", Kii.getAppId(), "groups", kiigroup.getGroupId(), "topics", name);
		}

		return Utils.path(Kii.getBaseURL(), path);
	}

	/**
	 * Deletes this topic. App scope topics can not be deleted from the
	 * client SDK; an UnsupportedOperationException is thrown for them.
	 * 
	 * @throws IOException
	 * @throws UnauthorizedException
	 * @throws ForbiddenException
	 * @throws ConflictException
	 * @throws BadRequestException
	 * @throws NotFoundException
	 * @throws UndefinedException
	 */
	public void delete() throws IOException, BadRequestException, ConflictException,
			ForbiddenException, NotFoundException,
			UnauthorizedException, UndefinedException {
		Utils.checkInitialize(true);
		// a null scope means an app scope topic
		if (this.scope == null) {
			throw new UnsupportedOperationException(
					"Can not delete app scope topic from client SDK. To delete, use REST api with App Admin token.");
		}
		String requestUri = buildUrl();

		final HttpDelete request = new HttpDelete(requestUri);

		// Second step: add headers.
		request.setHeader("X-Kii-AppID", Kii.getAppId());
		request.setHeader("X-Kii-AppKey", Kii.getAppKey());
		request.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());

		KiiCloudEngine.setAuthBearer(request);

		// Third step: Execute request.
		KiiCloudEngine.httpRequest(request);

	}

	/**
	 * Deletes this topic in the background. App scope topics can not be
	 * deleted from the client SDK.
	 * 
	 * @return The task ID of this async task.
	 */
	public int delete(KiiTopicCallBack topicCallBack) {

		final KiiTopicTask topicTask = new KiiTopicTask(
				KiiTopicTask.TaskType.DELETE, this, topicCallBack, null);
		KiiTaskExecutor.getInstance().execute(topicTask);
		return topicTask.getTaskId();
	}

	/**
	 * Each call returns a new ACL object bound to this topic.
	 */
	public KiiACL acl() {
		return new KiiACL(this);
	}

	String getName() {
		return name;
	}
}
