package com.brivelor.cloud.storage.utils;

import android.util.Log;

import com.brivelor.cloud.storage.Client;
import com.brivelor.cloud.storage.asynctask.KiiAsyncTaskMananger;
import com.brivelor.cloud.storage.manager.EntityManager;
import com.brivelor.cloud.storage.response.ApiResponse;
import com.brivelor.cloud.storage.response.CloudExecutionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for network communication.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";

	/**
	 * Network utility. The HTTP method of the request can be one of
	 * EntityManager.HttpMethod.
	 * 
	 * @param kiiClient
	 *            The current KiiClient.
	 * @param method
	 *            The HTTP method of the request. One of
	 *            EntityManager.HttpMethod.
	 * @param params
	 *            Map containing all the parameters of the request.
	 * @param data
	 *            Additional data sent with the request.
	 * @param paths
	 *            The resource paths.
	 * @return The response of the request.
	 * @throws CloudExecutionException
	 *             If the cloud returns an error.
	 * @throws IOException
	 *             If there is network related error.
	 */
	public static ApiResponse httpRequest(Client kiiClient,
			EntityManager.HttpMethod method, Map<String, String> params,
			String data, String... paths) throws CloudExecutionException,
			IOException {
		HttpUriRequest request = getRequest(kiiClient, params, data, method,
				paths);
		return httpRequest(kiiClient, request);
	}

	/**
	 * Send request to cloud.
	 * 
	 * @param client
	 *            The current KiiClient.
	 * @param request
	 *            The HTTP request
	 * @return The response of the request.
	 * @throws CloudExecutionException
	 *             If the cloud returns an error.
	 * @throws IOException
	 *             If there is network related error.
	 */
	public static ApiResponse httpRequest(Client client, HttpUriRequest request)
			throws CloudExecutionException, IOException {
		BufferedReader rd = null;
		ApiResponse res = new ApiResponse();
		try {
			HttpClient httpClient = new DefaultHttpClient();
			// Headers are set before the logging loop so that the log shows exactly what is sent.
			request.setHeader("Accept", "application/json");
			// The Authorization header is added only when a user token exists. Otherwise the
			// request goes out with app credentials only.
			if (client.getUserAccessToken() != null) {
				String auth = "Bearer " + client.getUserAccessToken();
				request.setHeader("Authorization", auth);
			}
			request.setHeader("X-Kii-AppID", client.getAppId());
			request.setHeader("X-Kii-AppKey", client.getAppKey());
			Log.i(TAG, request.getMethod() + " " + request.getURI());
			for (int i = 0; i < request.getAllHeaders().length; i++) {
				// credentials are masked in the log
				Header header = request.getAllHeaders()[i];
				// Header names are compared case-insensitively, so either credential header is
				// masked whatever its casing.
				boolean secret = "Authorization".equalsIgnoreCase(header.getName())
						|| "X-Kii-AppKey".equalsIgnoreCase(header.getName());
				Log.i(TAG, "request:" + (secret ? header.getName() + ": ***" : header));
			}
			HttpResponse response = httpClient.execute(request);
			StringBuilder sb = new StringBuilder();
			// A 204 response carries no entity, so the body is not read and stays empty.
			if (response.getStatusLine().getStatusCode() != 204) {
				rd = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				String line = rd.readLine();
				while (line != null) {
					sb.append(line);
					// readLine drops line terminators, so a multi-line body is joined without
					// newlines.
					line = rd.readLine();
				}
				Log.i(TAG, "Client.apiRequest(): Response: " + sb.toString());
				// An error JSON throws here whatever the status code, before status and body are
				// stored in res.
				checkCloudError(sb.toString());
			}
			res.status = response.getStatusLine().getStatusCode();
			res.body = sb.toString();
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (rd != null) {
					rd.close();
				}
			} catch (IOException e) {

			}
		}
		return res;
	}

	public static HttpUriRequest getRequest(Client kiiClient,
			Map<String, String> params, String data,
			EntityManager.HttpMethod method, String... paths) {
		String url = Utils.path(kiiClient.baseURL(), paths);
		// For POST, an explicit data string wins. The params are form-encoded only when data is
		// empty. Content-Type stays application/json even when no body is set.
		if (method.equals(EntityManager.HttpMethod.POST)) {
			try {
				HttpPost request = new HttpPost(url);
				String contentType = "application/json";
				if (Utils.isEmpty(data) && !Utils.isEmpty(params)) {
					data = Utils.encodeParams(params);
					contentType = "application/x-www-form-urlencoded";
				}
				if (!Utils.isEmpty(data)) {
					StringEntity body = new StringEntity(data, "UTF-8");
					request.setEntity(body);
				}
				request.setHeader("Content-Type", contentType);
				Log.i(TAG, "data: ***");
				return request;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		// PUT follows the same body rules as POST.
		if (method.equals(EntityManager.HttpMethod.PUT)) {
			try {
				HttpPut request = new HttpPut(url);
				String contentType = "application/json";
				if (Utils.isEmpty(data) && !Utils.isEmpty(params)) {
					data = Utils.encodeParams(params);
					contentType = "application/x-www-form-urlencoded";
				}
				if (!Utils.isEmpty(data)) {
					StringEntity body = new StringEntity(data, "UTF-8");
					request.setEntity(body);
				}
				request.setHeader("Content-Type", contentType);
				Log.i(TAG, "data: ***");
				return request;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		if (method.equals(EntityManager.HttpMethod.DELETE)) {
			// A "?" is added only when the URL has none. If it already has a query, the encoded
			// params are appended directly after it.
			if (url.indexOf("?") < 0) {
				url = url + "?";
			}
			url = url + Utils.encodeParams(params);
			return new HttpDelete(url);
		}
		// Any method other than POST, PUT or DELETE is sent as a GET with the params in the query
		// string.
		if (url.indexOf("?") < 0) {
			url = url + "?";
		}
		url = url + Utils.encodeParams(params);
		return new HttpGet(url);
	}

	/**
	 * Parse error from response of the request.
	 * 
	 * @param body
	 *            The response string.
	 * @throws CloudExecutionException
	 */
	private static void checkCloudError(String body)
			throws CloudExecutionException {
		try {
			JSONObject json = new JSONObject(body);
			// Either key marks an error. Missing parts are passed as empty strings.
			if (json.has("error") || json.has("exception")) {
				String error = json.has("error") ? json.getString("error")
						: "";
				String exception = json.has("exception") ? json
						.getString("exception") : "";
				String description = json.has("error_description") ? json
						.getString("error_description") : "";
				CloudExecutionException cloud_exception = new CloudExecutionException(
						error, exception, description);
				throw cloud_exception;
			}
		} catch (JSONException e) {
			// The response is not a JSON. So either there is no error, or the
			// JSON is not readable(for example,
			// when downloading a file), ignore the exception.
		}
	}

	/**
	 * Download a file from cloud.
	 * 
	 * @param kiiClient
	 *            The current KiiClient.
	 * @param request
	 *            The request.
	 * @param targetFileName
	 *            The target file name, if the file already exists, the file
	 *            will be overwritten.
	 * @param token
	 *            The token for tracking the progress of downloading. The UI
	 *            thread can monitor the downloading progress by this token.
	 * @return The response of the request. The body of the response is not
	 *         set since the data of the file is written directly on file
	 *         system.
	 * @throws IOException
	 *             If there is network related error.
	 */
	public static ApiResponse downloadFileWithProgress(Client kiiClient,
			HttpUriRequest request, String targetFileName, int token)
			throws IOException {
		ApiResponse res = new ApiResponse();
		HttpClient httpClient = new DefaultHttpClient();
		// No Authorization header is added here. Only the app credentials are sent unless the
		// caller set one on the request.
		request.setHeader("X-Kii-AppID", kiiClient.getAppId());
		request.setHeader("X-Kii-AppKey", kiiClient.getAppKey());

		Log.i(TAG, request.getMethod() + " " + request.getURI());
		for (int i = 0; i < request.getAllHeaders().length; i++) {
			// credentials are masked in the log
			Header header = request.getAllHeaders()[i];
			boolean secret = "Authorization".equalsIgnoreCase(header.getName())
					|| "X-Kii-AppKey".equalsIgnoreCase(header.getName());
			Log.i(TAG, "request:" + (secret ? header.getName() + ": ***" : header));
		}
		HttpResponse response = httpClient.execute(request);
		// getContentLength returns -1 when unknown, in which case no progress is reported.
		long length = response.getEntity().getContentLength();
		Log.i(TAG, "content length:" + length);
		Log.i(TAG, "saving file to:" + targetFileName);
		InputStream in = response.getEntity().getContent();
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetFileName);
			byte file_data[] = new byte[2048];
			int len;
			long download_len = 0;
			while ((len = in.read(file_data)) > 0) {
				download_len += len;
				if (length > 0) {
					// For example, 512 of 2048 bytes gives 25. The value is truncated to an int
					// percentage.
					double progress = download_len * 100.0 / length;
					KiiAsyncTaskMananger.updateEntityTaskProgress(token,
							(int) progress);
				}
				out.write(file_data, 0, len);
			}
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
		// The status is recorded but not checked, so an error response body is written to the
		// target file as if it were the download.
		res.status = response.getStatusLine().getStatusCode();
		return res;
	}

	/**
	 * Helper for uploading a file to cloud.
	 * 
	 * @param request
	 *            The request that receives the file data.
	 * @param filePath
	 *            The target file.
	 */
	public static void uploadFile(HttpPost request, String filePath) {
		File file = new File(filePath);
		String contentType = "image/jpg";
		// The entity is declared as binary/octet-stream, but the header set below overrides the
		// Content-Type to image/jpg.
		FileEntity entity = new FileEntity(file, "binary/octet-stream");
		request.setEntity(entity);
		request.setHeader("Content-Type", contentType);
	}

}
