package com.brivelor.cloud.storage;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.engine.ApiResponse;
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

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file of a user's file bucket: its metadata here, its body moved by the resumable transfer.
 */
public class KiiFile extends KiiBaseObject implements FileHolder {

    private static final HashSet<String> reservedKeys = new HashSet<String>(
            Arrays.asList(KiiObject.FIELD_ID, KiiObject.FIELD_CREATED, KiiObject.FIELD_MODIFIED,
                    "_owner", "_version"));

    private final KiiFileBucket bucket;
    private String fileId;
    private boolean deleted = false;

    KiiFile(KiiFileBucket bucket, String fileId) {
        super(reservedKeys);
        this.bucket = bucket;
        this.fileId = fileId;
    }

    /**
     * Refers to the file that a URI from {@link #toUri()} names:
     * kiicloud://users/U/buckets/sync:B/objects/ID.
     */
    public static KiiFile createByUri(Uri uri) {
        List<String> segments = uri == null ? null : uri.getPathSegments();
        if (uri == null || !ApiConstants.scheme.equals(uri.getScheme())
                || !"users".equals(uri.getAuthority()) || segments.size() != 5
                || !"buckets".equals(segments.get(1)) || !segments.get(2).startsWith("sync:")
                || !"objects".equals(segments.get(3))) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }
        KiiFileBucket bucket = new KiiFileBucket(segments.get(0),
                segments.get(2).substring("sync:".length()));
        return new KiiFile(bucket, segments.get(4));
    }

    /**
     * @return the file's id, null until it is saved
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * @return the file's full URL
     */
    String getFilePath() {
        return Utils.path(bucket.getBucketPath(), "objects", fileId);
    }

    boolean isDeleted() {
        return deleted;
    }

    /**
     * @return kiicloud://users/U/buckets/sync:B/objects/ID, or null until it is saved
     */
    public Uri toUri() {
        if (Utils.isEmpty(fileId)) {
            return null;
        }
        return Uri.parse(Utils.path(ApiConstants.uriPrefix, bucket.getRelativePath(), "objects",
                fileId));
    }

    /**
     * @return the resumable upload of the file to this file's body; the file is saved first if it
     * is not yet
     */
    public KiiUploader uploader(Context context, File file) {
        return KiiUploaderFactory.newUploader(context, this, file);
    }

    /**
     * @return the resumable download of this file's body to the file
     * @throws InvalidHolderException if the file is not saved or was deleted
     */
    public KiiDownloader downloader(Context context, File file) throws InvalidHolderException {
        return KiiDownloaderFactory.newDownloader(context, this, file);
    }

    /**
     * @return this file's ACL
     */
    public KiiACL acl() {
        return new KiiACL(this);
    }

    /**
     * Saves this file's metadata.
     */
    public void save() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        saveMetaData();
    }

    /**
     * Creates this file in the cloud, or sends the metadata of one that exists.
     */
    public void saveMetaData() throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        Utils.checkInitialize(true);
        if (deleted) {
            throw new IllegalStateException("file is already deleted from cloud");
        }
        String url = Utils.isEmpty(fileId) ? Utils.path(bucket.getBucketPath(), "objects")
                : getFilePath();
        ApiResponse response = sendData(new HttpPost(url));
        try {
            JSONObject body = new JSONObject(response.body);
            if (body.has("objectID")) {
                fileId = body.getString("objectID");
                setValue(KiiObject.FIELD_ID, fileId);
            }
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(response.body);
        }
    }

    void setFromResponse(JSONObject json) {
        data = json;
        fileId = json.optString(KiiObject.FIELD_ID, fileId);
    }
}
