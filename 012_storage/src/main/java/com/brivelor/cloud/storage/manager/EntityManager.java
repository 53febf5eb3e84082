/*
 * Offers blocking and queued create, query, update and delete calls against a REST-style entity
 * store, and subclasses supply the entity type through getType. Each blocking method first checks
 * the client's app id and the type. It then builds a path that starts with the app id and entity
 * type and sends it through apiRequest. The queued variants wrap the matching blocking call in a
 * KiiEntityTask, queue it with KiiAsyncTaskMananger and return its token at once. Each result is
 * stamped with an action number (0 for search, 2 by default for put, 3 for update, 4 for delete),
 * and exceptions are handed to the callback instead of thrown.
 */
package com.brivelor.cloud.storage.manager;

import com.brivelor.cloud.storage.Client;
import com.brivelor.cloud.storage.asynctask.KiiAsyncTaskMananger;
import com.brivelor.cloud.storage.asynctask.KiiEntityTask;
import com.brivelor.cloud.storage.asynctask.KiiEntityTaskCallBack;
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

public abstract class EntityManager {

	public static final String ACCESS_TOKEN = "access_token";
	public static final String ENTITIES = "entities";
	public static final String CREDENTIALS = "credentials";
	public static final String CLIENT_ID = "client_id";
	public static final String CLIENT_SECRET = "client_secret";
	public static final String USER = "user";
	/**
	 * Client shared by every request, and its app id is always the first path segment.
	 */
	protected Client mKiiClient;

	/**
	 * Subclasses return the entity type used as the second path segment; an empty value makes
	 * search, put and update throw IllegalArgumentException.
	 */
	abstract String getType();

	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	public EntityManager(Client client) {
		mKiiClient = client;
	}

	public EntityResult listAll() throws CloudExecutionException, IOException {
		// The null query is replaced inside search by one with no limit, so every page is fetched
		// and merged.
		return search(null);
	}

	public int listAll(KiiEntityTaskCallBack callback) {
		// Passes a null query and an empty segment array, so the path holds only the app id and
		// type.
		return search(callback, null);
	}

	public QueryEntityResult search(KiiQuery kiiQuery)
			throws CloudExecutionException, IOException {
		// The null literal becomes a null segment array, which the request builders treat as no
		// extra segments.
		return search(kiiQuery, null);
	}

	/**
	 * Searches entities. When the query has no limit, all following pages
	 * are fetched and merged into the returned result.
	 */
	public QueryEntityResult search(KiiQuery kiiQuery,
			final String... segments) throws CloudExecutionException,
			IOException {
		if (kiiQuery == null) {
			kiiQuery = new KiiQuery(null);
		}
		List<KiiEntity> entitylist = new ArrayList<KiiEntity>();
		QueryEntityResult eRet = getEntity(kiiQuery, segments);
		eRet.setKiiQuery(kiiQuery);
        // With a positive limit, exactly one page is returned as the server sent it, and later
        // pages are not followed.
        if (kiiQuery.getLimit() > 0) {
            return eRet;
        } else {
            // If the first page is empty the loop is skipped and that empty result is returned.
            if (!Utils.isEmpty(eRet.getResultList(KiiEntity.class))) {
                entitylist.addAll(eRet.getResultList(KiiEntity.class));
                // The same growing list is set on each new result, so the last result holds every
                // page in order; pages of 10, 10 and 3 entities give 23.
                eRet.setResults(entitylist);
                while (eRet.hasNext()) {
                    // Each following request uses the query read back from the latest result, not
                    // the caller's original object.
                    kiiQuery = eRet.getKiiQuery();
                    eRet = getEntity(kiiQuery, segments);
                    entitylist.addAll(eRet.getResultList(KiiEntity.class));
                    eRet.setResults(entitylist);
                }
            }
        }
		return eRet;
	}

	public int search(final KiiEntityTaskCallBack callback,
			final KiiQuery kiiQuery, final String... segments) {
		// The token is taken before the task is built, so the same number identifies the queued
		// task and is returned to the caller.
		final int token = KiiAsyncTaskMananger.getToken();
		KiiEntityTask task = new KiiEntityTask(token, callback) {
			@Override
			public EntityResult executeTask() {
				try {
					EntityResult eRet = search(kiiQuery, segments);
					eRet.setActionType(0);
					return eRet;
				} catch (Exception e) {
					// On failure the exception goes to the callback if there is one and the task
					// yields null; nothing is thrown to the queue.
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

	public QueryEntityResult getEntity(KiiQuery kiiQuery,
			final String... segments) throws CloudExecutionException,
			IOException {

		// Reversed, permission and filter are passed as null, so a query made here never sends
		// those parameters.
		return getEntity(kiiQuery.toString(), null, kiiQuery.getStart(),
				kiiQuery.getCursor(), kiiQuery.getLimit(), null, null,
				segments);
	}

	private QueryEntityResult getEntity(String ql, String reversed,
			String start, String cursor, int limit, String permission,
			String filter, final String... segments)
			throws CloudExecutionException, IOException {
		assertValidApplicationName();
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}
		Map<String, String> parameters = new HashMap<String, String>();
		// Only non-empty values become query parameters, and a limit of zero or less sends no
		// limit parameter at all.
		if (!Utils.isEmpty(ql)) {
			parameters.put("ql", ql);
		}
		if (!Utils.isEmpty(reversed)) {
			parameters.put("reversed", reversed);
		}

		if (!Utils.isEmpty(start)) {
			parameters.put("start", start);
		}
		if (!Utils.isEmpty(cursor)) {
			parameters.put("cursor", cursor);
		}
		if (limit > 0) {
			parameters.put("limit", Integer.toString(limit));
		}
		if (!Utils.isEmpty(permission)) {
			parameters.put("permission", permission);
		}
		if (!Utils.isEmpty(filter)) {
			parameters.put("filter", filter);
		}
        // Caller segments follow the app id and type; segments {"a","b"} give the path {appId,
        // type, "a", "b"}.
        String newSegs[] = null;
        if (segments != null) {
            newSegs = new String[segments.length + 2];
            System.arraycopy(segments, 0, newSegs, 2, segments.length);
        } else {
            newSegs= new String[2];
        }
        newSegs[0] = mKiiClient.getAppId();
        newSegs[1] = type;

        ApiResponse apiResponse = apiRequest(HttpMethod.GET, parameters,
                null, newSegs);
		return new QueryEntityResult(apiResponse);
	}

	/**
	 * Posts an entity to the server.
	 * 
	 * @param entity
	 *            KiiEntity
	 * @return EntityResult holding the result of the request
	 */
	public EntityResult put(KiiEntity entity) throws CloudExecutionException,
			IOException {
		return put(entity, null);
	}
	public EntityResult put(KiiEntity entity, final String... segments)
			throws CloudExecutionException, IOException {
		// Checks run before any path is built, so a missing app id or type fails without a
		// request.
		assertValidApplicationName();
		String type = getType();
		if (Utils.isEmpty(type)) {
			throw new IllegalArgumentException("Missing entity type");
		}

        String newSegs[] = null;
        if (segments != null) {
            newSegs = new String[segments.length + 2];
            System.arraycopy(segments, 0, newSegs, 2, segments.length);
        } else {
            newSegs= new String[4];
        }
        newSegs[0] = mKiiClient.getAppId();
        newSegs[1] = type;
		// The entity's string form is sent as the POST body.
		ApiResponse apiResponse = apiRequest(HttpMethod.POST, null,
				entity.toString(), newSegs);
		EntityResult eRet = new EntityResult(apiResponse);
		if (eRet.isAvailable()
				&& eRet.getResult(entity.getClass()) != null) {
			entity = eRet.getResult(entity.getClass());
		} 
		return eRet;
	}

	/**
	 * Put objects asynchronously, see method put.
	 * 
	 * @param callback
	 *            EntityTaskCallback
	 * @param entity
	 *            KiiEntity
	 * @return int task id
	 */
	public int put(final KiiEntityTaskCallBack callback,
			final KiiEntity entity, final String... segments) {
		// Uses action type 2 when the caller gives none.
		return put(callback, 2, entity, segments);
	}

	public int put(final KiiEntityTaskCallBack callback, final int type,
			final KiiEntity entity, final String... segments) {
		int token = KiiAsyncTaskMananger.getToken();
		KiiEntityTask task = new KiiEntityTask(token, callback) {
			@Override
			public EntityResult executeTask() {
				try {
					EntityResult eRet = put(entity, segments);
					// The caller's action number is stamped on the result so the callback can tell
					// which operation produced it.
					eRet.setActionType(type);
					return eRet;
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
	 * Update the properties of the entity with the entity's uuid.
	 * 
	 * @param entity
	 *            KiiEntity, contains properties that want to update
	 * @return EntityResult holding the result of the request
	 */
	public EntityResult update(KiiEntity entity) throws CloudExecutionException,IOException {
		assertValidApplicationName();
		if (Utils.isEmpty(getType())) {
			throw new IllegalArgumentException("Missing entity type");
		}
		// The uuid is required because it forms the last path segment, giving appId/type/uuid.
		if (Utils.isEmpty(entity.getUuid())) {
			throw new IllegalArgumentException("Missing entity uuid");
		}
		// Update takes no extra segments, so its path always has exactly three parts.
		ApiResponse apiResponse = apiRequest(HttpMethod.PUT, null,
				entity.toString(), mKiiClient.getAppId(),
				getType(), entity.getUuid().toString());
		EntityResult eRet = new EntityResult(apiResponse);
		if (eRet.isAvailable()
				&& eRet.getResult(entity.getClass()) != null) {
			entity = eRet.getResult(entity.getClass());
		} 
		return eRet;
	}

	/**
	 * asynchronously update entity's property, see method update.
	 * 
	 * @param callback
	 *            EntityTaskCallback
	 * @param entity
	 *            KiiEntity
	 * @return int
	 */
	protected int update(final KiiEntityTaskCallBack callback,
			final KiiEntity entity, final int action) {
		int token = KiiAsyncTaskMananger.getToken();
		KiiEntityTask task = new KiiEntityTask(token, callback) {
			@Override
			public EntityResult executeTask() {
				try {
					EntityResult eRet = update(entity);
					eRet.setActionType(action);
					return eRet;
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
	 * asynchronously update entity's property, see method update.
	 *
	 * @param callback
	 *            EntityTaskCallback
	 * @param entity
	 *            KiiEntity
	 * @return int
	 */
	public int update(final KiiEntityTaskCallBack callback,
			final KiiEntity entity) {
		// Public entry that stamps the result with action type 3.
		return update(callback, entity, 3);
	}

	/**
	 * delete a object
	 * 
	 * @param entity
	 */
	public EntityResult delete(KiiEntity entity) throws CloudExecutionException, IOException {
		return delete(entity, null);
	}

	public EntityResult delete(KiiEntity entity, final String... segments)
			throws CloudExecutionException, IOException {
		assertValidApplicationName();
		// Delete reads the type from the entity itself rather than from getType.
		if (Utils.isEmpty(entity.getType())) {
			throw new IllegalArgumentException("Missing entity type");
		}
		if (Utils.isEmpty(entity.getUuid())) {
			throw new IllegalArgumentException("Missing entity uuid");
		}

        String newSegs[] = null;
        if (segments != null) {
            // Extra segments are copied from index 2 and the uuid fills the last slot; segments
            // {"x"} give {appId, type, "x", uuid}, and null segments give {appId, type, uuid}.
            newSegs = new String[segments.length + 3];
            System.arraycopy(segments, 0, newSegs, 2, segments.length);
        } else {
            newSegs= new String[3];
        }
        newSegs[0] = mKiiClient.getAppId();
        newSegs[1] = entity.getType();
        newSegs[newSegs.length - 1] = entity.getUuid().toString();

		ApiResponse apiResponse = apiRequest(HttpMethod.DELETE, null, null,
				newSegs);
		return new EntityResult(apiResponse);
	}

	/**
	 * asynchronously delete, see method delete.
	 * 
	 * @param callback
	 *            EntityTaskCallback
	 * @param entity
	 * @return int
	 */
	public int delete(final KiiEntityTaskCallBack callback,
			final KiiEntity entity, final String... segments) {
		int token = KiiAsyncTaskMananger.getToken();
		KiiEntityTask task = new KiiEntityTask(token, callback) {
			@Override
			public EntityResult executeTask() {
				try {
					EntityResult eRet = delete(entity, segments);
					// Action type 4 marks a delete result for the callback.
					eRet.setActionType(4);
					return eRet;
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

	public ApiResponse apiRequest(HttpMethod method,
			Map<String, String> parameters, String body, String... segments)
			throws CloudExecutionException, IOException {
		ApiResponse apiResponse = null;
		// Every request goes through this call with the shared client; its CloudExecutionException
		// and IOException reach the caller unchanged.
		apiResponse = HttpUtils.httpRequest(mKiiClient, method, parameters,
				body, segments);
		return apiResponse;
	}

	public void assertValidApplicationName() {
		// Called first by each request method, so a missing app id stops the call before the
		// request is built.
		if (Utils.isEmpty(mKiiClient.getAppId())) {
			throw new IllegalArgumentException("No application id specified");
		}
	}
}
