/*
 * Represents a per-user file bucket whose cloud id is its name prefixed with "sync:", builds its
 * URLs and runs queries against it. KiiFile appends "objects/ID" to the bucket path to address one
 * file. query() posts the query JSON, with a trashed flag added, to the bucket's query endpoint
 * and turns each result entry into a KiiFile. The asynchronous query runs the same call through
 * TaskExecutor and returns either the results or the caught exception in a TaskResult.
 */
package com.brivelor.cloud.storage;

import com.brivelor.cloud.internal.async.CallbackTask;
import com.brivelor.cloud.internal.async.TaskExecutor;
import com.brivelor.cloud.internal.async.TaskResult;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket of files of the current user. The cloud keeps it as the bucket sync:NAME.
 */
public class KiiFileBucket extends KiiBaseBucket {

    /**
     * Owner of the bucket. It is fixed when the bucket is built, so a later change of the current
     * user does not move an existing bucket to the new user.
     */
    private final String userId;
    /**
     * Name without the "sync:" prefix, which getBucketId adds.
     */
    private final String name;

    /**
     * Binds the bucket to whoever is the current user at construction time. The initialization
     * check and the name validation both run before the user lookup.
     */
    KiiFileBucket(String name) {
        Utils.checkInitialize(true);
        if (!Utils.validateFileBucketName(name)) {
            throw new IllegalArgumentException("Invalid file bucket name:" + name);
        }
        this.userId = KiiUser.getCurrentUser().getUserId();
        this.name = name;
    }

    /**
     * Builds the bucket from explicit parts with no validation and no initialization check.
     * KiiFile.createByUri uses it with the user id and name taken from a URI.
     */
    KiiFileBucket(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    @Override
    String getBucketId() {
        // For example, the name "photos" gives the id "sync:photos".
        return "sync:" + name;
    }

    @Override
    String getRelativePath() {
        // For user "U1" and name "photos" this is users/U1/buckets/sync:photos, the same form that
        // KiiFile.toUri and createByUri use.
        return Utils.path("users", userId, "buckets", getBucketId());
    }

    @Override
    String getBucketPath() {
        return Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), getRelativePath());
    }

    /**
     * Creates a new file in this bucket; it reaches the cloud when it is saved.
     */
    public KiiFile file() {
        return new KiiFile(this, null);
    }

    /**
     * @return this bucket's ACL
     */
    public KiiACL acl() {
        return new KiiACL(this);
    }

    /**
     * Queries the files of this bucket.
     *
     * @param query   the query, or null for all files
     * @param trashed true for the files in the trash, false for the others
     */
    public KiiQueryResult<KiiFile> query(KiiQuery query, boolean trashed)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        Utils.checkInitialize(true);
        // A null query is replaced by an empty one, which selects every file in the chosen trashed
        // state.
        if (query == null) {
            query = new KiiQuery();
        }
        HttpPost request = new HttpPost(Utils.path(getBucketPath(), "query"));
        KiiBucket.setHeaders(request);
        List<KiiFile> files = new ArrayList<KiiFile>();
        String body = null;
        try {
            JSONObject json = query.toJson();
            // The trashed flag travels inside the query body, so one endpoint serves both the
            // trash and the live files.
            json.put("trashed", trashed);
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");
            request.setEntity(entity);
            ApiResponse response = KiiCloudEngine.httpRequest(request);
            body = response.body;
            JSONObject result = new JSONObject(body);
            JSONArray results = result.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                // Each entry starts as an unsaved file and then takes its data and id from the
                // response JSON.
                KiiFile file = new KiiFile(this, null);
                file.setFromResponse(results.getJSONObject(i));
                files.add(file);
            }
            // The result keeps the query, this bucket, the trashed flag and the pagination key,
            // which is null when the response has none.
            return new KiiQueryResult<KiiFile>(query, files,
                    result.optString("nextPaginationKey", null), this, trashed);
        } catch (JSONException e) {
            // body is still null when the JSON error comes before a response, so the message is
            // then the text "null".
            throw new IllegalKiiBaseObjectFormatException(String.valueOf(body));
        }
    }

    /**
     * Asynchronous version of {@link #query(KiiQuery, boolean)}.
     *
     * @return the task ID
     */
    public int query(KiiQueryCallBack<KiiFile> callback, final KiiQuery query,
            final boolean trashed) {
        return TaskExecutor.execute(new CallbackTask(0, callback) {
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                // Exceptions are stored in the TaskResult instead of thrown, and target names this
                // bucket for the callback.
                tr.target = KiiFileBucket.this;
                try {
                    tr.result = query(query, trashed);
                } catch (Exception e) {
                    tr.exception = e;
                }
                return tr;
            }
        });
    }
}
