/*
 * Registers this device's push registration id with the app's installations resource in the cloud,
 * or removes it, either synchronously or through the shared task executor. install POSTs a JSON
 * body that names the device type and the id. uninstall DELETEs the installation addressed as
 * "ANDROID:" plus the id, so the same id string links the two calls. Both run checkArguments
 * first, so a null or empty id fails before any request is built. The async forms only queue a
 * task holding this instance and return its id.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.executor.KiiPushInstallationTask;
import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.storage.callback.KiiPushCallBack;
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
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs this device for push notification to the current user, or uninstalls it.
 */
public class KiiPushInstallation {

    /**
     * Package-private, so instances are made inside the package, for example by
     * KiiUser.pushInstallation(); the class keeps no fields, so every instance behaves the same.
     */
    KiiPushInstallation() {
    }

    /**
     * @param registrationId the device's push registration id
     */
    public void install(String registrationId) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // Validation comes before the URL is built, so a bad id throws IllegalArgumentException
        // without any network traffic.
        checkArguments(registrationId);
        HttpPost request = new HttpPost(Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
                "installations"));
        KiiBucket.setHeaders(request);
        // For an id "abc" the body is {"deviceType":"ANDROID","installationRegistrationID":"abc"};
        // a JSONException from put is rethrown as IllegalArgumentException.
        try {
            JSONObject body = new JSONObject();
            body.put("deviceType", "ANDROID");
            body.put("installationRegistrationID", registrationId);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("application/vnd.kii.InstallationCreationRequest+json");
            request.setEntity(entity);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // The response is not read; the call returns normally only when httpRequest does not throw
        // one of the declared exceptions.
        KiiCloudEngine.httpRequest(request);
    }

    /**
     * @param registrationId the device's push registration id
     */
    public void uninstall(String registrationId) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        checkArguments(registrationId);
        // The path segment pairs the device type sent by install with the id, e.g. "ANDROID:abc",
        // so uninstall must get the same id that install was given.
        HttpDelete request = new HttpDelete(Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
                "installations", "ANDROID:" + registrationId));
        KiiBucket.setHeaders(request);
        KiiCloudEngine.httpRequest(request);
    }

    /**
     * Shared precondition of both operations: the initialization check first, then a non-empty id.
     */
    private static void checkArguments(String registrationId) {
        Utils.checkInitialize(true);
        if (Utils.isEmpty(registrationId)) {
            throw new IllegalArgumentException("registrationId is null or empty");
        }
    }

    /**
     * Asynchronous version of {@link #install(String)}.
     *
     * @return the task ID
     */
    public int install(String registrationId, KiiPushCallBack callback) {
        // Returns at once with the task id; the outcome reaches the callback, and the task type
        // marks which operation the task stands for.
        return execute(new KiiPushInstallationTask(this, registrationId, callback,
                KiiPushInstallationTask.TaskType.INSTALL));
    }

    /**
     * Asynchronous version of {@link #uninstall(String)}.
     *
     * @return the task ID
     */
    public int uninstall(String registrationId, KiiPushCallBack callback) {
        return execute(new KiiPushInstallationTask(this, registrationId, callback,
                KiiPushInstallationTask.TaskType.UNINSTALL));
    }

    /**
     * The task id is read after the task has been handed to the executor.
     */
    private static int execute(KiiPushInstallationTask task) {
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }
}
