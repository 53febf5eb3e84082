package com.brivelor.cloud.storage.manager;

import com.brivelor.cloud.storage.Client;
import com.brivelor.cloud.storage.asynctask.KiiEntityTaskCallBack;
import com.brivelor.cloud.storage.asynctask.worker.KiiAsyncTaskMananger;
import com.brivelor.cloud.storage.asynctask.worker.KiiEntityTask;
import com.brivelor.cloud.storage.dataType.KiiEntity;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.response.ApiResponse;
import com.brivelor.cloud.storage.response.CloudExecutionException;
import com.brivelor.cloud.storage.response.EntityResult;
import com.brivelor.cloud.storage.response.QueryEntityResult;
import com.brivelor.cloud.storage.utils.HttpUtils;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Entity Manager<br>
 */
public abstract class EntityManager {
    protected Client mKiiClient;

    abstract String getType();

    public EntityManager(Client context) {
        this.mKiiClient = context;
    }

    /**
     * list all Entity under specified type that belong to current application<br>
     * ==> search(null)
     *
     * @return EntityResult
     * @throws CloudExecutionException if occur some error at the server side
     * @throws IOException             if network was interrupted
     * @see #search(KiiQuery, String...)
     */
    public EntityResult listAll() throws CloudExecutionException, IOException {
        return search(null);
    }

    /**
     * list all Entity under specified type that belong to current application<br>
     * ==> search(null)
     *
     * @param callBack
     * @return Integer
     * @see #search(KiiEntityTaskCallBack, KiiQuery, String...)
     */
    public int listAll(KiiEntityTaskCallBack callBack) {

        return search(callBack, null);
    }

    /**
     * find given type of Entity<br>
     * client can retrieve the results from storage in a page by page manner by using KiiQuery<br>
     * please pay attention to the cost of retrieving due to large size of entity<br>
     *
     * @param query
     * @param segment
     * @return EntityResult
     * @throws IOException             if network was interrupted
     * @throws CloudExecutionException if occur some error at the server side
     */
    public QueryEntityResult search(KiiQuery query, String... segment)
            throws CloudExecutionException, IOException {
        if (query == null) {
            // A null query becomes a default KiiQuery, which is how listAll() lists every entity
            // of this type.
            query = new KiiQuery();
        }
        QueryEntityResult result = null;
        List<KiiEntity> entities = new ArrayList<KiiEntity>();
        result = getEntity(query, segment);
        result.setKiiQuery(query);
        // A positive limit means the caller pages by hand, so only this single page is returned.
        if (query.getLimit() > 0) {
            return result; // ignore fetching all the records
        }
        // fetch all the records if it doesn't set query limit
        if (!Utils.isEmpty(result.getEntities(KiiEntity.class))) {
            entities.addAll(result.getEntities(KiiEntity.class));
            result.setEntities(entities);
            // Each later page's entities are appended to entities, and that full list is set on
            // the newest page. The returned result therefore holds every fetched entity plus the
            // paging state of the last page.
            while (result.hasNext()) {
                query = result.getNextKiiQuery();
                result = getEntity(query, segment);
                entities.addAll(result.getEntities(KiiEntity.class));
                result.setEntities(entities);
            }
        }
        return result;
    }

    /**
     * find given type of Entity<br>
     *
     * @param callBack the CallBack.
     * @param query
     * @param segment
     * @see #search(KiiQuery, String...)
     * @return asyncTask token
     */
    public int search(KiiEntityTaskCallBack callBack, final KiiQuery query, final String... segment) {


        final int token = KiiAsyncTaskMananger.getToken();

        // Captured into a final local so the anonymous task can reach the callback.
        final KiiEntityTaskCallBack aclCallBack = callBack;

        KiiEntityTask task = new KiiEntityTask(token, callBack) {
            @Override
            public EntityResult executeTask() {

                try {
                    EntityResult result = EntityManager.this.search(query, segment);
                    // Action type codes set by this class: 0 for search and single get, 2 for put,
                    // 3 for update, 4 for delete.
                    result.setActionType(0);
                    return result;
                } catch (Exception ex) {
                    // Any failure is handed to the callback and the task yields null. With a null
                    // callback the exception is dropped.
                    if (aclCallBack != null) {
                        aclCallBack.setException(ex);
                    }
                    return null;
                }
            }
        };

        KiiAsyncTaskMananger.addEntityTask(task);

        return token;
    }

    /**
     * get EntityResult using given KiiQuery
     *
     * @param query
     * @param segment
     * @return EntityResult
     * @throws IOException             if network was interrupted
     * @throws CloudExecutionException if occur some error at the server side
     * @see #search(KiiQuery, String...)
     */
    QueryEntityResult getEntity(KiiQuery query, String... segment)
            throws CloudExecutionException, IOException {
        String start = null;
        if (query.getStart() != null)
            start = query.getStart().toString();
        // Query-based fetches never send the reversed, permission or filter parameters; start is
        // sent in its string form when set.
        return getEntity(query.toString(), null, start, query.getCursor(), query.getLimit(), null,
                null, segment);
    }


    /**
     * get EntityResult using given parameters
     *
     * @param ql
     * @param reversed
     * @param start
     * @param cursor
     * @param limit
     * @param permission
     * @param filter
     * @param segment
     * @throws IOException             if network was interrupted
     * @throws CloudExecutionException if occur some error at the server side
     */
    private QueryEntityResult getEntity(String ql, String reversed, String start, String cursor,
                                        int limit, String permission, String filter, String... segment)
            throws CloudExecutionException, IOException {
        // Checked first so that no request is built without an app id.
        assertValidApplicationName();
        String type = getType();

        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }


        Map<String, String> paramsNoDefVal = new HashMap<String, String>();
        if (!Utils.isEmpty(ql)) {
            paramsNoDefVal.put("ql", ql);
        }
        if (!Utils.isEmpty(reversed)) {
            paramsNoDefVal.put("reversed", reversed);
        }
        if (!Utils.isEmpty(start)) {
            paramsNoDefVal.put("start", start);
        }
        if (!Utils.isEmpty(cursor)) {
            paramsNoDefVal.put("cursor", cursor);
        }
        // A limit of zero or below is left out, leaving the page size to the server.
        if (limit > 0) {
            paramsNoDefVal.put("limit", Integer.toString(limit));
        }
        if (!Utils.isEmpty(permission)) {
            paramsNoDefVal.put("permission", permission);
        }
        if (!Utils.isEmpty(filter)) {
            paramsNoDefVal.put("filter", filter);
        }
        // segments
        String[] segs = null;
        if (segment != null) {
            // Path layout: [appId, type, segment...]; the first two slots stay free for the values
            // set below.
            segs = new String[segment.length + 2];
            System.arraycopy(segment, 0, segs, 2, segment.length);
        } else {
            segs = new String[2];
        }
        // The app id and type always lead the path, whatever segments were given.
        segs[0] = mKiiClient.getAppId();
        segs[1] = type;

        // call REST API
        ApiResponse response = apiRequest(HttpUtils.HttpMethod.GET, paramsNoDefVal, null, segs);

        return new QueryEntityResult(response);
    }

    /**
     * create a new entity<br>
     * ==> put(entity,segment)
     *
     * @param entity KiiEntity
     * @return EntityResult
     * @throws IOException              if network was interrupted
     * @throws CloudExecutionException  if occur some error at the server side
     * @throws IllegalArgumentException if entityUUID has been already set in the specified object
     *                                  when you call this method
     * @see #update(KiiEntity, String...)
     */
    public EntityResult put(KiiEntity entity, String... segment)
            throws CloudExecutionException, IOException, IllegalArgumentException {
        assertValidApplicationName();

        if (entity == null) {
            throw new IllegalArgumentException("entity can't be emtpy");
        }

        // A uuid marks an entity as already stored, so creating it again is refused; update() is
        // the call for existing entities.
        if (entity.getUuid() != null) {
            throw new IllegalArgumentException(
                    "Can't create an existing entity:" + entity.getUuid());
        }
        String type = getType();
        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }

        // segments
        String[] segs = null;
        if (segment != null) {
            segs = new String[segment.length + 2];
            System.arraycopy(segment, 0, segs, 2, segment.length);
        } else {
            // With no segments the path array has four slots, and the last two stay null.
            segs = new String[4];
        }
        segs[0] = mKiiClient.getAppId();
        segs[1] = type;

        // call REST API
        ApiResponse response = apiRequest(HttpUtils.HttpMethod.POST, null, entity.toString(), segs);
        EntityResult result = new EntityResult(response);
        // Parsed entities are read only when the response is marked available, and only if the
        // list is non-empty.
        if (result.isAvailable()) {
            if (!Utils.isEmpty(result.getEntities(entity.getClass()))) {
                entity.setUuid(result.getEntities(entity.getClass()).get(0).getUuid());
            }
        }

        return result;
    }

    /**
     * create a new entity<br>
     * Called from the Main thread and the results (or an error) is reported to the specified
     * SuncCallBack object's methods.
     *
     * @param callBack the CallBack.
     * @param entity   the entity
     * @return the token.
     * @see #put(KiiEntity, String...)
     */
    public int put(KiiEntityTaskCallBack callBack, KiiEntity entity, String... segment) {

        // 2 is the action type passed along for a create.
        return put(callBack, 2, entity, segment);
    }

    int put(KiiEntityTaskCallBack callBack, final int type, final KiiEntity entity, final String... segment) {


        final int token = KiiAsyncTaskMananger.getToken();

        final KiiEntityTaskCallBack aclCallBack = callBack;

        KiiEntityTask task = new KiiEntityTask(token, callBack) {
            @Override
            public EntityResult executeTask() {

                try {
                    EntityResult result = EntityManager.this.put(entity, segment);
                    result.setActionType(type);
                    return result;


                } catch (Exception ex) {
                    if (aclCallBack != null) {
                        aclCallBack.setException(ex);
                    }
                    return null;
                }
            }
        };

        KiiAsyncTaskMananger.addEntityTask(task);

        return token;
    }

    /**
     * update an existing object's data<br>
     * <p><br/>
     * this method update entity with the entity argument provided as an argument to<br/>
     * Call to this method assume existing entity uuid<br/>
     *
     * @param entity KiiEntity
     * @return EntityResult
     * @throws IOException              if network was interrupted
     * @throws CloudExecutionException  if occur some error at the server side
     * @throws IllegalArgumentException if entityUUID has not been set to the specified object
     * @see #put(KiiEntity, String...)
     */
    public EntityResult update(KiiEntity entity, String... segment)
            throws CloudExecutionException, IOException {
        assertValidApplicationName();

        if (entity == null) {
            throw new IllegalArgumentException("entity can't be emtpy");
        }

        String type = getType();
        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }

        // Update needs the server-side uuid; it becomes the last path segment.
        if (Utils.isEmpty(entity.getUuid())) {
            throw new IllegalArgumentException("entity don't exist in cloud");
        }

        // [appId, type, segment..., uuid], as delete builds it
        String[] segs = new String[(segment == null ? 0 : segment.length) + 3];
        if (segment != null) {
            System.arraycopy(segment, 0, segs, 2, segment.length);
        }
        segs[0] = mKiiClient.getAppId();
        segs[1] = type;
        segs[segs.length - 1] = entity.getUuid().toString();

        // call REST API
        ApiResponse response = apiRequest(HttpUtils.HttpMethod.PUT, null, entity.toString(), segs);
        EntityResult tmpresult = new EntityResult(response);

        if (tmpresult.isAvailable()) {
            if (!Utils.isEmpty(tmpresult.getEntities(entity.getClass()))) {
                entity = tmpresult.getEntities(entity.getClass()).get(0);
            }
        }

        return tmpresult;
    }

    /**
     * update an existing object's data<br>
     * Called from the Main thread and the results (or an error) is reported to the specified
     * SuncCallBack object's methods.
     *
     * @param callBack the CallBack.
     * @param entity   the entity
     * @return the token.
     * @see #update(KiiEntityTaskCallBack, KiiEntity, int, String...)
     */
    public int update(KiiEntityTaskCallBack callBack, KiiEntity entity, String... segment) {
        return update(callBack, entity, 3, segment);
    }


    /**
     * update an existing object's data<br>
     * Called from the Main thread and the results (or an error) is reported to the specified
     * SuncCallBack object's methods.
     *
     * @param callBack the CallBack.
     * @param entity   the entity
     * @return the token.
     * @see #update(KiiEntity, String...)
     */
    protected int update(KiiEntityTaskCallBack callBack, final KiiEntity entity, final int action,
            final String... segment) {


        final int token = KiiAsyncTaskMananger.getToken();

        final KiiEntityTaskCallBack aclCallBack = callBack;


        KiiEntityTask task = new KiiEntityTask(token, callBack) {
            @Override
            public EntityResult executeTask() {

                try {
                    EntityResult result = EntityManager.this.update(entity, segment);
                    result.setActionType(action);
                    return result;


                } catch (Exception ex) {
                    if (aclCallBack != null) {
                        aclCallBack.setException(ex);
                    }
                    return null;
                }
            }
        };

        KiiAsyncTaskMananger.addEntityTask(task);

        return token;
    }

    /**
     * delete specified Entity that belong to current application<br>
     * please pay attention that this operation will delete resources in the storage by specified uuid<br>
     *
     * @param entity the entity to delete.
     * @return EntityResult
     * @throws IOException              if network was interrupted
     * @throws CloudExecutionException  if occur some error at the server side
     * @throws IllegalArgumentException if entityUUID has not been set to the specified object
     */
    public EntityResult delete(KiiEntity entity, String... segment)
            throws CloudExecutionException, IOException, IllegalArgumentException {
        assertValidApplicationName();
        // Delete takes its type from the entity itself, not from getType().
        if (Utils.isEmpty(entity.getType())) {
            throw new IllegalArgumentException("Missing entity type");
        }
        if (Utils.isEmpty(entity.getUuid())) {
            throw new IllegalArgumentException("Missing entity uuid");
        }
        String type = entity.getType();
        String[] segs = null;
        if (segment != null) {
            // With segments the layout is [appId, type, segment..., uuid]: the extra slot holds
            // the uuid.
            segs = new String[segment.length + 3];
            System.arraycopy(segment, 0, segs, 2, segment.length);
        } else {
            segs = new String[2];
        }
        segs[0] = mKiiClient.getAppId();
        segs[1] = type;
        // the uuid always goes last
        segs[segs.length - 1] = entity.getUuid().toString();


        // call REST API
        ApiResponse response = apiRequest(HttpUtils.HttpMethod.DELETE, null, null, segs);
        return new EntityResult(response);
    }

    /**
     * delete given object data from cloud storage<br>
     * Called from the Main thread and the results (or an error) is reported to the specified
     * SuncCallBack object's methods.
     *
     * @param callBack the CallBack.
     * @param entity   the entity
     * @return the token.
     * @see #delete(KiiEntity, String...)
     */
    public int delete(KiiEntityTaskCallBack callBack, final KiiEntity entity, final String... segment) {


        final int token = KiiAsyncTaskMananger.getToken();

        final KiiEntityTaskCallBack aclCallBack = callBack;

        KiiEntityTask task = new KiiEntityTask(token, callBack) {
            @Override
            public EntityResult executeTask() {

                try {
                    EntityResult result = EntityManager.this.delete(entity, segment);
                    result.setActionType(4);
                    return result;


                } catch (Exception ex) {
                    if (aclCallBack != null) {
                        aclCallBack.setException(ex);
                    }
                    return null;
                }
            }
        };

        KiiAsyncTaskMananger.addEntityTask(task);

        return token;
    }


    /**
     * get specified Entity from cloud storage<br>
     *
     * @param itemId the id we want to get
     * @return EntityResult
     * @throws IOException             if network was interrupted
     * @throws CloudExecutionException if occur some error at the server side
     */
    public EntityResult getEntity(UUID itemId)
            throws CloudExecutionException, IOException {
        assertValidApplicationName();
        String type = getType();
        if (Utils.isEmpty(type)) {
            throw new IllegalArgumentException("Missing entity type");
        }
        // Rejected before any request so that no path is built with a missing id.
        if (Utils.isEmpty(itemId)) {
            throw new IllegalArgumentException("Missing entity uuid");
        }


        // call REST API
        ApiResponse response = apiRequest(HttpUtils.HttpMethod.GET, null, null, mKiiClient.getAppId(), type,
                itemId.toString());
        return new EntityResult(response);

    }

    /**
     * get specified Entity from cloud storage. <br>
     * Called from the Main thread and the results (or an error) is reported to the specified
     * SuncCallBack object's methods.
     *
     * @param callBack the CallBack.
     * @param itemId   the id we want to get
     * @return the token.
     * @see #getEntity(UUID)
     */
    public int getEntity(KiiEntityTaskCallBack callBack, final UUID itemId) {


        final int token = KiiAsyncTaskMananger.getToken();

        final KiiEntityTaskCallBack aclCallBack = callBack;

        KiiEntityTask task = new KiiEntityTask(token, callBack) {
            @Override
            public EntityResult executeTask() {


                try {
                    // Returns one entity by id; the action type is the same 0 that search uses.
                    EntityResult result = EntityManager.this.getEntity(itemId);
                    result.setActionType(0);
                    return result;


                } catch (Exception ex) {
                    if (aclCallBack != null) {
                        aclCallBack.setException(ex);
                    }
                    return null;
                }
            }
        };

        KiiAsyncTaskMananger.addEntityTask(task);

        return token;
    }


    /**
     * request to cloud by given args
     *
     * @param method
     * @param paramsNoDefVal
     * @param data
     * @param segment
     * @throws IOException             if network was interrupted
     * @throws CloudExecutionException if occur some error at the server side
     */
    ApiResponse apiRequest(HttpUtils.HttpMethod method, Map<String, String> paramsNoDefVal, String data,
                           String... segment)
            throws CloudExecutionException, IOException {

        ApiResponse response = null;

        // Every request in this class goes through this single call, using the client's settings.
        response = HttpUtils.httpRequest(mKiiClient, method, paramsNoDefVal, data, segment);

        return response;
    }

    /**
     * Throws IllegalArgumentException when the client has no app id, because the app id is the
     * first path segment of every request.
     */
    void assertValidApplicationName() {
        if (Utils.isEmpty(mKiiClient.getAppId())) {
            throw new IllegalArgumentException("No application id specified");
        }
    }

}
