/*
 * Sends HTTP requests through the shared pooled client and turns responses into ApiResponse values
 * or typed exceptions. httpRequest reads the whole body as text, while the two download methods
 * stream the body to disk: either to a fresh file with progress reporting, or into an existing
 * file at an offset for chunked transfers. Any status of 300 or more goes to parseResponse, which
 * throws a redirection, system or HTTP-status exception, built from a JSON error body when one is
 * present. A process-wide bearer token, guarded by the class monitor, is attached to a request
 * only when a caller invokes setAuthBearer.
 */
package com.brivelor.cloud.storage.engine;

import android.text.TextUtils;

import com.brivelor.cloud.async.executor.KiiFileTask;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.exception.RedirectionException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.exception.system.SystemException;
import com.brivelor.cloud.storage.resumabletransfer.impl.DownloaderCommonLogic;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileModifiedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KiiCloudEngine {
	private static final String TAG = "KiiCloudEngine";

	private static final String ERROR_CODE_KEY = "errorCode";
	/**
	 * createClient is static, so every call through this instance returns the one pooled client.
	 */
	private static _HttpClientFactory clientFactory = new _HttpClientFactory();
	private static String accessToken = null;
	/**
	 * This lock is separate from the class monitor that guards accessToken; it serializes only the
	 * write loops of chunked downloads, across all threads.
	 */
	private static Object lock = new Object();

	public static synchronized void updateAccessToken(String token) {
		accessToken = token;
	}

	public static void setAuthBearer(HttpUriRequest request) {
		String token = getAccessToken();
		// A null or empty token leaves the request unchanged, so it goes out without
		// authorization.
		if (!TextUtils.isEmpty(token)) {
			request.setHeader("Authorization", "Bearer " + token);
		}
	}

	public static synchronized void clearAccessToken() {
		accessToken = null;
	}

	public static ApiResponse downloadFileRequest(final KiiFileTask task,
			String filePath, HttpUriRequest request) throws IOException,
			BadRequestException, UnauthorizedException, ForbiddenException,
			ConflictException, NotFoundException, UndefinedException {
		return downloadFileRequest(request, new File(filePath), new _HttpProgressCallback() {

					@Override
					public void onProgress(long currentValue,
							long completedValue) {
						if (task == null) {
							return;
						}
						// The inner method reports (bytes saved, total), so the second argument
						// becomes the total size and the first the current size; for example
						// onProgress(2048, 10000) yields 2048 of 10000 bytes.
						KiiFileProgress kiiFileProgress = new KiiFileProgress(
								KiiFileProgress.STATUS_DOWNLOADING_BODY,
								completedValue, currentValue);
						task.updateProgress(kiiFileProgress);
					}
				});
	}

	public static ApiResponse downloadFileRequest(HttpUriRequest request,
			File saveFile, _HttpProgressCallback progressCallback)
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {
		logRequest(request);

		ApiResponse apiResponse = new ApiResponse();
		HttpClient client = clientFactory.createClient();
		HttpResponse response = client.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();
		// Only 1xx and 2xx responses are saved to disk; any other status is handed to
		// parseResponse, which throws for every status of 300 or more.
		if (statusCode < 300) {
			apiResponse.status = statusCode;
			apiResponse.headers = response.getAllHeaders();

			Header[] headers = response.getHeaders("ETag");
			if (headers != null && headers.length > 0) {
				apiResponse.eTag = headers[0].getValue();
				Log.v(TAG, "Etag: " + apiResponse.eTag);
			}
			headers = response.getHeaders("Content-Length");
			if (headers != null && headers.length > 0) {
				apiResponse.contentLength = headers[0].getValue();
				Log.v(TAG, "Content-Length: " + apiResponse.contentLength);
			} else {
				// Without the header, the entity's own length is used, which is negative when the
				// length is unknown; a negative value turns off the completeness check below.
				apiResponse.contentLength = Long.toString(response.getEntity()
						.getContentLength());
			}
			headers = response.getHeaders("Content-Type");
			if (headers != null && headers.length > 0) {
				apiResponse.contentType = headers[0].getValue();
				Log.v(TAG, "Content-Type: " + apiResponse.contentType);
			}
            long contentLen = Long.valueOf(apiResponse.contentLength);
            Log.i(TAG,"content length:" + contentLen);
            Log.i(TAG, "saving file to:" + saveFile.getAbsolutePath());
            
			HttpEntity entity = response.getEntity();
			BufferedInputStream inputStream = null;
			BufferedOutputStream outputStream = null;
			try {
				if (entity != null) {
					inputStream = new BufferedInputStream(entity.getContent());
					// FileOutputStream truncates an existing file, so each call rewrites saveFile
					// from byte zero.
					outputStream = new BufferedOutputStream(new FileOutputStream(saveFile));
					byte[] buffer = new byte[2048];
					long saved = 0;
					for(int len = 0; (len = inputStream.read(buffer)) != -1; ){
						outputStream.write(buffer, 0, len);
						saved+=len;
						if (progressCallback != null) {
							// Called after each read of up to 2048 bytes, with the running total
							// and the expected length.
							progressCallback.onProgress(saved, contentLen);
						}
					}	
					// A known length must match exactly: with Content-Length 5000 and a stream
					// that ends after 4096 bytes, this throws and the partial file stays on disk.
					if(contentLen > 0 && contentLen != saved) {
						throw new IOException("Can't get whole content");
					}
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (entity != null) {
					// Consuming the entity releases the pooled connection, even when the copy
					// failed.
					entity.consumeContent();
				}
			}
			return apiResponse;
		} else {
			return parseResponse(response);
		}
	}

	/**
	 * Writes the response body into filePath starting at byte offset start; the request is sent as
	 * given, and this method only positions the write and adds no Range header.
	 */
	public static ApiResponse downloadFileByChunkRequest(String filePath,
			HttpUriRequest request, long start, DownloaderCommonLogic download)
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException, FileModifiedException {
		logRequest(request);

		ApiResponse apiResponse = new ApiResponse();
		HttpClient client = clientFactory.createClient();
		HttpResponse response = client.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 300) {
			apiResponse.status = statusCode;
			Header[] headers = response.getHeaders("ETag");
			if (headers != null && headers.length > 0) {
				apiResponse.eTag = headers[0].getValue();
			}
			Log.i(TAG, "saving file to:" + filePath);

			HttpEntity entity = response.getEntity();
			BufferedInputStream inputStream = null;
			RandomAccessFile accessFile = null;
			try {
				if (entity != null) {
					inputStream = new BufferedInputStream(entity.getContent());
					File targetFile = new File(filePath);
					// Offset zero means a fresh transfer, so a leftover file is removed rather
					// than overwritten in place.
					if (start == 0 && targetFile.exists()) {
						if (!targetFile.delete()) {
							throw new IOException("failed to access file");
						}
					}
					accessFile = new RandomAccessFile(filePath, "rw");
					byte[] buffer = new byte[1024];
					int len = 0;
					// Seeking does not extend the file: with start 4096 the file must already be
					// exactly 4096 bytes long, or the first length check below throws.
					accessFile.seek(start);
					long lastlen = start;
					// Holding the static lock keeps other chunk downloads in this class from
					// writing between the length check and the write; a change made by anything
					// else still shows up as a length mismatch.
					synchronized (lock) {
						while ((len = inputStream.read(buffer)) != -1) {
							// Cancellation is checked after a read, so the bytes just read are
							// dropped; the method then returns normally, leaving a partial file.
							if (download.cancelled()) {
								break;
							}
							Log.v(TAG, "tid:" + Thread.currentThread().getId());
							Log.v(TAG, "lastLen: " + lastlen);
							Log.v(TAG, "filelen: " + targetFile.length());
							// lastlen is where this loop expects the file to end; any change to
							// the file length between writes raises FileModifiedException.
							if (lastlen != targetFile.length()) {
								throw new FileModifiedException(
										"dest file has modified");
							}
							accessFile.write(buffer, 0, len);
							// The length is re-read from disk rather than summed, so the next
							// check compares against the real size after this write.
							lastlen = targetFile.length();
						}
					}
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				if (accessFile != null) {
					accessFile.close();
				}
				if (entity != null) {
					entity.consumeContent();
				}
			}
			return apiResponse;
		} else {
			return parseResponse(response);
		}
	}

	/**
	 * Returns the parsed response for statuses below 300, with the body as text; for any other
	 * status parseResponse throws, and the finally block still consumes the entity.
	 */
	public static ApiResponse httpRequest(HttpUriRequest request)
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {
		logRequest(request);

		ApiResponse apiResponse = new ApiResponse();
		HttpClient client = clientFactory.createClient();
		HttpEntity entity = null;
		try {
			HttpResponse response = client.execute(request);
			if (response == null) {
				throw new IOException("failed to get response.");
			}
			entity = response.getEntity();
			apiResponse = parseResponse(response);
		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}
		return apiResponse;
	}

	private static ApiResponse parseResponse(HttpResponse response)
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {
		ApiResponse apiResponse = new ApiResponse();
		StatusLine statusLine = response.getStatusLine();
		if (statusLine == null) {
			throw new IOException("Can't get staus code");
		}
		int statusCode = statusLine.getStatusCode();
		Log.i(TAG, "Http status code:" + statusCode);
		// The body is read before the status is examined, so error responses can pass it into the
		// exception.
		String body = readBody(response);
		Log.v(TAG, "Client.apiRequest(): " + "Response: " + body);
		if (statusCode < 300) {
			// success
			apiResponse.body = body;
			apiResponse.status = statusCode;
			apiResponse.headers = response.getAllHeaders();

			Header[] headers = response.getHeaders("ETag");
			if (headers != null && headers.length > 0) {
				apiResponse.eTag = headers[0].getValue();
				Log.v(TAG, "Etag: " + apiResponse.eTag);
			}
			headers = response.getHeaders("Content-Length");
			if (headers != null && headers.length > 0) {
				apiResponse.contentLength = headers[0].getValue();
				Log.v(TAG, "Content-Length: " + apiResponse.contentLength);
			}
			return apiResponse;
		} else {
			// error
			if (statusCode >= 300 && statusCode < 400) {
				// Redirects are turned off in the client, so any 3xx status arrives here and
				// becomes an exception instead of being followed.
				throw new RedirectionException("Redirected by network.");
			}

			// Without a JSON content type, or with no body at all, only the status code selects
			// the exception.
			if (isJsonResponse(response.getHeaders("Content-Type"))
					&& body != null) {
				throwExceptionForBody(statusCode, body);
			} else {
				throwExceptionForStatus(statusCode);
			}
		}
		return apiResponse;
	}

	private static String readBody(HttpResponse response) throws IOException {
		final int statusCode = response.getStatusLine().getStatusCode();

		int bufSize = 8192;
		BufferedInputStream inputStream = null;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

        // No Content
		if (statusCode == 204) {
			return null;
		}

		try {
			HttpEntity entity = response.getEntity();
            
			if (entity == null) {
				return null;
			}
            // 8k buffer is used.
			inputStream = new BufferedInputStream(entity.getContent(), bufSize);

			byte[] tmp = new byte[bufSize];
			int len;
			while ((len = inputStream.read(tmp)) > 0) {
				buf.write(tmp, 0, len);
			}

			String charset = EntityUtils.getContentCharSet(entity);

			final long contentLen = entity.getContentLength();
			// Same completeness rule as the download path: a positive declared length must equal
			// the bytes read, while an unknown length is accepted.
			if (contentLen > 0 && contentLen != buf.size()) {
				throw new IOException("Can't get whole content");
			}
            
			// The charset of the Content-Type header decodes the body; an unsupported name throws
			// UnsupportedEncodingException.
			if (charset != null) {
				return buf.toString(charset);
			} else {
				// Without a charset the platform default charset decodes the body.
				return buf.toString();
			}

		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (buf != null) {
					buf.close();
				}
			} catch (IOException e) {
				// intentionally ignore
			}
		}
	}

	/**
	 * Checks only the first Content-Type header, ignoring case; for example application/json;
	 * charset=utf-8 and application/vnd.example.someexception+json both match, while text/html
	 * does not.
	 */
	private static boolean isJsonResponse(Header[] headers) {
		if (headers == null || headers.length < 1) {
			return false;
		}
		String lower = headers[0].getValue().toLowerCase();
		return lower.startsWith("application/json")
				|| (lower.startsWith("application/vnd.")
						&& lower.contains("xception+json"));
	}

	/**
	 * Always throws. A JSON body whose errorCode names a SystemException reason takes priority
	 * over the status code; otherwise the status picks the exception type, and an errorCode the
	 * enum does not know becomes the __UNKNOWN__ reason.
	 */
	private static void throwExceptionForBody(int statusCode, String body)
			throws BadRequestException, IOException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {
		try {
			JSONObject obj = new JSONObject(body);
			// A missing errorCode key yields no enum match, so the status switch decides.
			String errorCode = obj.optString(ERROR_CODE_KEY);
			Log.v("Exception", "Error Code : " + errorCode);

			// handle "Reason"
			String msg = errorCode;
			try {
				SystemException.Reason reason = SystemException.Reason
						.valueOf(errorCode);
				msg = reason.toString();
				// SystemException is not in this method's throws clause, so it is unchecked; it is
				// thrown whatever the HTTP status was.
				throw new SystemException(msg, null /* cause */, reason);
			} catch (IllegalArgumentException ee) {
				// falls through to the status code handling below
			}

			switch (statusCode) {
			case 400:
				BadRequestException.Reason reasonForBadRequest;
				try {
					reasonForBadRequest = BadRequestException.Reason
							.valueOf(errorCode);
				} catch (Exception ee) {
					reasonForBadRequest = BadRequestException.Reason.__UNKNOWN__;
				}
				throw new BadRequestException(reasonForBadRequest.toString(),
						null, reasonForBadRequest, body);
			case 401:
				throw new UnauthorizedException("Unauthorized access", null,
						body);
			case 403:
				throw new ForbiddenException("Forbidden access", null, body);
			case 404:
				NotFoundException.Reason reasonForNotFound;
				try {
					reasonForNotFound = NotFoundException.Reason
							.valueOf(errorCode);
				} catch (Exception ee) {
					reasonForNotFound = NotFoundException.Reason.__UNKNOWN__;
				}
				throw new NotFoundException(reasonForNotFound.toString(), null,
						reasonForNotFound, body);
			case 409:
				ConflictException.Reason reasonForConflict;
				try {
					reasonForConflict = ConflictException.Reason
							.valueOf(errorCode);
				} catch (Exception ee) {
					reasonForConflict = ConflictException.Reason.__UNKNOWN__;
				}
				throw new ConflictException(reasonForConflict.toString(), null,
						reasonForConflict, body);
			default:
				// Statuses without their own exception type, such as 500, end here with the raw
				// body.
				throw new UndefinedException(statusCode, body);
			}

		} catch (JSONException e) {
			// failed to parse as json, throw UndefinedException
			throw new UndefinedException(statusCode, body);
		}
	}

	/**
	 * Used when the error body is not JSON: the same status-to-exception mapping, with __UNKNOWN__
	 * reasons and no body.
	 */
	private static void throwExceptionForStatus(int statusCode)
			throws BadRequestException, IOException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
			UndefinedException {
		switch (statusCode) {
		case 400:
			throw new BadRequestException(
					BadRequestException.Reason.__UNKNOWN__.toString(), null,
					BadRequestException.Reason.__UNKNOWN__, null);
		case 401:
			throw new UnauthorizedException("Unauthorized access", null, null);
		case 403:
			throw new ForbiddenException("Forbidden access", null, null);
		case 404:
			throw new NotFoundException(
					NotFoundException.Reason.__UNKNOWN__.toString(), null,
					NotFoundException.Reason.__UNKNOWN__, null);
		case 409:
			throw new ConflictException(
					ConflictException.Reason.__UNKNOWN__.toString(), null,
					ConflictException.Reason.__UNKNOWN__, null);
		default:
			throw new UndefinedException(statusCode, null);
		}
	}

	private static final void logRequest(HttpUriRequest request) {
		Log.v(TAG, request.getMethod() + " " + request.getURI());
		for (Header header : request.getAllHeaders()) {
			// keep the access token out of the log
			String value = "Authorization".equalsIgnoreCase(header.getName())
					? "***" : header.getValue();
			Log.v(TAG, header.getName() + ": " + value);
		}
	}

	/**
	 * Synchronized on the class like the update and clear methods, so a reader sees the latest
	 * token written by another thread.
	 */
	public static synchronized String getAccessToken() {
		return accessToken;
	}
}
