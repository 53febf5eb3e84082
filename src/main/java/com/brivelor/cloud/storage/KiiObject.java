package com.brivelor.cloud.storage;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.async.executor.KiiFileTask;
import com.brivelor.cloud.async.executor.KiiObjectTask;
import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.CountingFileEntity;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.engine._HttpProgressCallback;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiDownloaderFactory;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiUploaderFactory;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of a bucket: key-value data, and a body that may be uploaded to it.
 */
public class KiiObject extends KiiBaseObject implements FileHolder {

    static final String FIELD_ID = "_id";
    static final String FIELD_CREATED = "_created";
    static final String FIELD_MODIFIED = "_modified";

    /**
     * Passed to KiiBaseObject for every instance. These are the fields the cloud sets, which this
     * class writes itself after a save.
     */
    private static final HashSet<String> reservedKeys = new HashSet<String>(
            Arrays.asList(FIELD_ID, FIELD_CREATED, FIELD_MODIFIED, "_owner", "_version"));

    private final KiiBucket bucket;
    private String objectId;
    private String eTag;
    private boolean deleted = false;

    /**
     * objectId is null or empty for an object that has not been saved yet. The save methods fill
     * it in from the response.
     */
    KiiObject(KiiBucket bucket, String objectId) {
        super(reservedKeys);
        this.bucket = bucket;
        this.objectId = objectId;
    }

    /**
     * Refers to the object that a URI from {@link #toUri()} names:
     * kiicloud://[users/U/|groups/G/]buckets/B/objects/ID.
     */
    public static KiiObject createByUri(Uri uri) {
        // Only the kiicloud scheme that toUri() produces is accepted; a null uri throws here too.
        if (uri == null || !ApiConstants.scheme.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        List<String> segments = uri.getPathSegments();
        String authority = uri.getAuthority();
        KiiBucket bucket;
        if ("buckets".equals(authority) && segments.size() == 3
                && "objects".equals(segments.get(1))) {
            bucket = Kii.bucket(segments.get(0));
        } else if (segments.size() == 5 && "buckets".equals(segments.get(1))
                && "objects".equals(segments.get(3))) {
            if ("users".equals(authority)) {
                bucket = KiiUser.createWithUserId(segments.get(0)).bucket(segments.get(2));
            } else if ("groups".equals(authority)) {
                bucket = KiiGroup.createById(segments.get(0)).bucket(segments.get(2));
            } else {
                throw new IllegalArgumentException("Do not support this uri:" + uri);
            }
        } else {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        // In both accepted shapes, the object id is the last segment.
        return bucket.object(segments.get(segments.size() - 1));
    }

    /**
     * @return the object's id, null until it is saved
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * @return the object's full URL
     */
    String getObjectPath() {
        return Utils.path(bucket.getBucketPath(), "objects", objectId);
    }

    boolean isDeleted() {
        return deleted;
    }

    /**
     * @return kiicloud://[users/U/|groups/G/]buckets/B/objects/ID, or null until it is saved
     */
    public Uri toUri() {
        // There is no id before the first save, so there is no URI to build.
        if (Utils.isEmpty(objectId)) {
            return null;
        }
        return Uri.parse(Utils.path(ApiConstants.uriPrefix, bucket.getRelativePath(),
                "objects", objectId));
    }

    /**
     * @return the time the cloud created this object, 0 if unknown
     */
    public long getCreatedTime() {
        return data.optLong(FIELD_CREATED, 0);
    }

    /**
     * @return the time the cloud last modified this object, 0 if unknown
     */
    public long getModifedTime() {
        return data.optLong(FIELD_MODIFIED, 0);
    }

    /**
     * @return the resumable upload of the file to this object's body; the object is saved first if it
     * is not yet
     */
    public KiiUploader uploader(Context context, File file) {
        return KiiUploaderFactory.newUploader(context, this, file);
    }

    /**
     * @return the resumable download of this object's body to the file
     * @throws InvalidHolderException if the object is not saved or was deleted
     */
    public KiiDownloader downloader(Context context, File file) throws InvalidHolderException {
        return KiiDownloaderFactory.newDownloader(context, this, file);
    }

    /**
     * @return this object's ACL
     */
    public KiiACL acl() {
        return new KiiACL(this);
    }

    /**
     * Saves this object: creates it, or sends its fields to the cloud, which merges them with the
     * fields it has. Same as save(true).
     */
    public void save() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        save(true);
    }

    /**
     * Saves this object, merging its fields with those the cloud has.
     *
     * @param overwrite if false, the save fails with ConflictException when the object was changed
     *                  in the cloud since this instance read it
     */
    public void save(boolean overwrite) throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        send(new HttpPost(getObjectPathForSave()), overwrite);
    }

    /**
     * Saves this object, replacing all the fields that the cloud has with these.
     *
     * @param overwrite as in {@link #save(boolean)}
     */
    public void saveAllFields(boolean overwrite) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // PUT needs an object path, so an unsaved object is created through the POST save instead.
        if (Utils.isEmpty(objectId)) {
            save(overwrite);
            return;
        }
        send(new HttpPut(getObjectPath()), overwrite);
    }

    private String getObjectPathForSave() {
        // A POST to the objects collection creates a new object, and a POST to the object's own
        // path updates it.
        return Utils.isEmpty(objectId) ? Utils.path(bucket.getBucketPath(), "objects")
                : getObjectPath();
    }

    private void send(HttpEntityEnclosingRequestBase request, boolean overwrite)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        // Only checkState here, not checkSaved, because this path must also work for an object
        // that has no id yet.
        checkState();
        // If-Match is sent only when an eTag is known. An instance that was never saved or read
        // therefore saves unconditionally, even with overwrite false.
        if (!overwrite && eTag != null) {
            request.setHeader("If-Match", eTag);
        }
        ApiResponse response = sendData(request);
        try {
            // The id and timestamps from the response are copied into data, so getObjectId,
            // getCreatedTime and getModifedTime match the cloud.
            JSONObject body = new JSONObject(response.body);
            if (body.has("objectID")) {
                objectId = body.getString("objectID");
                setValue(FIELD_ID, objectId);
            }
            if (body.has("createdAt")) {
                setValue(FIELD_CREATED, body.getLong("createdAt"));
            }
            if (body.has("modifiedAt")) {
                setValue(FIELD_MODIFIED, body.getLong("modifiedAt"));
            }
        } catch (JSONException e) {
            // The request has already succeeded here, but local state stays as it was, and the old
            // eTag is kept.
            throw new IllegalKiiBaseObjectFormatException(response.body);
        }
        // Updated only after the body parsed, so a later save(false) uses the version this save
        // produced.
        eTag = response.eTag;
    }

    /**
     * Reads this object's fields from the cloud; local changes are dropped.
     */
    public void refresh() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        checkSaved();
        HttpGet request = new HttpGet(getObjectPath());
        KiiBucket.setHeaders(request);
        ApiResponse response = KiiCloudEngine.httpRequest(request);
        try {
            setFromResponse(new JSONObject(response.body), response.eTag);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(response.body);
        }
    }

    /**
     * Takes the fields of a refresh or query response.
     */
    void setFromResponse(JSONObject json, String eTag) {
        // Replaces data as a whole, so any local change that has not been saved is lost.
        data = json;
        // Keeps the current id when the JSON carries no _id.
        objectId = json.optString(FIELD_ID, objectId);
        this.eTag = eTag;
    }

    /**
     * Deletes this object and its body.
     */
    public void delete() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        checkSaved();
        HttpDelete request = new HttpDelete(getObjectPath());
        KiiBucket.setHeaders(request);
        KiiCloudEngine.httpRequest(request);
        // Set only when the request returned without an exception. After that, checkState rejects
        // every further call on this instance.
        deleted = true;
    }

    /**
     * Uploads the file as this object's body, replacing the one it has.
     *
     * @param file        the body
     * @param contentType its MIME type
     * @param progress    hears the bytes sent so far; may be null
     */
    public void uploadBody(File file, String contentType, final KiiFileTask progress)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException, UndefinedException {
        checkSaved();
        HttpPut request = new HttpPut(Utils.path(getObjectPath(), "body"));
        KiiBucket.setHeaders(request);
        // With a null progress, no callback is attached and the upload reports nothing.
        request.setEntity(new CountingFileEntity(file, contentType, progress == null ? null
                : new _HttpProgressCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                        progress.updateProgress(new KiiFileProgress(
                                KiiFileProgress.STATUS_UPDATING_BODY, total, current));
                    }
                }));
        KiiCloudEngine.httpRequest(request);
    }

    /**
     * Downloads this object's body into the file.
     *
     * @param progress hears the bytes received so far; may be null
     * @return the MIME type of the body
     */
    public String downloadBody(File file, KiiFileTask progress) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        checkSaved();
        HttpGet request = new HttpGet(Utils.path(getObjectPath(), "body"));
        KiiBucket.setHeaders(request);
        // Only the content type of the response is returned; the body is written to the file's
        // path.
        return KiiCloudEngine.downloadFileRequest(progress, file.getPath(), request).contentType;
    }

    /**
     * Deletes this object's body; its fields stay.
     */
    public void deleteBody() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        checkSaved();
        HttpDelete request = new HttpDelete(Utils.path(getObjectPath(), "body"));
        KiiBucket.setHeaders(request);
        KiiCloudEngine.httpRequest(request);
    }

    private void checkState() {
        // Runs before the deleted check, so a call before the SDK is initialized fails there
        // first.
        Utils.checkInitialize(false);
        if (deleted) {
            throw new IllegalStateException("object is already deleted from cloud");
        }
    }

    private void checkSaved() {
        checkState();
        // Every call except save needs the id to build the object path.
        if (Utils.isEmpty(objectId)) {
            throw new IllegalStateException("Object doesn't exist in the cloud, missing unique identifier.");
        }
    }

    /**
     * Asynchronous version of {@link #save()}.
     *
     * @return the task ID
     */
    public int save(KiiObjectCallBack callback) {
        return execute(new KiiObjectTask(KiiObjectTask.TaskType.SAVE, this, callback));
    }

    /**
     * Asynchronous version of {@link #save(boolean)}.
     *
     * @return the task ID
     */
    public int save(KiiObjectCallBack callback, boolean overwrite) {
        return execute(new KiiObjectTask(KiiObjectTask.TaskType.SAVE, this, callback, overwrite));
    }

    /**
     * Asynchronous version of {@link #saveAllFields(boolean)}.
     *
     * @return the task ID
     */
    public int saveAllFields(KiiObjectCallBack callback, boolean overwrite) {
        return execute(new KiiObjectTask(KiiObjectTask.TaskType.SAVE_ALLFIELDS, this, callback,
                overwrite));
    }

    /**
     * Asynchronous version of {@link #refresh()}.
     *
     * @return the task ID
     */
    public int refresh(KiiObjectCallBack callback) {
        return execute(new KiiObjectTask(KiiObjectTask.TaskType.REFRESH, this, callback));
    }

    /**
     * Asynchronous version of {@link #delete()}.
     *
     * @return the task ID
     */
    public int delete(KiiObjectCallBack callback) {
        return execute(new KiiObjectTask(KiiObjectTask.TaskType.DELETE, this, callback));
    }

    /**
     * Asynchronous version of {@link #deleteBody()}.
     *
     * @return the task ID
     */
    public int deleteBody(KiiObjectCallBack callback) {
        return execute(new KiiObjectTask(KiiObjectTask.TaskType.DELETE_BODY, this, callback));
    }

    private static int execute(KiiObjectTask task) {
        // The task id is read after the task is handed to the executor, and is returned at once,
        // without waiting for the result.
        KiiTaskExecutor.getInstance().execute(task);
        return task.getTaskId();
    }
}
