/*
 * Builds and sends the HTTP requests for chunked uploads and downloads of an object body. Each
 * request targets a URI derived from the holder or file URI through Utils.getUFEUri and carries
 * the bearer token plus the app id and key headers. An upload runs in this order: requestUploadId
 * stores an upload id on the uploader, uploadChunk is called repeatedly and returns the new
 * completed offset each time, and commitUpload finalises the upload under that same id. Downloads
 * fetch one byte range per call with downloadChunk, and fetchEtag and getBodyLength read the
 * remote body's metadata.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("static-access")
public class ResumableTransferApi {
    
    private static final String TAG = "ResumableTransferApi";
    
    static void requestUploadId(KiiUploaderImpl uploader)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException {
        // Every upload request is rooted at the URI derived from the holder, and the upload id is
        // appended to it after the body/uploads segments.
        String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        
        HttpPost request = new HttpPost(Utils.path(
                ufeUri, "body", "uploads"));
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        request.setHeader("Content-Type", "application/vnd.kii.StartObjectBodyUploadrequest+json");
        
        // The hash of the local source file is sent with the start request. Its result comes back
        // later as the ETag read by fetchUploadedHash.
        JSONObject hash = new JSONObject();
        String clientHash = uploader.getHashGenerator().getHash(
                uploader.getSourceFile());
        try {
            hash.put("clientHash", clientHash);
        } catch (JSONException e1) {
            throw new RuntimeException("Unexpected error", e1);
        }
        
        String entityToCloud = hash.toString();
        Log.v(TAG, "request body: " + hash.toString());
        // The JSON body is sent as UTF-8 text with an application/json entity type.
        StringEntity entity = new StringEntity(entityToCloud, "UTF8");
        entity.setContentType("application/json");
        request.setEntity(entity);
        
        ApiResponse res = KiiCloudEngine.httpRequest(request);
        try {
            // A response body that is not JSON, or that lacks uploadID, surfaces as
            // IllegalKiiBaseObjectFormatException, and in that case no upload id is stored.
            JSONObject respObj = new JSONObject(res.body);
            String uploadId = respObj.getString("uploadID");
            uploader.setUploadId(uploadId);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
    
    static long uploadChunk(KiiUploaderImpl uploader) throws BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {
        // The completed size is where the next chunk starts, both when reading the file and in the
        // Content-Range header.
        long completedInBytes = uploader.getCompletedSize();
        long totalInBytes = uploader.getTotalSize();
        
        Log.v(TAG, "completedBytes:" + completedInBytes + " total:"
                + totalInBytes);
        File file = uploader.getSourceFile();
        // The source file is checked before each chunk, so deleting it during a suspended upload
        // fails the next chunk with FileNotFoundException.
        if (!file.exists()) {
            throw new FileNotFoundException("source file does not exist");
        }
        String mimeType = MimeUtil.getInfoByFile(file);
        int chunkSize = uploader.getChunkSize();
        
        BufferedInputStream bif = null;
        // The chunk is first copied to a temporary file in the app's private storage. The file is
        // named from the current time and deleted in the finally block.
        String tempFilename = "temp" + System.currentTimeMillis();
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = uploader.getContext().openFileOutput(tempFilename,
                    Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos);
            bif = new BufferedInputStream(new FileInputStream(file));
            // Skipping the completed bytes positions the read at the start of the next chunk.
            bif.skip(completedInBytes);
            byte[] buffer = new byte[8192];
            int readTotal = 0;
            // Reads in 8192-byte blocks until chunkSize bytes have been copied or the file ends.
            while (readTotal < chunkSize) {
                int readlen = bif.read(buffer);
                if (readlen < 0) {
                    // reached to end
                    break;
                }
                readTotal += readlen;
                Log.v(TAG, "readlen: " + readlen);
                // The last block is trimmed so the chunk is exactly chunkSize. For example, with
                // chunkSize 10000, the first read of 8192 is written whole. On the second read of
                // 8192, readTotal reaches 16384, so only 8192 - (16384 - 10000) = 1808 bytes are
                // written and readTotal is clamped to 10000.
                if (readTotal >= chunkSize) {
                    bos.write(buffer, 0, readlen - (readTotal - chunkSize));
                    readTotal = chunkSize;
                } else {
                    bos.write(buffer, 0, readlen);
                }
            }
            bos.flush();
            
            Log.v(TAG, "read total :" + readTotal);
            // Zero bytes read means the skip reached the end of the file, or the file is empty.
            // Nothing is sent in that case.
            if (readTotal <= 0) {
                throw new IOException("Can not read content.");
            }
            
            String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
            HttpPut request = new HttpPut(Utils.path(ufeUri,
                    "body", "uploads", uploader.getUploadId(),
                    "data"));
            KiiCloudEngine.setAuthBearer(request);
            request.setHeader("X-Kii-AppID", Kii.getAppId());
            request.setHeader("X-Kii-AppKey", Kii.getAppKey());
            request.setHeader("Content-Type", mimeType);
            // Describes this chunk's position in the whole body. See getContentRange.
            request.setHeader("Content-Range", getContentRange(completedInBytes,
                    totalInBytes, readTotal));
            // The entity points at the same file openFileOutput wrote, which lives in the app's
            // files directory under tempFilename.
            FileEntity entity = new FileEntity(new File(uploader.getContext().getFilesDir(),
                    tempFilename), mimeType);
            entity.setContentType(mimeType);
            request.setEntity(entity);
            
            KiiCloudEngine.httpRequest(request);
            
            // The offset advances only after httpRequest returns, so a failed request leaves the
            // caller's completed size where it was.
            completedInBytes += readTotal;
            return completedInBytes;
        } finally {

            try {
                if (bif != null) {
                    bif.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
            
            // Deletion runs whether or not the request succeeded, after both streams are closed.
            uploader.getContext().deleteFile(tempFilename);
        }
    }
    
    static void commitUpload(KiiUploaderImpl uploader) throws BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {
        String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        // Posting to the committed status path under the upload id finalises the upload. Its
        // response body is not read.
        HttpPost request = new HttpPost(Utils.path(ufeUri,
                "body", "uploads", uploader.getUploadId(),
                "status", "committed"));
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        KiiCloudEngine.httpRequest(request);
    }
    

    static String fetchUploadedHash(KiiUploaderImpl uploader) throws BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {
        String ufeUri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        // A HEAD request on the upload resource reads back its ETag, the hash the service recorded
        // for the uploaded data.
        HttpHead request = new HttpHead(Utils.path(ufeUri,
                "body", "uploads", uploader.getUploadId()));
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        ApiResponse res = KiiCloudEngine.httpRequest(request);
        return res.eTag;
    }
    
    private static String getContentRange(
            long completedInBytes, long totalInBytes, int readInBytes) {
        // Builds an inclusive byte range over the total. For example, completed 10000, read 5000
        // and total 20000 give "bytes=10000-14999/20000".
        StringBuilder sb = new StringBuilder();
        sb.append("bytes=");
        sb.append(completedInBytes).append('-');
        sb.append(completedInBytes + readInBytes - 1);
        sb.append('/');
        sb.append(totalInBytes);
        return sb.toString();
    }
    
    /**
     * Same inclusive range without the total. For example, completed 20000 and read 5000 give
     * "bytes=20000-24999".
     */
    private static String getDownloadRange(
            long completedInBytes, int readInBytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("bytes=");
        sb.append(completedInBytes).append('-');
        sb.append(completedInBytes + readInBytes - 1);
        return sb.toString();
    }
    
    /**
     * Download
     */
    static long downloadChunk(KiiDownloaderImpl downloader, DownloaderCommonLogic logic)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException, FileModifiedException {
        
        long completedInBytes = downloader.getCompletedBytes();
        long totalInBytes = downloader.getTotalBytes();
        int chunkSize = downloader.getChunkSize();
        
        // The request size is the smaller of the remaining bytes and chunkSize. With total 25000,
        // completed 20000 and chunkSize 10000, remain is 5000, so 5000 bytes are requested. The
        // cast to int is bounded by chunkSize.
        long remain = totalInBytes - completedInBytes;
        int bytesToReceive = (int) ((remain < chunkSize) ? remain : chunkSize);
        Log.v(TAG, "bytesToReceive: " + bytesToReceive);
        
        String ufeUri = Utils.getUFEUri(downloader.getFileUri()).toString();
        
        final HttpGet request = new HttpGet(Utils.path(ufeUri,
                "body"));
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("Range", getDownloadRange(completedInBytes,
                bytesToReceive));
        
        // The engine writes the received range into the destination file, starting at the
        // completed offset, and takes the logic object along with the request.
        ApiResponse response = KiiCloudEngine.downloadFileByChunkRequest(
                downloader.getDestFile().getAbsolutePath(), request,
                completedInBytes, logic);
        String eTag = response.eTag;
        // The ETag of each chunk response is kept on the downloader.
        downloader.setEtag(eTag);
        // The new offset is derived from the requested range, so the last chunk ends exactly at
        // the total. In the example above it returns 25000.
        return completedInBytes + bytesToReceive;
    }
    
    static String fetchEtag(KiiDownloaderImpl downloader)
            throws BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, IOException {
        String ufeUri = Utils.getUFEUri(downloader.getFileUri()).toString();
        HttpHead request = new HttpHead(Utils.path(ufeUri,
                "body"));
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        
        // A HEAD request on the body returns only headers, and the ETag is read from them.
        ApiResponse res = KiiCloudEngine.httpRequest(request);
        return res.eTag;
    }
    
    static long getBodyLength(KiiDownloaderImpl downloader)
            throws IOException, BadRequestException, UnauthorizedException,
            ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        String ufeUri = Utils.getUFEUri(downloader.getFileUri()).toString();
        // This GET goes to the object URI itself, not to its body path, and reads the object's
        // JSON metadata.
        HttpGet request = new HttpGet(ufeUri);
        KiiCloudEngine.setAuthBearer(request);
        request.setHeader("X-Kii-AppID", Kii.getAppId());
        request.setHeader("X-Kii-AppKey", Kii.getAppKey());
        ApiResponse response = KiiCloudEngine.httpRequest(request);
        try {
            JSONObject json = new JSONObject(response.body);
            // A missing size field yields 0, and non-JSON content yields
            // IllegalKiiBaseObjectFormatException.
            return json.optLong("size", 0);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }
}
