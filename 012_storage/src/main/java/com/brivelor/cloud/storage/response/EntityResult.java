/*
 * Reads entity lists out of a server response. Results come either from a list set with setResults
 * or from the response JSON's entities array. getResultList converts each stored entity to the
 * requested type, getResults asks for the base type, and getResult returns the first item from
 * whichever source is used. The constants label which operation produced the result.
 */
package com.brivelor.cloud.storage.response;

import com.brivelor.cloud.storage.dataType.KiiEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Entity Response Object
 * 
 */
public class EntityResult extends Result {
	public static final int	ACTION_TYPE_QUERY_COMPLETED = 0;
	public static final int	ACTION_TYPE_QUERYING = 1;
	public static final int	ACTION_TYPE_PUT_COMPLETED = 2;
	public static final int	ACTION_TYPE_UPDATE_COMPLETED = 3;
	public static final int	ACTION_TYPE_DELETE_COMPLETED = 4;
	private List<KiiEntity> mResultList;

	public EntityResult(ApiResponse response) {
		this(response.status, response.body);
	}

	public EntityResult() {
		super();
	}
	public EntityResult(int status, String data) {
		super(status, data);
	}

	/**
	 * @hide
	 * 
	 * @param results
	 */
	public void setResults(List<KiiEntity> results) {
		mResultList = results;
	}

	/**
	 * 
	 * @return KiiEntity list
	 */
	public List<KiiEntity> getResults() {
		return getResultList(KiiEntity.class);
	}

	/**
	 * 
	 * @param entityClass
	 * @return first Entity object
	 */
	@Override
	public <Entity extends KiiEntity> Entity getResult(Class<Entity> entityClass) {
		// A directly set list takes priority over the JSON, and an empty set list counts as
		// absent, so the JSON is read instead.
		if (mResultList != null && mResultList.size() > 0) {
			return mResultList.get(0).toType(entityClass);
		}

		List<Entity> entities = getResultList(entityClass);
		if (entities != null && entities.size() > 0) {
			return entities.get(0);
		}
		return null;
	}

	/**
	 * 
	 * @param entityClass
	 * @return Entity list
	 */
	@Override
	public <Entity extends KiiEntity> List<Entity> getResultList(Class<Entity> entityClass) {
		if (mResultList != null && mResultList.size() > 0) {
			List<Entity> res = new ArrayList<Entity>(mResultList.size());
			for (int i = 0; i < mResultList.size(); i++){
				res.add(mResultList.get(i).<Entity> toType(entityClass));
			}
			return res;
		}

		if (mJSON != null) {
			try {
				JSONArray array = mJSON.getJSONArray("entities");
				// An empty entities array gives null, not an empty list, so callers must check for
				// null.
				if (array.length() == 0) {
					return null;
				}
				List<Entity> res = new ArrayList<Entity>(array.length());
				for (int i = 0; i < array.length(); i++) {
					Entity newEntity = null;
					// An entity that fails to be created or to take its JSON is printed and
					// skipped. The list can therefore be shorter than the array: three objects
					// with one bad yield two entities.
					try {
						newEntity = entityClass.newInstance();
						newEntity.setJSONObject(array.getJSONObject(i));
						res.add(newEntity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return res;
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
}
