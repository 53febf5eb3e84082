/*
 * Uploads a local image or video file in resumable chunks to a remote upload service over HTTP, as
 * the upload logic driven by an uploader and its state object. The work runs in three steps.
 * startUpload posts JSON metadata and stores the returned upload ID. chunkUpload repeatedly copies
 * the next slice of the file into a private temporary file and PUTs it with a content-range
 * header. commitUpload posts to the commit URI and records the returned data ID. After each step
 * the uploader is saved to its transfer store, and the entry is removed once the commit succeeds;
 * a shared cancelled flag checked between steps stops further saving.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.media.ExifInterface;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage._KiiInstanceManager;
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
import com.brivelor.cloud.storage.photocolle.KiiCloudPhotoColle;
import com.brivelor.cloud.storage.photocolle.PhotoColleSocialConnect;
import com.brivelor.cloud.storage.photocolle._KiiCloudPhotoColleInternalBridge;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;
import com.brivelor.sdk.photocolle.AuthenticateCallback;
import com.brivelor.sdk.photocolle.AuthenticationContext;
import com.brivelor.sdk.photocolle.Authority;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors are not thrown straight out: each public step passes them to the matching abort method of
 * the UPState it was given, and isRecoverble sorts them into retryable and final.
 */
class PhotoColleUploaderLogic implements UploaderLogic {
	
	private static final String TAG = "PhotoColleUploaderLogic";

	/**
	 * One factory is shared by all instances; each request asks it for a fresh client.
	 */
	private static final _HttpClientFactory CLIENT_FACTORY = new _HttpClientFactory();
	
	/**
	 * Set only by setCancelled and never cleared, so once cancelled every step of this instance
	 * returns at its next check.
	 */
	private boolean cancelled = false;

	@Override
	public void setCancelled() {
		this.cancelled = true;
	}
	
	@Override
	public void startUpload(KiiUploaderImpl uploader, UPState state) 
		throws TerminatedException {
		// Guard
		if (cancelled) {
			return;
		}
		// The upload ID is set on the uploader before the cancel check, but it is only persisted
		// if the transfer is still live.
		try {
			// create request
			HttpPost request = createStartUploadRequest(uploader);
			// execute request
			HttpResponse response = CLIENT_FACTORY.createClient().execute(request);
			// get upload ID from response
			uploader.setUploadId(getUploadID(response));
			// Guard
			if (cancelled) {
				// Checked after the response so a transfer cancelled while the request was in
				// flight does not save the new upload ID.
				return;
			}
			// save
			uploader.getTransferStore().save(uploader);
		} catch (StoreException e) {
			// Checked exceptions from the request, the response or the store all end the start
			// step through the same abort call.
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
		
		// Each pass sends one chunk starting at the uploader's completed offset; if an abort call
		// returns normally the offset was not advanced, so the next pass retries the same chunk.
		while (!uploader.hasAllChunkSent()) {
			// Guard
			if (cancelled) {
				return;
			}
			try {
				// file modification probe
				if (uploader.hasFileChangeFromInitiation()) {
					// Thrown inside the try so a changed source file is reported through
					// abortChunkUploading like any other chunk failure.
					throw new FileModifiedException("File body has been changed.");
				}
				
				// Returns the new offset, the old one plus the bytes just sent.
				long completedInBytes = upload(uploader);
				// Guard
				if (cancelled) {
					// Returning here leaves the stored offset at the last saved chunk, so a resume
					// would send this chunk again.
					return;
				}
				// The offset is updated before saving so the store always records exactly the
				// bytes the server has accepted.
				uploader.setCompletedInBytes(completedInBytes);
				// save status
				uploader.getTransferStore().save(uploader);
				// call progress callback
				uploader.executeProgressCallbackOnMainThread();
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

	@Override
	public boolean resumable(KiiUploaderImpl uploader, UPState state)
			throws TerminatedException, SuspendedException {
		return true;
	}

	@Override
	public void commitUpload(KiiUploaderImpl uploader, UPState state)
			throws SuspendedException, TerminatedException {
		
		// Guard
		if (cancelled) {
			return;
		}
		// The commit carries no body; the server replies with the ID of the stored data.
		try {
			// create request
			HttpPost request = createCommitRequest(uploader.getUploadId(),
					generateAccessToken(uploader.getContext()));
			// execute request
			HttpResponse response = CLIENT_FACTORY.createClient().execute(request);
			// get data ID
			PhotoColleFileHolder fileHolder = (PhotoColleFileHolder) uploader.getFileHolderInternal();
			// The uploader's file holder must be a PhotoColleFileHolder, or the cast fails. The
			// store entry is removed only after the data ID is recorded.
			fileHolder.dataId = getDataId(response);
			// remove
			uploader.getTransferStore().remove(uploader);
		} catch (AppException e) {
			state.abortCommit(uploader, e);
		} catch (IOException e) {
			state.abortCommit(uploader, e);
		} catch (StoreException e) {
			state.abortCommit(uploader, e);
		}
	}

	@Override
	public boolean isRecoverble(Throwable error) {
		
		// Network and stream failures count as retryable.
		if (error instanceof IOException) {
			return true;
		}
		if (error instanceof UndefinedException) {
			int status = ((UndefinedException) error).getStatus();
			// Unclassified HTTP failures are retryable unless the status is 416 or 406; every
			// other error type is final.
			return !(status == 416 || status == 406);
		}
		return false;
	}
	
	// ********** Start upload process **********
	private HttpPost createStartUploadRequest(KiiUploaderImpl uploader) throws IOException {
		
		Utils.checkInitialize(false);
		
		// Start requests go to the base uploads URI itself, with no upload ID in the path.
		HttpPost request = new HttpPost(getStartUploadURI());
		request.setHeader("Authorization",
				generateAccessToken(uploader.getContext()));
		request.setHeader("x-kii-appid", Kii.getAppId()); 
		request.setHeader("x-kii-appkey", Kii.getAppKey());
		// The hash covers the whole source file; chunk PUTs send the same hash in if-match.
		request.setHeader("x-kii-client-hash", uploader.getHashGenerator().getHash(uploader.getSourceFile()));
		
		String innerEntity = createMetaInfo(uploader.getSourceFile()).toString();
		Log.v(TAG, "request body: " + innerEntity);
		// The metadata JSON is sent as a UTF-8 string with a vendor JSON content type.
		StringEntity entity = new StringEntity(innerEntity, "UTF8");
		entity.setContentType("application/vnd.com.kii.sync.Generic2+json");
		request.setEntity(entity);
		
		return request;
	}
	
	private String getUploadID(HttpResponse response) 
			throws AppException, IOException {
		
		// A missing response is reported as an IOException so isRecoverble treats it as retryable.
		if (response == null) {
			throw new IOException("failed to get response.");
		}
		
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			String body = EntityUtils.toString(entity);
			
			int status = statusLine.getStatusCode();
			// Any 3xx status is treated as an error rather than followed.
			if (300 <= status && status < 400) {
				throw new RedirectionException("Redirected by network.");
			}
						
			switch (statusLine.getStatusCode()) {
			case HttpStatus.SC_OK:
				JSONObject respObj = new JSONObject(body);
				return respObj.getString("uploadID");
			case HttpStatus.SC_BAD_REQUEST:
				// A 400 whose body is exactly this text means the token was rejected and becomes
				// UnauthorizedException; any other 400 is reported as invalid JSON.
				if ("Cant get valid address from access token.".equals(body)) {
					throw new UnauthorizedException("Unauthorized access", null, body);
				} else {
					throw new BadRequestException(BadRequestException.Reason.INVALID_JSON.toString(), null,
							BadRequestException.Reason.INVALID_JSON, body);
				}
			default:
				throw new UndefinedException(status, body);
			}
		} catch (JSONException e) {
			// A 200 body that is not JSON or lacks uploadID is reported as a format error.
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		} finally {
			if (entity != null) {
				// The entity is consumed on every path, including the exception paths, after its
				// body has been read into a string.
				entity.consumeContent();
			}
		}
	}
	
	private JSONObject createMetaInfo(File sourceFile) throws IOException {
		
		JSONObject retval = new JSONObject();
		try {
			// Both times use the file's last-modified time in milliseconds, sent as decimal
			// strings.
			retval.put("CreationTime", Long.toString(sourceFile.lastModified()));
			retval.put("UpdateTime", Long.toString(sourceFile.lastModified()));
			
			// The MIME type comes from the file name's suffix, and getType throws for anything
			// that is not a supported image or video type.
			String mimeType = PhotoColleMIMEUtil.getMIMETypeByExtension(MimeUtil.getSuffixOfFile(sourceFile.getName()));
			FileType type = getType(mimeType);
			retval.put("MimeType", mimeType);
			retval.put("Type", type.getLabel());
			retval.put("Title", sourceFile.getName());
			// The unique key combines name, timestamp and size; see getUniqueKey.
			retval.put("UniqueKey", getUniqueKey(sourceFile, type));
			retval.put("VirtualRoot", "docomo");
			retval.put("Size", Long.toString(sourceFile.length()));
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		}
		return retval;
	}
	
	private static FileType getType(String mimeType) {
		
		FileType retval = null;

		// Only JPEG variants map to IMAGE and six video types map to VIDEO.
		if ("image/jpeg".equals(mimeType)
				|| "image/pjpeg".equals(mimeType)) {
			retval = FileType.IMAGE;
		} else if ("video/3gpp".equals(mimeType)
				|| "video/avi".equals(mimeType)
				|| "video/quicktime".equals(mimeType)
				|| "video/mp4".equals(mimeType)
				|| "video/vnd.mts".equals(mimeType)
				|| "video/mpeg".equals(mimeType)) {
			retval = FileType.VIDEO;
		} else {
			// This unchecked exception is not among the types caught in startUpload, so it
			// propagates out of that method.
			throw new RuntimeException("Unsupported MIME type: " + mimeType);
		}
		return retval;
	}
	
	private static String getUniqueKey(File file, FileType type) 
		throws IOException {
		
		// Builds "name_stamp_size", for example "a.jpg_" then 17 stamp digits then "_2048" for a
		// 2048-byte file.
		StringBuilder builder = new StringBuilder();
		builder.append(file.getName());
		builder.append('_');
		switch (type) {
		case IMAGE:
			ExifInterface exif = new ExifInterface(file.getPath());
			String dateTime = exif.getAttribute("DateTime");
			if (dateTime != null) {
				// An EXIF DateTime of the form "YYYY:MM:DD HH:MM:SS" loses its colons and space,
				// leaving 14 digits; the appended "000" makes 17.
				dateTime = dateTime.replaceAll("[: ]", "");
				builder.append(dateTime);
				builder.append("000");
			} else {
				// The placeholder has the same 17 digits as a stamp, so keys keep one shape
				// whether or not EXIF data is present.
				builder.append("00000000000000000");
			}
			break;
		case VIDEO:
			// Videos are not read for a date and always get the placeholder stamp.
			builder.append("00000000000000000");
			break;
		default:
			throw new RuntimeException("Unsupported FileType error.");
		}
		builder.append('_');
		builder.append(file.length());
		
		return builder.toString();
	}
	
	private static URI getStartUploadURI() {
		return getBaseURI();
	}

	private static URI getBaseURI() {
		try {
			// A malformed base URL is turned into an unchecked exception, since no caller can
			// recover from it.
			return new URL(_KiiCloudPhotoColleInternalBridge.getBaseUrl()
					+ "/app/dcm_slb/api/0.8/Generic2/uploads").toURI();
		} catch (MalformedURLException e) {
			throw new RuntimeException("URL is abnormal", e);
		} catch (URISyntaxException e) {
			throw new RuntimeException("URL is abnormal", e);
		}
	}
	
	private long upload(KiiUploaderImpl uploader) throws AppException, IOException {

		// read from local file
		long completedInBytes = uploader.getCompletedInBytes();
		// The total size stored on the uploader, not the current file length, is the total in the
		// content-range header.
		long totalInBytes = uploader.getTotalInBytes();
		File file = uploader.getSourceFile();
		// Reported as an IOException, so isRecoverble classes a missing source file as retryable.
		if (!file.exists()) {
			throw new FileNotFoundException("source file does not exist");
		}
		String mimeType = PhotoColleMIMEUtil
				.getMIMETypeByExtension(MimeUtil.getSuffixOfFile(file.getName()));

		// create temporary file for each shard
		int chunkSize = uploader.getChunkSize();
		// Named by the current time so each chunk gets its own private file, deleted in the
		// finally block.
		String tempFilename = "temp" + System.currentTimeMillis(); // temp name

		try {
			// Written inside the try, so a partly written file is deleted below too.
			File tmpFile = generateTemporaryChunkFileInPrivateArea(uploader.getContext(),
					file, tempFilename, completedInBytes, chunkSize);
			// The chunk file holds at most chunkSize bytes, which fits in an int.
			int readTotal = (int) tmpFile.length();
			// Zero bytes means nothing was left to read from the saved offset, so no empty PUT is
			// sent.
			if (readTotal <= 0) {
				throw new IOException("Can not read content.");
			}

			// create request
			HttpPut request = createUploadRequest(uploader.getUploadId(),
					mimeType,
					getContentRange(completedInBytes, totalInBytes, readTotal),
					uploader.getHashGenerator().getHash(uploader.getSourceFile()), 
					tmpFile, generateAccessToken(uploader.getContext()));

			// execute request
			HttpResponse response = CLIENT_FACTORY.createClient().execute(request);
			checkUploadResponse(response);
			
			// The offset moves forward only after checkUploadResponse accepts the chunk; any error
			// leaves the caller's offset unchanged.
			completedInBytes += readTotal;
		} finally {
			// delete temporary file
			uploader.getContext().deleteFile(tempFilename);
		}
		return completedInBytes;
	}

	private HttpPut createUploadRequest(final String uploadId,
			final String mimeType, final String range, final String hash, File file,
			final String accessToken) {
		
		Utils.checkInitialize(false);
		
		HttpPut request = new HttpPut(getUploadURI(uploadId));
		request.setHeader("Authorization", accessToken); 
		request.setHeader("x-kii-appid", Kii.getAppId()); 
		request.setHeader("x-kii-appkey", Kii.getAppKey());
		request.setHeader("content-type", mimeType);
		request.setHeader("content-range", range);
		// The server is given the whole-file hash to match against the upload it started.
		request.setHeader("if-match", hash);
		
		FileEntity entity = new FileEntity(file, mimeType);
		entity.setContentType(mimeType);
		request.setEntity(entity);
		return request;
	}
	
	private void checkUploadResponse(HttpResponse response)
			throws AppException, IOException {
		
		if (response == null) {
			throw new IOException("failed to get response.");
		}
		
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			// Unlike getUploadID, a missing entity is allowed here, since a successful reply
			// carries no body.
			String body = entity != null ? EntityUtils.toString(entity) : null;
			
			int status = statusLine.getStatusCode();
			if (300 <= status && status < 400) {
				throw new RedirectionException("Redirected by network.");
			}
			
			switch (statusLine.getStatusCode()) {
			// Only 204 counts as an accepted chunk; 400, 404 and 409 map to typed exceptions and
			// anything else to UndefinedException.
			case HttpStatus.SC_NO_CONTENT:
				break;
			case HttpStatus.SC_BAD_REQUEST: {
				if ("Cant get valid address from access token.".equals(body)) {
					throw new UnauthorizedException("Unauthorized access", 
							null, body);
				} else {
					BadRequestException.Reason reason = BadRequestException.Reason.INVALID_INPUT_DATA;
					throw new BadRequestException(reason.toString(), null, reason, body);
				}
			}
			case HttpStatus.SC_NOT_FOUND: {
				NotFoundException.Reason reason = NotFoundException.Reason.OBJECT_NOT_FOUND;
				throw new NotFoundException(reason.toString(), null, reason, body);
			}
			case HttpStatus.SC_CONFLICT: {
				ConflictException.Reason reason = ConflictException.Reason.OBJECT_ALREADY_EXISTS;
				throw new ConflictException(reason.toString(), null, reason, body);
			}
			default:
				throw new UndefinedException(status, body);
			}
		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
	
	private static URI getUploadURI(String uploadId){
		try {
			// Chunks are PUT to the uploads URI followed by the upload ID and "/data".
			return new URI(getBaseURI().toString() + "/" + uploadId + "/data");
		} catch (URISyntaxException e) {
			throw new RuntimeException("fail to get upload uri", e);
		}
	}
	
	// ********** Commit **********
	private HttpPost createCommitRequest(final String uploadId, 
			final String accessToken) {
		
		Utils.checkInitialize(false);
		
		HttpPost request = new HttpPost(getCommitURI(uploadId));
		request.setHeader("Authorization", accessToken);
		request.setHeader("x-kii-appid", Kii.getAppId());
		request.setHeader("x-kii-appkey",Kii.getAppKey());
		return request;
	}
	
	private String getDataId(HttpResponse response) 
			throws AppException, IOException {
		
		if (response == null) {
			throw new IOException("failed to get response.");
		}
		
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			String body = EntityUtils.toString(entity);
			
			int status = statusLine.getStatusCode();
			if (300 <= status && status < 400) {
				throw new RedirectionException("Redirected by network.");
			}
			
			switch (statusLine.getStatusCode()) {
			// Only 201 is success, and its JSON field "id" becomes the data ID.
			case HttpStatus.SC_CREATED:
				JSONObject respObj = new JSONObject(body);
				return respObj.getString("id");
			case HttpStatus.SC_BAD_REQUEST:
				if ("Cant get valid address from access token.".equals(body)) {
					throw new UnauthorizedException("Unauthorized access", 
							null, body);
				}
				// A 400 with any other body has no typed mapping here and is reported as an
				// unclassified failure, which isRecoverble treats as retryable.
				throw new UndefinedException(status, body);
			case HttpStatus.SC_CONFLICT: {
				ConflictException.Reason reason = ConflictException.Reason.OBJECT_ALREADY_EXISTS;
				throw new ConflictException(reason.toString(), null, reason, body);
			}
			case HttpStatus.SC_NOT_FOUND: {
				NotFoundException.Reason reason = NotFoundException.Reason.OBJECT_NOT_FOUND;
				throw new NotFoundException(reason.toString(), null, reason, body);
			}
			// Status 420 is read as the storage quota being full.
			case 420: throw new CloudStorageFullException(body);
			default:
				throw new UndefinedException(status, body);
			}
		
		} catch (JSONException e) {
			throw new IllegalKiiBaseObjectFormatException(e.getMessage());
		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
	
	// ********** Utils **********
	private static File generateTemporaryChunkFileInPrivateArea(Context context, 
			File sourceFile, String filename, long completedInBytes, int chunkSize) 
		throws IOException {
		
		BufferedInputStream bif = null;
		BufferedOutputStream bos = null;
		try {				
			// openFileOutput writes into the app's private files directory, the same place the
			// returned File points to.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			bos = new BufferedOutputStream(fos);
			bif = new BufferedInputStream(new FileInputStream(sourceFile));
			// Skipping to the saved offset makes each chunk start where the last accepted one
			// ended.
			bif.skip(completedInBytes);
			
			byte[] buffer = new byte[8192];
			int readTotal = 0;
			
			for (;;) {
				// Stops once chunkSize bytes are written or the source ends, whichever comes
				// first.
				if (readTotal >= chunkSize) {
					break;
				}
				int readlen = bif.read(buffer);
				if (readlen < 0) {
					break;
				}
				
				readTotal += readlen;
				if (readTotal >= chunkSize) {
					// write only the part of this buffer that fits in the chunk
					int diff = readlen - (readTotal - chunkSize);
					bos.write(buffer, 0, diff);
					
					// Clamped so the loop check stops at exactly chunkSize.
					readTotal = chunkSize;
				} else {
					bos.write(buffer, 0, readlen);
				}
			}
			
			bos.flush();
			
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
		}
		// Returns a File for the path openFileOutput wrote to, so its length is the chunk size.
		return new File(context.getFilesDir(), filename);
	}
	
	private static String getContentRange(long completedInBytes, long totalInBytes, int readInBytes) {
		// The end byte is inclusive; 1000 bytes from offset 0 of a 2500-byte file give
		// "bytes=0-999/2500".
		return "bytes=" + completedInBytes + "-" + (completedInBytes + readInBytes - 1) + "/" + totalInBytes;
	}
	
	private static URI getCommitURI(String uploadId){
		try {
			// Commits go to the upload's URI followed by "/status/committed".
			return new URI(getBaseURI().toString() + "/" + uploadId + "/status/committed");
		} catch (URISyntaxException e) {
			throw new RuntimeException("fail to get commit uri", e);
		}
	}
	
	private static String generateAccessToken(Context context) {
		// The auth context is taken from the shared instance manager, so all uploads share one
		// token.
		PhotoColleSocialConnect connect = _KiiInstanceManager.getInstance().getPhotoColleSocialConnect();
		KiiCloudPhotoColle photoColle = connect.getKiiCloudPhotocolle(context);
		AuthenticationContext authContext = photoColle.getAuthenticationContext();

		// refresh access token
		if (authContext.getRemainingTime(TimeUnit.SECONDS) < 5 * 60) {
			// A refresh starts when under 300 seconds remain; the latch makes this thread wait for
			// the asynchronous callback.
			final CountDownLatch latch = new CountDownLatch(1);
			Authority.refreshToken(authContext, new AuthenticateCallback() {
				public void onAuthenticated(AuthenticationContext authenticationContext, Exception t) {
					latch.countDown();
				}
			});
			try {
				// The wait is capped at 60 seconds, and the callback's error is not checked, so
				// the token read below may be the old one.
				latch.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// The interrupt is kept for the caller.
				Thread.currentThread().interrupt();
			}
		}
		// Whatever token the context holds after the wait is sent as a Bearer credential.
		return "Bearer " + authContext.getAccessToken();
	}
}
