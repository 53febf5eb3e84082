package com.brivelor.cloud.storage.manager;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.brivelor.cloud.storage.Client;
import com.brivelor.cloud.storage.asynctask.KiiFileTaskCallBack;
import com.brivelor.cloud.storage.asynctask.worker.KiiAsyncTaskMananger;
import com.brivelor.cloud.storage.asynctask.worker.KiiFileTask;
import com.brivelor.cloud.storage.dataType.KiiFile;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.response.ApiResponse;
import com.brivelor.cloud.storage.response.CloudExecutionException;
import com.brivelor.cloud.storage.response.FileResult;
import com.brivelor.cloud.storage.response.QueryFileResult;
import com.brivelor.cloud.storage.utils.HttpUtils;
import com.brivelor.cloud.storage.utils.ImageUtils;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

/**
 * managed upload, download, delete, trash management etc
 */
public class FileManager {
    private Client mKiiClient;
    // root folder of an application.
    private String mVirtualRoot = null;

    /**
     * Constructor.
     * 
     * @param client Client instance
     * @param virtualRoot root folder name
     */
    public FileManager(Client client, String virtualRoot) {
        mKiiClient = client;
        mVirtualRoot = virtualRoot;
    }

    /**
     * Get the root folder of this user.
     * 
     * @return root folder name
     */
    public String getVirtualRoot() {
        return mVirtualRoot;
    }

    /**
     * Search the files which was delete.
     * 
     * @return FileResult instance
     * @throws CloudExecutionException exception encounter during operation
     * @throws IllegalArgumentException argument error
     * @throws IOException connection exception
     */
    public FileResult listTrash() throws CloudExecutionException, IOException {
        // "trash" is appended after the virtual root, so this lists the trash folder instead of
        // the normal file list.
        return search(null, "trash");
    }

    /**
     * List the files which was deleted.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @return tasking number
     */
    public int listTrash(KiiFileTaskCallBack callback) {
        return search(callback, null, "trash");
    }

    /**
     * List the files.
     * 
     * @return FileResult instance
     * @throws CloudExecutionException exception encounter during operation
     * @throws IllegalArgumentException argument error
     * @throws IOException connection exception
     */
    public FileResult listFiles() throws CloudExecutionException, IOException {
        // The cast picks the varargs search with a null segments array, so the request path is
        // only the five base segments.
        return search(null, (String[])null);
    }

    /**
     * List the files.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @return tasking number
     */
    public int listFiles(KiiFileTaskCallBack callback) {
        return search(callback, null, (String[])null);
    }

    // create a file with info.
    private FileResult create(KiiFile file) throws CloudExecutionException,
            IOException, JSONException {
        // check application id and user id
        assertValidApplicationName();

        // set file mime type
        file.setMimeType(MimeUtil.getInfoByKiiFile(file));
        // set the file ModifiedTime
        file.setModifiedTime(System.currentTimeMillis());
        // is in trash
        file.setTrash(false);

        Bitmap bitmap = null;

        // create thumbnail for image and video files.
        if (file.getMimeType() != null
                && file.getMimeType().startsWith("image")) {
            // Images get a MINI_KIND thumbnail but videos get MICRO_KIND, so the two thumbnail
            // sizes differ.
            bitmap = ImageUtils.createImageThumbnail2(
                    mKiiClient.getContext(), file.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
        } else if (file.getMimeType() != null
                && file.getMimeType().startsWith("video")) {
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(),
                    MediaStore.Video.Thumbnails.MICRO_KIND);
        }

        // When no thumbnail can be made, for example for a non-media type or an unreadable path,
        // the file is created without one.
        if (null != bitmap) {
            // transfer bitmap to byte [].
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 80 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            // set file thumbnail
            file.setThumbnail(baos.toByteArray());
        }

        // create file to web
        return put(file);
    }

    /**
     * upload a file content
     * 
     * @param file KiiFile instance
     * @return FileResult instance
     * @throws CloudExecutionException exception encounter during operation
     * @throws IOException connection exception
     * @throws JSONException exception during JSON format contents
     */
    public FileResult updateContent(KiiFile file)
            throws CloudExecutionException, IOException, JSONException {

        // check the input argument
        assertValidApplicationName();
        assertKiiFile(file);

        // set latest modified time
        file.setModifiedTime(System.currentTimeMillis());
        return uploadEntity(file, file.getID(), "body");
    }

    /**
     * update a file content
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param file KiiFile instance
     * @return tasking number
     * @throws JSONException exception during JSON format contents
     */
    public int updateContent(KiiFileTaskCallBack callback, final KiiFile file)
            throws JSONException {
        // The null check runs on the calling thread, so a null file throws here instead of
        // reaching the callback.
        assertKiiFile(file);

        // set latest modified time
        file.setModifiedTime(System.currentTimeMillis());

        // The token is returned at once so the caller can match the later callback; the task runs
        // after this method returns.
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    // Like the synchronous updateContent, uploadEntity sends the local content.
                    result = uploadEntity(file, file.getID(), "body");
                    result.setActionType(103);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };

        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * update a file information, not including body
     * 
     * @param file KiiFile instance
     * @return FileResult instance
     * @throws CloudExecutionException exception encounter during operation
     * @throws IOException connection exception
     * @throws JSONException exception during JSON format contents
     */
    public FileResult updateInfo(KiiFile file) throws CloudExecutionException,
            IOException, JSONException {
        assertKiiFile(file);
        file.setModifiedTime(System.currentTimeMillis());
        return put(file, file.getID());
    }

    /**
     * update a file information, not including body
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param file KiiFile instance
     * @return tasking number
     */
    public int updateInfo(KiiFileTaskCallBack callback, final KiiFile file) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = updateInfo(file);
                    result.setActionType(103);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * create a new file and put the local file path's content to remote file.
     * 
     * @param localPath local file path
     * @return FileResult instance
     * @throws Exception operation exception encounter
     */
    public FileResult upload(final String localPath) throws Exception {
        assertValidApplicationName();

        // Checked before creating anything, so an empty path never produces a remote file record.
        if (null == localPath || localPath.equals("")) {
            throw new IllegalArgumentException(
                    "Path can not be null or empty string");
        }

        KiiFile file = new KiiFile(localPath);

        // set file name from the last path segment.
        file.setTitle(localPath.substring(localPath.lastIndexOf("/") + 1));

        try {
            // create a new file
            FileResult createFileResult = create(file);

            // udpate the file content
            return updateContent(createFileResult.getKiiFiles().get(0));
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * create a new file and put the local file path's content to remote file.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param localPath local file path
     * @return tasking number
     */
    public int upload(KiiFileTaskCallBack callback, final String localPath) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = upload(localPath);
                    result.setActionType(103);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };

        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * get file info.
     * 
     * @param id file entity id
     * @return FileResult instance
     * @throws JSONException exception during JSON format contents
     * @throws CloudExecutionException operation exception encounter
     * @throws IOException connection exception
     */
    public FileResult getInfo(String id) throws JSONException,
            CloudExecutionException, IOException {
        assertValidApplicationName();
        assertKiiFileID(id);

        // The ID goes in as the only extra path segment; all query parameters are null or 0, so
        // none are sent.
        return getFiles(null, null, null, null, 0, null, null, id);
    }

    /**
     * get file info.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param id file entity id
     * @return tasking number
     */
    public int getInfo(KiiFileTaskCallBack callback, final String id) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = getInfo(id);
                    // Info lookup and emptying the trash both report action type 104.
                    result
                            .setActionType(104);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * get file content to local path.
     * 
     * @param id file entity id
     * @param targetFileName download content save path
     * @return FileResult instance
     * @throws Exception operation exception encounter
     */
    public FileResult getContent(String id, String targetFileName)
            throws Exception {
        // check input arguments.
        assertKiiFileID(id);
        if (null == targetFileName || targetFileName.equals("")) {
            throw new IllegalArgumentException(
                    "Target file name can not be null or empty string");
        }

        FileResult result = downloadEntity(targetFileName, id, "body");
        result.setActionType(105);
        return result;
    }

    /**
     * get file content to local path.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param id file entity id
     * @param targetFileName download content save path
     * @return tasking number
     */
    public int getContent(KiiFileTaskCallBack callback, final String id,
            final String targetFileName) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    // This task sets no action type itself, because getContent already sets 105.
                    result = getContent(id, targetFileName);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * Delete all file which their status is delete.
     * 
     * @return FileResult instance
     * @throws CloudExecutionException operation exception encounter
     * @throws IOException connection exception
     */
    public FileResult emptyTrash() throws CloudExecutionException, IOException {
        assertValidApplicationName();
        // "trash" is sent as a path segment after the root, so one DELETE removes all trashed
        // files rather than one by one.
        return delete(new String[] {"trash"});
    }

    /**
     * Delete all file which their status is delete.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @return tasking number
     */
    public int emptyTrash(KiiFileTaskCallBack callback) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = emptyTrash();
                    result
                            .setActionType(104);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * Delete a file.
     * 
     * @param id file entity id
     * @return FileResult instance
     * @throws CloudExecutionException operation exception encounter
     * @throws IOException connection exception
     */
    public FileResult delete(String id) throws CloudExecutionException,
            IOException {
        assertValidApplicationName();
        assertKiiFileID(id);
        return delete(new String[] {id});
    }

    /**
     * delete a file.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param id file entity id
     * @return tasking number
     */
    public int delete(KiiFileTaskCallBack callback, final String id) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = delete(id);
                    result
                            .setActionType(106);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * restore a file which status is delete, only can restore deleted files.
     * 
     * @param id file entity id
     * @return FileResult instance
     * @throws CloudExecutionException operation exception encounter
     * @throws IOException connection exception
     * @throws JSONException exception during JSON format contents
     */
    public FileResult restore(String id) throws JSONException,
            CloudExecutionException, IOException {
        assertValidApplicationName();
        assertKiiFileID(id);

        // Only the trash flag is set on a blank file, so the PUT carries just that change for the
        // given ID.
        KiiFile file = new KiiFile();
        file.setTrash(false);
        return update(file, id);
    }

    /**
     * restore a file which status is delete, only can restore deleted files.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param id file entity id
     * @return tasking number
     */
    public int restore(KiiFileTaskCallBack callback, final String id) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = restore(id);
                    result.setActionType(107);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * Search selected application's file in an application level.
     * 
     * @param query query condition
     * @param segments more segment
     * @return QueryFileResult instance
     * @throws CloudExecutionException operation exception encounter
     * @throws IOException connection exception
     */
    public QueryFileResult search(KiiQuery query, String... segments)
            throws CloudExecutionException, IOException {
        // A null query becomes a default KiiQuery, whose limit decides below whether all pages are
        // fetched.
        if (null == query) {
            query = new KiiQuery();
        }

        List<KiiFile> files = new ArrayList<KiiFile>();

        // first request
        QueryFileResult result = getFiles(query, segments);
        // The query is stored on the first result so a caller receiving one limited page can
        // continue paging from it.
        result.setKiiQuery(query);

        // if limit greater than 0, will return directly.otherwise all result
        // will store in this result.
        if (query.getLimit() > 0) {
            return result;
        }

        // An empty first page skips the loop, so the result keeps whatever empty list the server
        // returned.
        if (!Utils.isEmpty(result.getKiiFiles())) {
            files.addAll(result.getKiiFiles());
            result.setKiiFiles(files);

            // setting any result exits next query, go on until last.
            while (result.hasNext()) {
                // Each page's query takes its cursor from the previous result; the loop stops only
                // when the server reports no further page.
                query = result.getNextKiiQuery();
                result = getFiles(query, segments);

                // all result will store in this result.
                files.addAll(result.getKiiFiles());
                // The latest page's result object is kept but given the combined list, so its
                // hasNext and cursor describe the last page while its files span every page.
                result.setKiiFiles(files);
            }
        }

        return result;
    }

    /**
     * Search selected application's file in an application level.
     * 
     * @param callback KiiFileTaskCallBack instance
     * @param query query condition
     * @param segments more segment
     * @return tasking number
     */
    public int search(KiiFileTaskCallBack callback, final KiiQuery query,
            final String... segments) {
        int requestToken = KiiAsyncTaskMananger.getToken();
        KiiFileTask fileTask = new KiiFileTask(requestToken, callback) {

            @Override
            public FileResult executeTask() {
                FileResult result = null;
                try {
                    result = search(query, segments);
                    result.setActionType(108);
                } catch (Exception e) {
                    if (null != callback) {
                        callback.setException(e);
                    }
                }
                return result;
            }
        };
        KiiAsyncTaskMananger.addFileTask(fileTask);
        return requestToken;
    }

    /**
     * Package-private so other code in this package can read the resource type used in request
     * paths.
     */
    String getType() {
        return "files";
    }

    // create a new file, only support file info.
    private FileResult put(KiiFile entity, String... segments)
            throws CloudExecutionException, IOException {

        assertValidApplicationName();
        assertUserLoggedIn();

        String type = getType();
        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }

        String[] newSegments;
        if (segments != null) {
            // The first five slots are reserved for the base path, so caller segments start at
            // index 5; for segments {"abc", "body"} the path becomes appId, users, uuid, type,
            // root, abc, body.
            newSegments = new String[segments.length + 5];
            System.arraycopy(segments, 0, newSegments, 5, segments.length);
        } else {
            newSegments = new String[5];
        }

        // set request url
        newSegments[0] = mKiiClient.getAppId();
        newSegments[1] = "users";
        // Assumes a logged-in user with a UUID, which assertUserLoggedIn ensures just above.
        newSegments[2] = mKiiClient.getloginUser().getUuid().toString();
        newSegments[3] = type;
        newSegments[4] = mVirtualRoot;

        ApiResponse response = apiRequest(HttpUtils.HttpMethod.POST, null,
                entity.toString(), newSegments);

        FileResult result = new FileResult(response);

        // Reassigning the parameter does not reach the caller's object; only the returned result
        // carries the server's copy of the file.
        if (result.isAvailable() && !Utils.isEmpty(result.getKiiFiles())) {
            entity = result.getKiiFiles().get(0);
        }

        // return FileResult.
        return result;
    }

    // query some application files
    private QueryFileResult getFiles(String ql, String reversed, String start,
            String cursor, int limit, String permission, String filter,
            String... segments) throws CloudExecutionException, IOException {
        // check application id and user's id exist or not
        assertValidApplicationName();
        assertUserLoggedIn();

        String type = getType();

        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }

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

        // A zero or negative limit sends no limit parameter, leaving page size to the server.
        if (limit > 0) {
            params.put("limit", Integer.toString(limit));
        }

        if (!Utils.isEmpty(permission)) {
            params.put("permission", permission);
        }

        if (!Utils.isEmpty(filter)) {
            params.put("filter", filter);
        }

        String[] newSegments = null;
        if (segments != null) {
            newSegments = new String[segments.length + 5];
            // skip url definition parts.
            System.arraycopy(segments, 0, newSegments, 5, segments.length);
        } else {
            newSegments = new String[5];
        }

        // set cloud base url
        newSegments[0] = mKiiClient.getAppId();
        newSegments[1] = "users";
        newSegments[2] = mKiiClient.getloginUser().getUuid().toString();
        newSegments[3] = type;
        newSegments[4] = mVirtualRoot;

        ApiResponse response = apiRequest(HttpUtils.HttpMethod.GET, params, null,
                newSegments);
        // A null response yields a null result, so async wrappers that call setActionType on it
        // fail and report the exception to the callback.
        if (response == null) {
            return null;
        }

        // return FileResult
        return new QueryFileResult(response);
    }

    // upload file content to remote file.
    private FileResult uploadEntity(KiiFile file, String... segments)
            throws CloudExecutionException, IOException {
        assertValidApplicationName();
        assertUserLoggedIn();

        String[] newSegments = null;
        String type = getType();

        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }

        if (segments != null) {
            // skip url definition parts.
            newSegments = new String[segments.length + 5];
            System.arraycopy(segments, 0, newSegments, 5, segments.length);
        } else {
            newSegments = new String[5];
        }

        // Set cloud base url with user's id and object type and so on.
        newSegments[0] = mKiiClient.getAppId();
        newSegments[1] = "users";
        newSegments[2] = mKiiClient.getloginUser().getUuid().toString();
        newSegments[3] = type;
        newSegments[4] = mVirtualRoot;

        // The file's metadata string is placed in the request first, then uploadFile attaches the
        // local content at file.getPath() with its MIME type.
        HttpPost request = (HttpPost) HttpUtils.getRequest(mKiiClient, null,
                file.toString(), HttpUtils.HttpMethod.POST, newSegments);

        // upload file
        HttpUtils.uploadFile(request, file.getPath(), file.getMimeType());
        ApiResponse response = null;

        // Send out the request
        response = HttpUtils.httpRequest(mKiiClient, request);
        // A null response is passed on as a null result rather than an error.
        if (response == null) {
            return null;
        }

        // return FileResult
        return new FileResult(response);
    }

    // download file to local.
    private FileResult downloadEntity(String targetFileName,
            String... segments) throws IOException {
        assertValidApplicationName();
        assertUserLoggedIn();

        String[] newSegments = null;
        String type = getType();

        if (segments != null) {
            newSegments = new String[segments.length + 5];
            System.arraycopy(segments, 0, newSegments, 5, segments.length);
        } else {
            newSegments = new String[5];
        }

        newSegments[0] = mKiiClient.getAppId();
        newSegments[1] = "users";
        newSegments[2] = mKiiClient.getloginUser().getUuid().toString();
        newSegments[3] = type;
        newSegments[4] = mVirtualRoot;

        HttpUriRequest request = HttpUtils.getRequest(mKiiClient, null, null,
                HttpUtils.HttpMethod.GET, newSegments);

        ApiResponse response = null;

        response = HttpUtils.downloadFile(mKiiClient, request, targetFileName);
        // A null download response gives a null result, which getContent then dereferences when
        // setting the action type.
        if (response == null) {
            return null;
        }
        // return FileResult
        return new FileResult(response);
    }

    // delete a file.
    private FileResult delete(String... segments)
            throws CloudExecutionException, IOException {
        assertValidApplicationName();
        assertUserLoggedIn();

        String[] newSegments;

        if (segments != null) {
            newSegments = new String[segments.length + 5];
            System.arraycopy(segments, 0, newSegments, 5, segments.length);
        } else {
            // With null segments this array has only two slots, so writing index 2 onward throws
            // ArrayIndexOutOfBoundsException; callers here always pass at least one segment.
            newSegments = new String[2];
        }

        newSegments[0] = mKiiClient.getAppId();
        newSegments[1] = "users";
        newSegments[2] = mKiiClient.getloginUser().getUuid().toString();
        // The resource type is written literally here instead of taken from getType(), so changing
        // getType() does not move delete requests.
        newSegments[3] = "files";
        newSegments[4] = mVirtualRoot;

        ApiResponse response = apiRequest(HttpUtils.HttpMethod.DELETE, null, null,
                newSegments);

        if (response == null) {
            return null;
        }

        // return FileResult
        return new FileResult(response);
    }

    // update file information
    private FileResult update(KiiFile entity, String... segments)
            throws CloudExecutionException, IOException {

        assertValidApplicationName();
        assertUserLoggedIn();

        String type = getType();
        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }

        String[] newSegments;

        if (segments != null) {
            newSegments = new String[segments.length + 5];
            System.arraycopy(segments, 0, newSegments, 5, segments.length);
        } else {
            // As in delete, a null segments array gives a two-slot array that cannot hold the five
            // base entries, so callers must pass segments.
            newSegments = new String[2];
        }

        newSegments[0] = mKiiClient.getAppId();
        newSegments[1] = "users";
        newSegments[2] = mKiiClient.getloginUser().getUuid().toString();
        // Unlike the other request builders, the resource type here comes from the entity rather
        // than getType().
        newSegments[3] = entity.getType();
        newSegments[4] = mVirtualRoot;

        // Send out the request to the cloud
        ApiResponse response = apiRequest(HttpUtils.HttpMethod.PUT, null,
                entity.toString(), newSegments);
        FileResult result = new FileResult(response);
        // As in put, this reassignment changes only the local variable; callers see the server's
        // file through the returned result.
        if (result.isAvailable() && !Utils.isEmpty(result.getKiiFiles())) {
            entity = result.getKiiFiles().get(0);
        }

        // return FileResult
        return result;
    }

    // query files with cursor
    private QueryFileResult getFiles(KiiQuery query, String... segments)
            throws CloudExecutionException, IOException {
        return getFiles(query.toString(), null, null, query.getCursor(),
                query.getLimit(), null, null, segments);
    }

    /**
     * contentType is passed in the body position; callers give it the entity's string form, or
     * null.
     */
    private ApiResponse apiRequest(HttpUtils.HttpMethod method,
            Map<String, String> params, String contentType,
            String... segments) throws CloudExecutionException, IOException {
        ApiResponse response = null;

        // call http
        response = HttpUtils.httpRequest(mKiiClient, method, params,
                contentType, segments);

        return response;
    }

    // check application id
    private void assertValidApplicationName() {
        if (Utils.isEmpty(mKiiClient.getAppId())) {
            throw new IllegalArgumentException(
                    "No application id specified");
        }
    }

    // check if user login sucess.
    private void assertUserLoggedIn() {
        if (mKiiClient.getloginUser() == null) {
            throw new IllegalStateException(
                    "No user logged in. Please log in first");
        }
        // Checked apart from the null user so both slots of the request path get a clear error
        // rather than a NullPointerException.
        if (mKiiClient.getloginUser().getUuid() == null) {
            throw new IllegalStateException(
                    "User has no UUID. Please log in first");
        }
    }

    // check file not null.
    private void assertKiiFile(KiiFile file) {
        if (null == file) {
            throw new IllegalArgumentException("File can not be null.");
        }
    }

    // check file id not null or empty string.
    private void assertKiiFileID(String id) {
        if (null == id || id.equals("")) {
            throw new IllegalArgumentException(
                    "File ID can not be null or empty string");
        }
    }
}
