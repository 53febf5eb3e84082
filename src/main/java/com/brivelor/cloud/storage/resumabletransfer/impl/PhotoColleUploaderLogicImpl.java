/*
 * Uploads a local image or video file in resumable chunks over HTTP, in three steps. startUpload
 * posts the file's metadata to get an upload id. chunkUpload then sends PUT requests for
 * successive byte ranges until the uploader reports completion. commitUpload posts to the upload's
 * committed-status URI and stores the returned id on the upload holder. The uploader's transfer
 * store is saved after the id is obtained and after each chunk, and its record is removed on
 * commit. Failures go to UPState abort methods, isRecoverble sorts errors into retryable or not,
 * and a shared cancelled flag stops each step at its next check.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.media.ExifInterface;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.engine._HttpClientFactory;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.RedirectionException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.CloudStorageFullException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.photocolle._KiiCloudPhotoColleInternalBridge;
import com.brivelor.cloud.storage.photocolle._PhotoColleInternalBridge;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;
import com.brivelor.sdk.photocolle.FileType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class PhotoColleUploaderLogicImpl implements UploaderLogic{
    
    /**
     * One static factory is shared by all instances, and every request gets a fresh client from
     * it.
     */
    private static final _HttpClientFactory httpClientFactory = new _HttpClientFactory();
    
    private static final String TAG = "PhotoColleUploaderLogic";
    /**
     * Once set, nothing in this class clears it again. It is checked before and after network
     * calls so that a cancelled transfer stops without saving further progress.
     */
    private boolean cancelled = false;
    
    /**
     * Cancellation only takes effect at the explicit checks, so a request already being executed
     * runs to the end before the step returns.
     */
    public void setCancelled() {
        this.cancelled = true;
    }
    
    @Override
    public void startUpload(KiiUploaderImpl uploader, UPState state)
            throws TerminatedException {
        if (this.cancelled) {
            return;
        }
        try {
            HttpPost post = this.createStartRequest(uploader);
            HttpClient client =  httpClientFactory.createClient();
            HttpResponse response = client.execute(post);
            // parseUploadId throws on any status other than 200, so an upload id is only set from
            // a successful response.
            uploader.setUploadId(parseUploadId(response));
            
            // If cancelled during the request, the id has been set on the uploader but is never
            // written to the transfer store.
            if (this.cancelled) {
                return;
            }
            // Persisting right after the id is set means the stored record carries the upload id
            // that the chunk and commit requests build their URIs from.
            uploader.getTransferStore().save(uploader);
        } catch (StoreException e) {
            // All three failure kinds are passed unchanged to the same abort call. UPState,
            // together with isRecoverble, decides what happens next.
            state.abortGettingUploadId(uploader, e);
        } catch (AppException e) {
            state.abortGettingUploadId(uploader, e);
        } catch (IOException e) {
            state.abortGettingUploadId(uploader, e);
        }
    }

    @Override
    public void chunkUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException {
        // Each pass sends one chunk starting at the uploader's completed size. If an abort call
        // returns normally, the loop tries again from the same offset.
        while (!uploader.isCompleted()) {
            if (this.cancelled) {
                return;
            }
            
            try {
                // Check if file is modified
                if (uploader.isFileModified() == true) {
                    String msg = "File body has been changed.";
                    throw new FileModifiedException(msg);
                }
                
                long newOffset = this.uploadChunk(uploader);
                // A cancel here comes after the server accepted the chunk but before the offset is
                // saved, so a later resume sends this range again.
                if (this.cancelled) {
                    return;
                }
                // The order is to update the offset, persist it, then notify, so listeners are
                // only told about progress that has already been stored.
                uploader.setCompletedSize(newOffset);
                uploader.getTransferStore().save(uploader);
                uploader.notifyProgress();
            } catch (AppException e) {
                state.abortChunkUploading(uploader, e);
            } catch (IOException e) {
                state.abortChunkUploading(uploader, e);
            } catch (StoreException e) {
                state.abortChunkUploading(uploader, e);
            } catch (FileModifiedException e) {
                state.abortChunkUploading(uploader, e);
            }
        }
    }

    /**
     * This logic always reports the transfer as resumable, whatever the uploader or state.
     */
    @Override
    public boolean resumable(KiiUploaderImpl uploader, UPState state)
            throws TerminatedException, SuspendedException {
        // Resumable transfer is always supported.
        return true;
    }

    @Override
    public void commitUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException {
        
        if (this.cancelled) {
            return;
        }
        
        try {
            // The commit request has no body. It only needs the upload id from startUpload and a
            // fresh bearer token.
            HttpPost post = this.createCommitRequest(uploader.getUploadId(), getAuthorizationHeader(uploader.getContext()));
            HttpClient client = httpClientFactory.createClient();
            HttpResponse response = client.execute(post);
            // The cast assumes the holder source is an UploadHolderImpl, and a different holder
            // type fails with ClassCastException. The id from the 201 response becomes its
            // sourcePath.
            UploadHolderImpl holder = (UploadHolderImpl)uploader.getFileHolderSource();
            holder.sourcePath = parseCommitResponse(response);
            // The stored record is removed only after a successful commit. On any failure above it
            // stays, so the upload can be committed again later.
            uploader.getTransferStore().remove(uploader);
        } catch (AppException e) {
            state.abortCommit(uploader, e);
        } catch (IOException e) {
            state.abortCommit(uploader, e);
        } catch (StoreException e) {
            state.abortCommit(uploader, e);
        }
    }

    /**
     * IOExceptions, including a missing source file, are retryable. An UndefinedException is
     * retryable unless its status is 416 or 406, so a 500 from the server counts as recoverable.
     * Any other error is not.
     */
    @Override
    public boolean isRecoverble(Throwable error) {
        boolean result;
        if (error instanceof IOException) {
            result = true;
        } else if (error instanceof UndefinedException) {
            int status = ((UndefinedException)error).getStatus();
            if (status == 416 || 
                    status == 406) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }
    
    private HttpPost createStartRequest(KiiUploaderImpl uploader) throws IOException {

        // Initialization is checked before the app id and key are read for the headers.
        Utils.checkInitialize(false);
        HttpPost post = new HttpPost(getUploadsUri());
        // set header parameters
        post.setHeader("Authorization", getAuthorizationHeader(uploader.getContext()));
        post.setHeader("x-kii-appid", Kii.getAppId());
        post.setHeader("x-kii-appkey", Kii.getAppKey());
        // The client hash of the source file sent here is sent again as if-match with every chunk.
        post.setHeader("x-kii-client-hash", uploader.getHashGenerator().getHash(uploader.getSourceFile()));
        
        // build request body from the source file's metadata
        String content = buildUploadMetadata(uploader.getSourceFile()).toString();
        
        
        Log.v(TAG, "request body: " + content);
        // The body is the metadata JSON encoded as UTF-8, under a vendor JSON content type.
        StringEntity entity = new StringEntity(content, "UTF8");
        entity.setContentType("application/vnd.com.kii.sync.Generic2+json");
        post.setEntity(entity);
        return post;
    }

    /**
     * The body is read before the status is checked, so it can go into any exception. A 3xx status
     * becomes a RedirectionException, and only a 200 response yields a result.
     */
    private String parseUploadId(HttpResponse response) throws AppException, IOException {
        if (response == null) {
            throw new IOException("failed to get response.");
        }
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            // A 200 body that is not JSON or lacks uploadID ends in
            // IllegalKiiBaseObjectFormatException through the JSONException catch.
            String body = EntityUtils.toString(entity);
            
            int statusCode = statusLine.getStatusCode();
            if (300 <= statusCode && statusCode < 400) {
                throw new RedirectionException("Redirected by network.");
            }

            switch (statusCode) {
            case 200:
                JSONObject json = new JSONObject(body);
                return json.getString("uploadID");
            case 400:
                // Only this exact body text marks a token failure and becomes
                // UnauthorizedException. Any other 400 is reported as invalid JSON.
                if ("Cant get valid address from access token.".equals(body)) {
                    throw new UnauthorizedException("Unauthorized access", null, body);
                } else {
                    BadRequestException.Reason reason = BadRequestException.Reason.INVALID_JSON;
                    throw new BadRequestException(reason.toString(), null, reason, body);
                }
            default:
                // Unexpected statuses keep their code in UndefinedException, which is where
                // isRecoverble reads it.
                throw new UndefinedException(statusCode, body);
            }
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        } finally {
            if(entity != null){
                // The entity is consumed even when an exception is thrown, which releases the
                // underlying connection.
                entity.consumeContent();
            }
        }
    }

    /**
     * Both timestamps come from the file's last-modified time in milliseconds, and both they and
     * Size are written as decimal strings.
     */
    private JSONObject buildUploadMetadata(File sourceFile) throws IOException {
        
        JSONObject json = new JSONObject();
        try {
            json.put("CreationTime", Long.toString(sourceFile.lastModified()));
            json.put("UpdateTime",   Long.toString(sourceFile.lastModified()));

            // The MIME type is chosen only from the file name's suffix, never from the file
            // content.
            String mimeType = PhotoColleMIMEUtil.getMIMETypeByExtension(MimeUtil.getSuffixOfFile(sourceFile.getName()));
            // An unsupported type throws RuntimeException, which none of startUpload's catch
            // blocks handle, so it escapes that method.
            FileType type = fileTypeFromMime(mimeType);
            
            json.put("MimeType", mimeType);
            json.put("Type", type.getLabel());
            json.put("Title", sourceFile.getName());
            json.put("UniqueKey", buildUniqueKey(sourceFile, type));
            json.put("VirtualRoot", "docomo");
            json.put("Size", Long.toString(sourceFile.length()));
            return json;
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    /**
     * Two JPEG types map to IMAGE and six video types map to VIDEO. Anything else, including null,
     * throws.
     */
    private static FileType fileTypeFromMime(String mimeType) {
        FileType result = null;
        if ("image/jpeg".equals(mimeType)
                || "image/pjpeg".equals(mimeType)) {
            result = FileType.IMAGE;
        } else if ("video/3gpp".equals(mimeType)
                || "video/avi".equals(mimeType)
                || "video/quicktime".equals(mimeType)
                || "video/mp4".equals(mimeType)
                || "video/vnd.mts".equals(mimeType)
                || "video/mpeg".equals(mimeType)) {
            result = FileType.VIDEO;
        } else {
            throw new RuntimeException("Unsupported MIME type: " + mimeType);
        }
        return result;
    }
    
    /**
     * The key has the form name_stamp_size, where stamp is 17 digits. A video, or an image with no
     * EXIF date, gives "a.mp4_" plus 17 zeros plus "_2048" for a 2048-byte file.
     */
    private static String buildUniqueKey(File sourceFile, FileType type) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(sourceFile.getName());
        builder.append('_');
        switch (type) {
        case IMAGE:
            // Reading EXIF opens the file, so an unreadable image raises IOException here.
            ExifInterface exifInterface = new ExifInterface(sourceFile.getPath());
            String exifDatetime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            if (exifDatetime != null){
                // An EXIF date of the form "YYYY:MM:DD HH:MM:SS" loses its colons and space and
                // becomes 14 digits, and "000" pads it to the same 17 digits as the zero fill.
                builder.append(exifDatetime.replaceAll("[: ]", ""));
                builder.append("000");
            } else {
                builder.append("00000000000000000");
            }
            break;
        case VIDEO:
            builder.append("00000000000000000");
            break;
        default:
            throw new RuntimeException("Unsupported FileType error.");
        }
        builder.append('_');
        builder.append(sourceFile.length());
        return builder.toString();
    }
    
    private static URI getUploadsUri() {
        return buildUploadsUri();
    }
    private static URI buildUploadsUri() {
        URI uri;
        try {
            String baseUrl = _KiiCloudPhotoColleInternalBridge.getBaseUrl();
            // The path is appended to the base URL supplied by the bridge, and a malformed result
            // is rethrown unchecked.
            uri = new URL(baseUrl + "/app/dcm_slb/api/0.8/Generic2/uploads").toURI();
        } catch (MalformedURLException e) {
            throw new RuntimeException("URL is abnormal", e);
        } catch (URISyntaxException e) {
            throw new RuntimeException("URL is abnormal", e);
        }
        return uri;
    }    

    /**
     * One chunk is copied from the completed offset into a private temp file and sent with PUT,
     * and the new offset is returned. With 2500000 bytes in total and 1048576-byte chunks, the
     * third call starts at 2097152, sends 402848 bytes and returns 2500000.
     */
    private long uploadChunk(KiiUploaderImpl uploader)
            throws AppException, IOException {
        
        long offset = uploader.getCompletedSize();
        long totalSize = uploader.getTotalSize();
        final File sourceFile = uploader.getSourceFile();
        // A vanished source file throws FileNotFoundException, which is an IOException, so
        // isRecoverble treats it as retryable.
        if (!sourceFile.exists()) throw new FileNotFoundException("source file does not exist");
        
        
        final String mimeType = PhotoColleMIMEUtil.getMIMETypeByExtension(MimeUtil.getSuffixOfFile(sourceFile.getName()));
        int chunkSize = uploader.getChunkSize();
        // The temp name is based on the current time in milliseconds, and the same name is used
        // both to write the file and to delete it.
        final String tempName = "temp" + System.currentTimeMillis();
        File tempFile = writeTempChunk(uploader.getContext(), sourceFile, tempName, offset, chunkSize);
        try {
            // The length fits an int because writeTempChunk never writes more than the int chunk
            // size.
            int length = (int)tempFile.length();
            // Nothing is read when the offset is at or past the end of the file, for example after
            // it was truncated, and that case is reported as an IOException.
            if (length <= 0) {
                throw new IOException("Can not read content.");
            }
            
            //-----
            // upload chunk
            final String contentRange = buildContentRange(offset, totalSize, length);
            // The hash is recomputed for every chunk and sent as if-match, so every chunk carries
            // the file's current hash.
            final String sourceFileHash = uploader.getHashGenerator().getHash(uploader.getSourceFile());
            HttpPut put = createChunkRequest(uploader.getUploadId(), 
                    mimeType, 
                    contentRange,
                    sourceFileHash,
                    tempFile,
                    getAuthorizationHeader(uploader.getContext()));
            HttpResponse response = httpClientFactory.createClient().execute(put);
            checkChunkResponse(response);
            
            // The offset advances by the bytes actually written, which is less than the chunk size
            // on the last chunk.
            return offset + length;
        } finally {
            // The finally block deletes the temp file whether the PUT succeeded or threw.
            uploader.getContext().deleteFile(tempName);
        } 
    }
    private HttpPut createChunkRequest(String uploadId, String mimeType, String contentRange, String sourceFileHash, File fileEntity, String authHeader) {

        Utils.checkInitialize(false);
        // The data URI embeds the upload id from startUpload.
        HttpPut put = new HttpPut(buildUploadDataUri(uploadId));
        
        // set header parameters
        put.setHeader("Authorization", authHeader);
        put.setHeader("x-kii-appid", Kii.getAppId());
        put.setHeader("x-kii-appkey", Kii.getAppKey());
        put.setHeader("content-type", mimeType);
        put.setHeader("content-range", contentRange);
        put.setHeader("if-match", sourceFileHash);
        
        // build request body from fileEntity
        FileEntity entity = new FileEntity(fileEntity, mimeType);
        entity.setContentType(mimeType);
        put.setEntity(entity);
        return put;
    }
    /**
     * Only 204 counts as success. The body may be null when the response has no entity, and it is
     * still passed into the exceptions.
     */
    private void checkChunkResponse(HttpResponse response) throws AppException, IOException{
        if (response == null) {
            throw new IOException("failed to get response.");
        }
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            
            String body = null;
            if (entity != null) {
                body = EntityUtils.toString(entity);
            }
            
            int statusCode = statusLine.getStatusCode();
            if (300 <= statusCode && statusCode < 400) {
                throw new RedirectionException("Redirected by network.");
            }

            switch (statusCode) {
            case 204:
                break;
            case 400:
                if ("Cant get valid address from access token.".equals(body)) {
                    throw new UnauthorizedException("Unauthorized access", null, body);
                } else {
                    // Here a 400 that is not the token error is reported as invalid input data
                    // rather than invalid JSON.
                    BadRequestException.Reason reason = BadRequestException.Reason.INVALID_INPUT_DATA;
                    throw new BadRequestException(reason.toString(), null, reason, body);
                }
            case 404:
                NotFoundException.Reason reason = NotFoundException.Reason.OBJECT_NOT_FOUND;
                throw new NotFoundException(reason.toString(), null, reason, body);
            case 409:
                ConflictException.Reason conflictReason = ConflictException.Reason.OBJECT_ALREADY_EXISTS;
                throw new ConflictException(conflictReason.toString(), null, conflictReason, body);
            default:
                // Other statuses, including 406 and 416, become UndefinedException so that
                // isRecoverble can classify them by code.
                throw new UndefinedException(statusCode, body);
            }
        } finally {
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }
    private static URI buildUploadDataUri(String uploadId) {
        URI uri;
        try {
            // The id is appended without encoding, giving uploads/{id}/data under the uploads URI.
            uri = new URI(buildUploadsUri().toString() + "/" + uploadId + "/data");
        } catch (URISyntaxException e) {
            throw new RuntimeException("fail to get upload uri", e);
        }
        return uri;
    }

    private HttpPost createCommitRequest(String uploadId, String authHeader) {
        
        Utils.checkInitialize(false);
        HttpPost post = new HttpPost(buildCommitUri(uploadId));
        
        // set header parameters
        post.setHeader("Authorization", authHeader);
        post.setHeader("x-kii-appid", Kii.getAppId());
        post.setHeader("x-kii-appkey", Kii.getAppKey());
        return post;
    }
    
    /**
     * A 201 response returns its "id" field. A 400 that is not the token error becomes
     * UndefinedException(400), which isRecoverble treats as retryable, and 420 means storage is
     * full.
     */
    private String parseCommitResponse(HttpResponse response) throws AppException, IOException {
        if (response == null) {
            throw new IOException("failed to get response.");
        }
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            String body = EntityUtils.toString(entity);
            
            int statusCode = statusLine.getStatusCode();
            if (300 <= statusCode && statusCode < 400) {
                throw new RedirectionException("Redirected by network.");
            }

            switch (statusCode) {
            case 201:
                JSONObject json = new JSONObject(body);
                return json.getString("id");
            case 400:
                if ("Cant get valid address from access token.".equals(body)) {
                    throw new UnauthorizedException("Unauthorized access", null, body);
                } else {
                    throw new UndefinedException(statusCode, body);
                }
            case 404:
                NotFoundException.Reason reason = NotFoundException.Reason.OBJECT_NOT_FOUND;
                throw new NotFoundException(reason.toString(), null, reason, body);
            case 409:
                ConflictException.Reason conflictReason = ConflictException.Reason.OBJECT_ALREADY_EXISTS;
                throw new ConflictException(conflictReason.toString(), null, conflictReason, body);
            case 420:
                throw new CloudStorageFullException(body);
            default:
                throw new UndefinedException(statusCode, body);
            }
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        } finally {
            if(entity != null){
                entity.consumeContent();
            }
        }
    }
    
    /**
     * Copies at most chunkSize bytes after skipping offset bytes, and stops early at end of file.
     * With a 10000-byte chunk, the first 8192-byte read is written whole and the second read
     * writes only 8192 - (16384 - 10000) = 1808 bytes.
     */
    private static File writeTempChunk(Context context, final File sourceFile, String tempName, long offset, int chunkSize) throws IOException {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        
        try {
            // The temp file is app-private and lives in getFilesDir, which is where the returned
            // File points.
            FileOutputStream fileOut = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            os = new BufferedOutputStream(fileOut);
            is = new BufferedInputStream(new FileInputStream(sourceFile));
            is.skip(offset);
            
            int numRead = 0;
            byte[] buf = new byte[8192];
            int length = chunkSize;
            while (numRead < length) {
                int i = is.read(buf);
                if (i < 0)
                    break;
                numRead += i;
                if (numRead >= length) {
                    // Read complete.
                    os.write(buf, 0, i - (numRead - length));
                    numRead = length;
                } else {
                    os.write(buf, 0, i);
                }
            }
            // The buffer is flushed before the File is returned, so its length already reflects
            // every byte written.
            os.flush();
            return new File(context.getFilesDir(), tempName);
        } finally {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
            } catch (IOException ignore) {
            }
        }
    }
    
    /**
     * The end is inclusive: offset 0 with length 1048576 and total 2500000 gives
     * "bytes=0-1048575/2500000".
     */
    private static String buildContentRange(long offset, long totalSize, int length) {
        StringBuilder buf = new StringBuilder();
        buf.append("bytes").append("=");
        buf.append(offset).append("-").append(offset + length - 1).append("/").append(totalSize);
        return buf.toString();
    }
    
    private static URI buildCommitUri(String uploadId) {
        URI uri;
        try {
            // Commit goes to uploads/{id}/status/committed under the same base URI as the other
            // requests.
            uri = new URI(buildUploadsUri().toString() + "/" + uploadId + "/status/committed");
        } catch (URISyntaxException e) {
            throw new RuntimeException("fail to get commit uri", e);
        }
        return uri;
    }
    
    /**
     * A token is fetched for each request rather than cached, so every request uses whatever token
     * the authentication context holds at that moment.
     */
    private static String getAuthorizationHeader(Context context) {
        String token = _PhotoColleInternalBridge.getPhotoColleConnect()
            .getKiiCloudPhotocolle(context)
            .getAuthenticationContext()
            .getAccessToken();
        return "Bearer " + token;
    }

}
