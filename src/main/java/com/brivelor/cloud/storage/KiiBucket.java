package com.brivelor.cloud.storage;

import com.brivelor.cloud.internal.async.CallbackTask;
import com.brivelor.cloud.internal.async.TaskExecutor;
import com.brivelor.cloud.internal.async.TaskResult;
import com.brivelor.cloud.storage.callback.CountCallBack;
import com.brivelor.cloud.storage.callback.KiiBucketCallBack;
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

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket of objects in the application's scope, a user's or a group's.
 */
public class KiiBucket extends KiiBaseBucket implements KiiSubscribable {

    private final KiiScope scope;
    private final String name;

    /**
     * @param scope null for the application, or the KiiUser or KiiGroup that owns the bucket
     * @param name  the bucket's name
     */
    KiiBucket(KiiScope scope, String name) {
        // The name is checked before any field is set, so no bucket with an invalid name is ever
        // built.
        if (!Utils.validateBucketName(name)) {
            throw new IllegalArgumentException("Invalid bucket name:" + name);
        }
        this.scope = scope;
        this.name = name;
    }

    @Override
    String getBucketId() {
        return name;
    }

    /**
     * @return the bucket's path below the application: [users/U/ | groups/G/]buckets/NAME
     */
    @Override
    String getRelativePath() {
        // Only a KiiUser or KiiGroup scope adds an owner segment. A null scope, or any other kind,
        // gives the application path buckets/NAME.
        String owner = null;
        if (scope instanceof KiiUser) {
            owner = Utils.path("users", ((KiiUser) scope).getUserId());
        } else if (scope instanceof KiiGroup) {
            owner = Utils.path("groups", ((KiiGroup) scope).getGroupId());
        }
        return Utils.path(owner, "buckets", name);
    }

    @Override
    String getBucketPath() {
        return Utils.path(Kii.getBaseURL(), "apps", Kii.getAppId(), getRelativePath());
    }

    /**
     * @return the bucket's name
     */
    public String getName() {
        return name;
    }

    /**
     * Creates a new object in this bucket; it reaches the cloud when it is saved.
     */
    public KiiObject object() {
        return new KiiObject(this, null);
    }

    /**
     * Refers to the object with the given id in this bucket.
     */
    public KiiObject object(String objectId) {
        if (Utils.isEmpty(objectId)) {
            throw new IllegalArgumentException("objectId is null or empty");
        }
        return new KiiObject(this, objectId);
    }

    /**
     * @return this bucket's ACL
     */
    public KiiACL acl() {
        return new KiiACL(this);
    }

    /**
     * Queries the objects of this bucket. An application bucket may be queried without a log-in.
     *
     * @param query the query, or null for all objects
     * @return the first page of the result; see {@link KiiQueryResult#getNextQueryResult()}
     */
    public KiiQueryResult<KiiObject> query(KiiQuery query) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // A null query selects all objects.
        if (query == null) {
            query = new KiiQuery();
        }
        // postQuery requires a log-in only when the bucket has a user or group scope.
        JSONObject body = postQuery(query.toJson());
        List<KiiObject> objects = new ArrayList<KiiObject>();
        try {
            JSONArray results = body.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                // Each result starts with a null id and takes its id and data from its JSON entry.
                KiiObject object = new KiiObject(this, null);
                object.setFromResponse(results.getJSONObject(i), null);
                objects.add(object);
            }
        } catch (JSONException e) {
            // A missing "results" array, or an entry that is not an object, fails the whole page.
            // Objects parsed before it are dropped.
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
        // The pagination key is null when the response has none. The trashed flag is always false
        // for object buckets; only KiiFileBucket passes a real value.
        return new KiiQueryResult<KiiObject>(query, objects,
                body.optString("nextPaginationKey", null), this, false);
    }

    /**
     * Asynchronous version of {@link #query(KiiQuery)}.
     *
     * @return the task ID
     */
    public int query(KiiQueryCallBack<KiiObject> callback, final KiiQuery query) {
        // Exceptions are stored in the task result instead of thrown, so they reach the callback
        // on completion.
        return TaskExecutor.execute(new CallbackTask(0, callback) {
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                tr.target = KiiBucket.this;
                try {
                    tr.result = query(query);
                } catch (Exception e) {
                    tr.exception = e;
                }
                return tr;
            }
        });
    }

    /**
     * @return the number of objects in this bucket
     */
    public int count() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        return count(null);
    }

    /**
     * @param query the query, or null for all objects
     * @return the number of objects that the query selects
     */
    public int count(KiiQuery query) throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        // A null query counts every object. The count flag is added to the query's JSON.
        JSONObject json = (query == null ? new KiiQuery() : query).toJson();
        try {
            json.put("count", true);
            // The response must hold an integer "count"; a missing or non-numeric value gives the
            // format exception.
            return postQuery(json).getInt("count");
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Asynchronous version of {@link #count(KiiQuery)}.
     *
     * @return the task ID
     */
    public int count(final KiiQuery query, final CountCallBack callback) {
        return TaskExecutor.execute(new CallbackTask(0, callback) {
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                try {
                    tr.result = count(query);
                } catch (Exception e) {
                    tr.exception = e;
                }
                return tr;
            }

            @Override
            public void executeCompletionCallback() {
                // The result is null when the count failed, so the callback gets 0 together with
                // the exception.
                callback.onCountCompleted(KiiBucket.this, query,
                        taskResult.result == null ? 0 : (Integer) taskResult.result,
                        taskResult.exception);
            }
        });
    }

    /**
     * Deletes this bucket with all its objects.
     */
    public void delete() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        // Deleting always needs a log-in, even for an application bucket, unlike querying.
        Utils.checkInitialize(true);
        HttpDelete request = new HttpDelete(getBucketPath());
        setHeaders(request);
        KiiCloudEngine.httpRequest(request);
    }

    /**
     * Asynchronous version of {@link #delete()}.
     *
     * @return the task ID
     */
    public int delete(KiiBucketCallBack<KiiObject> callback) {
        return TaskExecutor.execute(new CallbackTask(0, callback) {
            @Override
            public TaskResult executeTask() {
                TaskResult tr = new TaskResult();
                tr.target = KiiBucket.this;
                try {
                    delete();
                } catch (Exception e) {
                    tr.exception = e;
                }
                return tr;
            }
        });
    }

    /**
     * Sends a query JSON to this bucket and returns the response body.
     */
    JSONObject postQuery(JSONObject queryJson) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // An application bucket (scope null) may be queried without a log-in; user and group
        // buckets need one.
        Utils.checkInitialize(scope != null);
        HttpPost request = new HttpPost(Utils.path(getBucketPath(), "query"));
        setHeaders(request);
        // The query is sent as UTF-8 JSON.
        StringEntity entity = new StringEntity(queryJson.toString(), "UTF-8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        ApiResponse response = KiiCloudEngine.httpRequest(request);
        try {
            return new JSONObject(response.body);
        } catch (JSONException e) {
            // A non-JSON response is reported with its raw body as the message.
            throw new IllegalKiiBaseObjectFormatException(response.body);
        }
    }

    /**
     * This is shared by KiiFileBucket and KiiGroup, so every request they send carries the app id,
     * the app key and the current bearer token.
     */
    static void setHeaders(HttpUriRequest request) {
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.setAuthBearer(request);
    }
}
