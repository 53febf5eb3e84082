/*
 * Names one server-code entry and runs it in the cloud by POSTing a JSON argument to
 * apps/<appId>/server-code/<entryName>. The response body is parsed as a JSON object and paired
 * with the step count from the X-Step-Count header in a KiiServerCodeExecResult. The async form
 * wraps the same call in a task on the shared executor and reports through
 * KiiServerCodeEntryCallback.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.async.executor.KiiServerCodeEntryTask;
import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the server code that the application deployed to the cloud.
 */
public class KiiServerCodeEntry {

    private final String entryName;

    /**
     * Rejecting a null or empty name here means every instance has a non-empty path segment for
     * execute.
     */
    KiiServerCodeEntry(String entryName) {
        if (Utils.isEmpty(entryName)) {
            throw new IllegalArgumentException("entryName is null or empty");
        }
        this.entryName = entryName;
    }

    public String getEntryName() {
        return entryName;
    }

    /**
     * Runs the entry in the cloud.
     *
     * @param argument the argument, or null for none
     * @return what the entry returned, and the steps it took
     */
    public KiiServerCodeExecResult execute(KiiServerCodeEntryArgument argument)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        Utils.checkInitialize(false);
        HttpPost request = new HttpPost(Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(),
                "server-code", entryName));
        KiiBucket.setHeaders(request);
        // A null argument sends the body "{}".
        JSONObject body = argument == null ? new JSONObject() : argument.getArgument();
        StringEntity entity = new StringEntity(body.toString(), "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        ApiResponse response = KiiCloudEngine.httpRequest(request);
        // Stays 0 when no X-Step-Count header is present.
        int steps = 0;
        for (Header header : response.headers) {
            // The header name is matched ignoring case; if the header repeats, the last value
            // wins, e.g. "X-Step-Count: 12" gives 12, and a non-numeric value makes parseInt throw
            // NumberFormatException.
            if ("X-Step-Count".equalsIgnoreCase(header.getName())) {
                steps = Integer.parseInt(header.getValue());
            }
        }
        try {
            // A body that is not a JSON object raises IllegalKiiBaseObjectFormatException carrying
            // the raw body.
            return new KiiServerCodeExecResult(new JSONObject(response.body), steps);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(response.body);
        }
    }

    /**
     * Asynchronous version of {@link #execute(KiiServerCodeEntryArgument)}.
     *
     * @return the task ID
     */
    public int execute(KiiServerCodeEntryArgument argument, KiiServerCodeEntryCallback callback) {
        // The task holds this entry and the argument, and the result goes to the callback; this
        // call returns at once with the task id.
        KiiServerCodeEntryTask task = new KiiServerCodeEntryTask(
                KiiServerCodeEntryTask.TaskType.EXECUTE, callback, this, argument);
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }
}
