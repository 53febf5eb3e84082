package com.brivelor.cloud.storage.manager;

import com.brivelor.cloud.storage.Client;
import com.brivelor.cloud.storage.asynctask.KiiAsyncTaskMananger;
import com.brivelor.cloud.storage.asynctask.KiiEntityTask;
import com.brivelor.cloud.storage.asynctask.KiiEntityTaskCallBack;
import com.brivelor.cloud.storage.asynctask.KiiFileTask;
import com.brivelor.cloud.storage.asynctask.KiiFileTaskCallBack;
import com.brivelor.cloud.storage.dataType.KiiEntity;
import com.brivelor.cloud.storage.dataType.KiiFile;
import com.brivelor.cloud.storage.response.ApiResponse;
import com.brivelor.cloud.storage.response.CloudExecutionException;
import com.brivelor.cloud.storage.response.EntityResult;
import com.brivelor.cloud.storage.response.FileResult;
import com.brivelor.cloud.storage.response.QueryEntityResult;
import com.brivelor.cloud.storage.utils.HttpUtils;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

/**
 * The File Manager Entity class
 */
public class FileManager extends EntityManager {
	
	/**
	 * Virtual directory used as the fifth URL segment, right after the entity type, by getEntity,
	 * uploadEntity, downloadEntity and delete. It starts as null, meaning the root directory,
	 * until setVirtualRoot is called.
	 */
	private String mVirtualRoot=null; //virtual directory path

	/**
	 * Reset the root in the entity request
	 *
	 * @param root the new root dir for entity operations
	 */
	public void setVirtualRoot(final String root) {
		mVirtualRoot = root;
		
	}
	
	
	/**
	 * Gets the virtualRoot.
	 *
	 * @return the virtualRoot
	 */
	public String getVirtualRoot() {
		return mVirtualRoot;
	}
	
	/**
	 * Client instantiates File Manager Entity. The File Manager Entity is
	 * created for the root directory. Call set method setVirtualRoot to change
	 * the root of the entity operations.
	 *
	 * @param client The Client instance with the Kii Cloud application context.
	 */
	public FileManager(final Client client) {
		super(client);
		
	}
	
	/**
	 * Trash a file.
	 *
	 * @param kiiFile the KiiFile to set to be trashed
	 * @return EntityResult object with the response
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EntityResult trash(final KiiFile kiiFile) throws CloudExecutionException, IOException {
		return update(prepareTrash(kiiFile));
	}
	
	private KiiFile prepareTrash(final KiiFile kiiFile) {
		//TODO add the api to set the trash
		return kiiFile;
	}
	
	/**
	 * Trash a file async call.
	 *
	 * @param callback KiiEntityTaskCallBack callback for the async call
	 * @param kiiFile the KiiFile to set to be trashed
	 * @return the int token for the entity async call
	 */
	public int prepareTrash(final KiiEntityTaskCallBack callback, final KiiFile kiiFile) {
		// Action type 101 is handed to the update call so the callback can tell which operation
		// finished.
		return update(callback, prepareTrash(kiiFile), 101);
	}
	
	/**
	 * List files in the trash folder.
	 *
	 * @return EntityResult object with the response
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EntityResult listTrash() throws CloudExecutionException, IOException {
		// "trash" goes in as a trailing path segment after the virtual root, with no query string.
		String[] trash={"trash"};
		return search(null, trash);
	}
	
	/**
	 * List trash async call.
	 *
	 * @param callback KiiEntityTaskCallBack callback for the async call
	 * @return the int token for the entity async call
	 */
	public int listTrash(final KiiEntityTaskCallBack callback) {
		String[] trash={"trash"};
		return search(callback, null, trash);
	}
	
	/**
	 * Upload a file to the current mVirtualRoot directory of the File
	 * Manager Entity.
	 *
	 * @param fileName the file name to upload
	 * @return the file result
	 * @throws Exception 
	 */
	public FileResult upload(final String fileName) throws Exception {
		// Checked before any network work so an unconfigured client fails early.
		assertValidApplicationName();
		//create the file entity
		//extract the file title from the file fullname
		KiiFile kiiFile = new KiiFile(fileName);
		
		// Keeps only the part after the last "/", e.g. "dir/sub/a.txt" gives "a.txt". With no "/",
		// lastIndexOf returns -1, so substring(0) keeps the whole name.
		kiiFile.setTitle(fileName.substring(fileName.lastIndexOf("/")+1));
		try {
			// Metadata must be created first. The returned KiiFile carries the server "ID" that
			// updateContent needs to address the body upload.
			FileResult fileResult=create(kiiFile);
			
			fileResult = updateContent(fileResult.getKiiFile());
			//return the file result
			return fileResult;
		} catch (Exception e) {
			// Rethrown unchanged; the async upload wrapper passes it to the callback.
			throw e;
		}
	}
	
	/**
	 * Creates the file metadata.
	 *
	 * @param kiiFile the KiiFile metadata
	 * @return the file result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FileResult create(final KiiFile kiiFile) throws CloudExecutionException, IOException {
		assertValidApplicationName();
		// MIME type, modification time and trash flag are all set on the caller's object before it
		// is serialized, so the caller sees these values too.
		kiiFile.setMimeType(MimeUtil.getInfoByKiiFile(kiiFile));
		kiiFile.setModifiedTime(System.currentTimeMillis());
		kiiFile.setTrash(false);
		// The directory comes from the client's file manager, not from this instance's
		// mVirtualRoot field. It is appended after the four fixed segments in put.
		EntityResult result = put(kiiFile, mKiiClient.getKiiFileManager().getVirtualRoot());
		return new FileResult(result);
	}
	
	/**
	 * Update the file content.
	 *
	 * @param kiiFile the KiiFile that need to update the file content
	 * @return the file result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FileResult updateContent(final KiiFile kiiFile) throws CloudExecutionException, IOException {
		assertValidApplicationName();
		// The path becomes app id / "users" / user uuid / "files" / virtual root / file ID /
		// "body". The file's local path supplies the uploaded content.
		EntityResult result = uploadEntity(kiiFile, kiiFile.getStringProperty("ID"), "body");
		return new FileResult(result);
	}
	
	/**
	 * Creates the file metadata.
	 *
	 * @param callback KiiFileTaskCallBack callback for the async call
	 * @param file the KiiFile metadata
	 * @return the int token for the file async call
	 */
	public int create(final KiiFileTaskCallBack callback, final KiiFile file) {
		// The token is returned at once and the task runs later. On failure the task yields null,
		// and the exception goes to the callback only if one was given.
		final int token = KiiAsyncTaskMananger.getToken();
		KiiFileTask task = new KiiFileTask(token, callback) {
			@Override
			public FileResult executeTask() {
				try {
					FileResult result = create(file);
					// Action type 102 marks a create in the callback result.
					result.setActionType(102);
					return result;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addFileTask(task);
		return token;
	}
	
	/**
	 * Update file content.
	 *
	 * @param callback KiiEntityTaskCallBack callback for the async call
	 * @param kiiFile the KiiFile that need to update the file content
	 * @return the int token for the entity async call
	 */
	public int updateFileContent(final KiiEntityTaskCallBack callback, final KiiFile kiiFile) {
		// Action type 103 is shared with the async upload, since both end by writing the file
		// body.
		return put(callback, 103, kiiFile, kiiFile.getStringProperty("ID"), "body");
	}
	
	/**
	 * Update the file metadata.
	 *
	 * @param kiiFile the KiiFile metadata
	 * @return EntityResult object with the response
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EntityResult updateInfo(final KiiFile kiiFile) throws CloudExecutionException, IOException {
		// The file's path is appended after the virtual root as an extra segment.
		return put(kiiFile, mKiiClient.getKiiFileManager().getVirtualRoot(), kiiFile.getPath());
	}
	
	/**
	 * Upload a file to the Kii Cloud app with the fileName as the file name.
	 *
	 * @param callback KiiFileTaskCallBack callback for the async call
	 * @param fileName the file absolute path
	 * @return the int token for the file async call
	 */
	public int upload(final KiiFileTaskCallBack callback, final String fileName) {
		final int token = KiiAsyncTaskMananger.getToken();
		
		KiiFileTask task = new KiiFileTask(token, callback) {
			@Override
			public FileResult executeTask() {
				try {
					FileResult fileResult = upload(fileName);
					// Action type 103, the same as updateFileContent.
					fileResult.setActionType(103);
					return fileResult;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addFileTask(task);
		return token;
	}
	
	/**
	 * Gets the file metadata.
	 *
	 * @param fileId the file object id
	 * @return the file result
	 * @throws JSONException the jSON exception
	 * @throws CloudExecutionException 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FileResult getFileInfo(final String fileId) throws JSONException, CloudExecutionException, IOException {
		assertValidApplicationName();
		// Null and zero arguments add no query parameters, so this is a plain GET of
		// app/users/uuid/files/root/fileId.
		EntityResult result = getEntity(null, null, null, null, 0, null, null, fileId);
		FileResult res = new FileResult(result);
		// The parsed KiiFile is copied only when the response is available and parses. Otherwise
		// the result holds no file.
		if (result.isAvailable() && result.getResult(KiiFile.class) != null) {
			res.setKiiFile(result.getResult(KiiFile.class));
		}
		return res;
	}
	
	/**
	 * Gets the file metadata.
	 *
	 * @param callback KiiFileTaskCallBack callback for the async call
	 * @param fileId the file object id
	 * @return the int token for the file async call
	 */
	public int getFileInfo(final KiiFileTaskCallBack callback, final String fileId) {
		final int token = KiiAsyncTaskMananger.getToken();
		
		KiiFileTask task = new KiiFileTask(token, callback) {
			@Override
			public FileResult executeTask() {
				try {
					FileResult fileResult = getFileInfo(fileId);
					// Action type 104 marks a metadata fetch.
					fileResult.setActionType(104);
					return fileResult;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addFileTask(task);
		return token;
	}
	
	/**
	 * Gets the file body.
	 *
	 * @param fileId the file object id
	 * @param targetFileName target file name
	 * @return EntityResult object with the response
	 * @throws Exception 
	 */
	public EntityResult getFileBody(final String fileId, final String targetFileName) throws Exception {
		// The body is addressed by appending "body" after the file id, and saved to targetFileName.
		return downloadEntity(0, targetFileName, fileId, "body");
	}
	
	/**
	 * Gets the file body.
	 *
	 * @param callback KiiEntityTaskCallBack callback for the async call
	 * @param fileId the file object id
	 * @param targetFileName target file name
	 * @return the int token for the entity async call
	 */
	public int getFileBody(final KiiEntityTaskCallBack callback, final String fileId, final String targetFileName) {
		final int token = KiiAsyncTaskMananger.getToken();
		KiiEntityTask task = new KiiEntityTask(token, callback) {
			@Override
			public EntityResult executeTask() {
				try {
					// The task's own token is passed to the download, so progress reports match
					// the token returned to the caller.
					EntityResult res = downloadEntity(token, targetFileName, fileId, "body");
					// Action type 105 marks a body download.
					res.setActionType(105);
					return res;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addEntityTask(task);
		return token;
	}
	
	/**
	 * Restore a file.
	 *
	 * @param fileId the file object id
	 * @return the file result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FileResult restore(final String fileId) throws JSONException, CloudExecutionException, IOException {
		assertValidApplicationName();
		KiiFile file = new KiiFile();
		// Clears the "trashed" flag and sends the change through update, which requires the entity
		// to have a uuid.
		file.setUuid(UUID.fromString(fileId));
		file.setBooleanProperty("trashed", false);
		EntityResult result = update(file);
		return new FileResult(result);
	}
	
	/**
	 * Deletes the trash folder.
	 *
	 * @return the file result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FileResult emptyTrash() throws CloudExecutionException, IOException {
		assertValidApplicationName();
		String[] trash={"trash"};
		// "trash" becomes the segment after the virtual root in the DELETE request.
		EntityResult result = delete(trash);
		return new FileResult(result);
	}
	
	/**
	 * Empty trash folder.
	 *
	 * @param callback KiiFileTaskCallBack callback for the async call
	 * @return the int token for the file async call
	 */
	public int emptyTrash(final KiiFileTaskCallBack callback) {
		final int token = KiiAsyncTaskMananger.getToken();
		
		KiiFileTask task = new KiiFileTask(token, callback) {
			@Override
			public FileResult executeTask() {
				try {
					FileResult fileResult = emptyTrash();
					fileResult.setActionType(104);
					return fileResult;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addFileTask(task);
		return token;
	}
	
	/**
	 * Delete the file content and metadata.
	 *
	 * @param fileId the file object id
	 * @return the file result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public FileResult delete(final String fileId) throws CloudExecutionException, IOException {
		assertValidApplicationName();
		// Wraps the id so the varargs delete builds app/users/uuid/files/root/fileId.
		String[] file={fileId};
		EntityResult result = delete(file);
		return new FileResult(result);
	}
	
	/**
	 * Delete the file content and metadata.
	 *
	 * @param callback KiiFileTaskCallBack callback for the async call
	 * @param fileId the file object id
	 * @return the int token for the file async call
	 */
	public int delete(final KiiFileTaskCallBack callback, final String fileId) {
		final int token = KiiAsyncTaskMananger.getToken();
		
		KiiFileTask task = new KiiFileTask(token, callback) {
			@Override
			public FileResult executeTask() {
				try {
					FileResult fileResult = delete(fileId);
					// Action type 106 marks a delete.
					fileResult.setActionType(106);
					return fileResult;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addFileTask(task);
		return token;
	}
	
	/**
	 * Restore a file.
	 *
	 * @param callback KiiFileTaskCallBack callback for the async call
	 * @param fileId the file object id
	 * @return the int token for the file async call
	 */
	public int restore(final KiiFileTaskCallBack callback, final String fileId) {
		final int token = KiiAsyncTaskMananger.getToken();
		KiiFileTask task = new KiiFileTask(token, callback) {
			@Override
			public FileResult executeTask() {
				try {
					FileResult res = restore(fileId);
					// Action type 107 marks a restore.
					res.setActionType(107);
					return res;
				} catch (Exception e) {
					if (callback != null) {
						callback.setException(e);
					}
				}
				return null;
			}
		};
		
		KiiAsyncTaskMananger.addFileTask(task);
		return token;
	}
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	@Override
	String getType() {
		// The resource name used as the fourth URL segment and checked as non-empty by put,
		// getEntity, uploadEntity and update.
		return "files";
	}
	
	/**
	 * Put entity.
	 *
	 * @param entity the entity
	 * @param segments the segments
	 * @return the entity result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public EntityResult put(KiiEntity entity, final String... segments) throws CloudExecutionException, IOException {
		assertValidApplicationName();
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		
		// The caller's segments are shifted right by four so they follow the fixed prefix. For
		// example, {"docs"} becomes [appId, "users", uuid, "files", "docs"].
		String[] addSegments = null;
		if (segments != null) {
			addSegments = new String[segments.length + 4];
			System.arraycopy(segments, 0, addSegments, 4, segments.length);
		} else {
			addSegments = new String[4];
		}
			addSegments[0] = mKiiClient.getAppId();
			addSegments[1] = "users";
			// Requires a logged-in user. A null login user or uuid throws here.
			addSegments[2] = mKiiClient.getloginUser().getUuid().toString();
			addSegments[3] = type;
		ApiResponse response = apiRequest(EntityManager.HttpMethod.POST, null, entity.toString(), addSegments);
		EntityResult res = new EntityResult(response);
		if (res.isAvailable() && res.getResult(entity.getClass()) != null) {
			// This rebinds only the local parameter. The caller's entity object is not replaced,
			// and the parsed value is still in res.
			entity = res.getResult(entity.getClass());
		}
		return res;
	}
	
	/**
	 * Gets the entity.
	 *
	 * @param ql the query ql string
	 * @param reversed the order of sorting
	 * @param start the start of the current fetch
	 * @param cursor the cursor of the current fetch
	 * @param limit the max number of results in the current fetch
	 * @param permission the permission filter
	 * @param filter the virtual directory to filter on
	 * @param segments the other segments
	 * @return the query entity result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public QueryEntityResult getEntity(final String ql, final String reversed, final String start, final String cursor, final int limit, final String permission, final String filter, final String... segments) throws CloudExecutionException,
	IOException {
		assertValidApplicationName();
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		
		// Only non-empty values are sent. A limit of zero or less sends no "limit" parameter,
		// leaving the page size to the server.
		Map<String, String> params = new HashMap<String, String>();
		if (!Utils.isEmpty(ql)) {
			params.put("ql", ql);
		}
		if (!Utils.isEmpty(reversed)) {
			params.put("reversed", reversed);
		}
		if (!Utils.isEmpty(start)) {
			params.put("start", start);
		}
		if (!Utils.isEmpty(cursor)) {
			params.put("cursor", cursor);
		}
		if (limit > 0) {
			params.put("limit",Integer.toString(limit));
		}
		
		if (!Utils.isEmpty(permission)) {
			params.put("permission", permission);
		}
		
		if (!Utils.isEmpty(filter)) {
			params.put("filter", filter);
		}
		
	
		String[] addSegments = null;
		if (segments != null) {
			// Five fixed segments come first, the fifth being mVirtualRoot. For example, {"id1",
			// "body"} becomes [appId, "users", uuid, "files", root, "id1", "body"].
			addSegments = new String[segments.length + 5];
			System.arraycopy(segments, 0, addSegments, 5, segments.length);
		} else {
			addSegments = new String[5];
		}
		addSegments[0] = mKiiClient.getAppId();
		addSegments[1] = "users";
		addSegments[2] = mKiiClient.getloginUser().getUuid().toString();
		addSegments[3] = type;
		addSegments[4] = mVirtualRoot;
		ApiResponse response = apiRequest(EntityManager.HttpMethod.GET, params, null, addSegments);
		// A missing response is returned as null, not wrapped, so callers must check for it.
		if (response == null) {
			return null;
		}
		return new QueryEntityResult(response);
	}
	
	private QueryEntityResult uploadEntity(final KiiFile kiiFile, final String... segments) throws CloudExecutionException,
	IOException {
		String[] addSegments = null;
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		
		// The local file path is read before the request is built. uploadFile attaches that file
		// to the POST, and the JSON metadata is supplied as well.
		String filePath = kiiFile.getPath();
		
		if (segments != null) {
			addSegments = new String[segments.length + 5];
			System.arraycopy(segments, 0, addSegments, 5, segments.length);
		} else {
			addSegments = new String[5];
		}
			addSegments[0] = mKiiClient.getAppId();
			addSegments[1] = "users";
			addSegments[2] = mKiiClient.getloginUser().getUuid().toString();
			addSegments[3] = type;
			addSegments[4] = mVirtualRoot;
		// The cast holds because the request is built with HttpMethod.POST.
		HttpPost request = (HttpPost) HttpUtils.getRequest(mKiiClient, null, kiiFile.toString(), EntityManager.HttpMethod.POST, addSegments);
		
		HttpUtils.uploadFile(request, filePath);
		ApiResponse response = HttpUtils.httpRequest(mKiiClient, request);
		if (response == null) {
			return null;
		}
		return new QueryEntityResult(response);
	}
	
	/**
	 * The type is not checked here as in the other builders. getType in this class always returns
	 * "files".
	 */
	private QueryEntityResult downloadEntity(final int token, final String targetFileName, final String... segments) throws IOException {
		assertValidApplicationName();
		String type = getType();
		String[] addSegments = null;
		if (segments != null) {
			addSegments = new String[segments.length + 5];
			System.arraycopy(segments, 0, addSegments, 5, segments.length);
		} else {
			addSegments = new String[5];
		}
			addSegments[0] = mKiiClient.getAppId();
			addSegments[1] = "users";
			addSegments[2] = mKiiClient.getloginUser().getUuid().toString();
			addSegments[3] = type;
			addSegments[4] = mVirtualRoot;
		
		// This is a GET with no query parameters. The body is streamed to targetFileName, with
		// progress reported against the given token.
		HttpUriRequest request = HttpUtils.getRequest(mKiiClient, null, null, EntityManager.HttpMethod.GET, addSegments);
		//using the http utils download the response to the target file name
		ApiResponse response = HttpUtils.downloadFileWithProgress(mKiiClient, request, targetFileName, token);
		if(response==null) {
			return null;
		}
		return new QueryEntityResult(response);
	}
	
	/**
	 * Delete.
	 *
	 * @param segments the segments
	 * @return the entity result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EntityResult delete(final String... segments) throws CloudExecutionException, IOException {
		assertValidApplicationName();
		String[] addSegments = null;
		if (segments != null) {
			addSegments = new String[segments.length + 5];
			System.arraycopy(segments, 0, addSegments, 5, segments.length);
		} else {
			addSegments = new String[2];
		}
		addSegments[0] = mKiiClient.getAppId();
		addSegments[1] = "users";
		addSegments[2] = mKiiClient.getloginUser().getUuid().toString();
		// The type is fixed as "files" here rather than taken from getType.
		addSegments[3] = "files";
		addSegments[4] = mVirtualRoot;
		ApiResponse response = apiRequest(EntityManager.HttpMethod.DELETE, null, null, addSegments);
		if (response == null) {
			return null;
		}
		return new EntityResult(response);
	}
	
	/**
	 * Update.
	 *
	 * @param entity the entity
	 * @param segments the segments
	 * @return the entity result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public EntityResult update(KiiEntity entity, final String... segments) throws CloudExecutionException, IOException {
		assertValidApplicationName();
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		// An update needs the server uuid of an existing entity, and it is appended as the final
		// path segment of the PUT.
		if (Utils.isEmpty(entity.getUuid())) {
			throw new IllegalArgumentException("Missing entity uuid");
		}
		String[] addSegments = null;
		if (segments != null) {
			addSegments = new String[segments.length + 6];
			System.arraycopy(segments, 0, addSegments, 6, segments.length);
		} else {
			addSegments = new String[6];
		}
			addSegments[0] = mKiiClient.getAppId();
			addSegments[1] = "users";
			addSegments[2] = mKiiClient.getloginUser().getUuid().toString();
			addSegments[3] = entity.getType();
			addSegments[4] = mVirtualRoot;
			addSegments[5] = entity.getUuid().toString();
		// The PUT path is app id / users / user uuid / type / root / entity uuid, then the segments.
		ApiResponse response = apiRequest(EntityManager.HttpMethod.PUT, null, entity.toString(), addSegments);
		EntityResult res = new EntityResult(response);
		if (res.isAvailable() && res.getResult(entity.getClass()) != null) {
			entity = res.getResult(entity.getClass());
		}
		return res;
	}
	
	/**
	 * Search.
	 *
	 * @param ql the query string
	 * @param filter the virtual directory to filter on
	 * @param segments the other segments
	 * @return the entity result
	 * @throws CloudExecutionException if the request executed with failures
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@SuppressWarnings("unchecked")
	public EntityResult search( final String ql, final String filter,
			final String... segments) throws CloudExecutionException, IOException {
		//for the /files, there are no page limit
		List<KiiEntity> list = new ArrayList<KiiEntity>();
		// Every page is requested with no limit and with the same ql and filter. Only start and
		// cursor change between pages.
		QueryEntityResult res = getEntity( ql, null,null,null,0,null,filter,segments);
		// If the first page is empty, it is returned as is and no further pages are requested.
		if (!Utils.isEmpty(res.getResultList(KiiEntity.class))) {
			list.addAll(res.getResultList(KiiEntity.class));
			res.setResults(list);
			// Each iteration replaces res with the next page, then stores the growing list in it.
			// The last page returned therefore holds all entities gathered, e.g. pages of 10, 10
			// and 3 give 23.
			while (res.hasNext()) {
				// The paging position comes from the previous page's query, so it must be read
				// before res is replaced.
				final String next = res.getKiiQuery().getStart();
				final String cursor = res.getKiiQuery().getCursor();
				res = getEntity(ql, null,next,cursor,0,null,filter,segments);
				list.addAll(res.getResultList(KiiEntity.class));                       
				res.setResults(list);
			}
		}
		return res;
	}
	
}
