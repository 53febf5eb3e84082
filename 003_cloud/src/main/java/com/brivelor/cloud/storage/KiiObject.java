package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.async.worker.KiiObjectAsyncTaskManager;
import com.brivelor.cloud.async.worker.KiiObjectResult;
import com.brivelor.cloud.async.worker.KiiObjectTask;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.dataType.KiiCoreObject;
import com.brivelor.cloud.storage.dataType.KiiRawData;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.CloudExecutionException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KiiCloudObject.
 * 
 * A KiiObject is a collection of key-value pair holding information about itself.
 * 
 */
public class KiiObject extends KiiCoreObject {

	public static final String DEFAULT_OBJECT_TYPE = "KII_OBJECTS";

	/**
	 * Constructs a KiiObject assigned to the default "KII_OBJECTS" bucket.
	 */
	public KiiObject() {
		super(DEFAULT_OBJECT_TYPE);
	}
	
	/**
	 * Places the object in the given bucket; the no-argument constructor uses KII_OBJECTS instead.
	 */
	public KiiObject(String type){
		super(type);
	}
	
	/**
	 * Constructs a KiiObject wrapping the given raw data.
	 * @param raw the body of the object
	 */
	public KiiObject(KiiRawData raw) {
		super(raw);
	}

	/**
	 * Constructs a KiiObject from the given uri.
	 * @param kiiCloudUri
	 */
	public KiiObject(Uri kiiCloudUri) {
		super(kiiCloudUri);
	}

	/**
	 * Create or update the cloud data to tha same as this object's status. <p>
	 * This is a synchronous method, the operation will finish when it return. </p>
	 * @throws IOException when the HTTP communication failed.
	 * @throws CloudExecutionException if the server returns error.
	 */
	@Override
	public void save() throws IOException, CloudExecutionException {
		super.save();
	}

	/**
	 * Delete this object from cloud storage. The ObjectId must be set. <p> This is a synchronous
	 * method, the operation will finish when it return. </p>
	 * @throws IOException when the HTTP communication failed.
	 * @throws CloudExecutionException if the server returns error.
	 */
	@Override
	public void delete() throws IOException, CloudExecutionException {
		super.delete();
	}

	/**
	 * Refresh this object to same as the cloud data's status. The ObjectId must be set. <p> This is
	 * a synchronous method, the operation will finish when it return. </p>
	 * @throws IOException when the HTTP communication failed.
	 * @throws CloudExecutionException if the server returns error.
	 */
	@Override
	public void refresh() throws IOException, CloudExecutionException {
		super.refresh();
	}
	
	/**
	 * Query the collection by the query condition.
	 * @param type
	 * @param query
	 * @return the result of the query.
	 * @throws IOException when the HTTP communication failed.
	 * @throws CloudExecutionException if the server returns error.
	 */
	public static KiiQueryResult<KiiObject> query(String type,KiiQuery query) throws IOException,
			CloudExecutionException {
		Utils.checkInitialize(true);

		// A null type selects the KII_OBJECTS bucket and a null query becomes an empty KiiQuery,
		// so query(null, null) lists the default bucket.
		if (type == null) {
			type = KiiObject.DEFAULT_OBJECT_TYPE;
		}
		
		if (query == null) {
			query = new KiiQuery();
		}
		
		// Each parameter is added only when it has a value. An empty query string with no start,
		// no cursor and no limit gives a request with no parameters.
		Map<String, String> params = new HashMap<String, String>();
		if (!Utils.isEmpty(query.toString())) {
			params.put("ql", query.toString());
		}
		if (!Utils.isEmpty(query.getStart())){
			params.put("start", query.getStart().toString());
		}
		
		if (!Utils.isEmpty(query.getCursor())){
			params.put("cursor", query.getCursor());
		}
		
		// A limit of zero or below leaves the parameter out entirely.
		if(query.getLimit()>0){
			params.put("limit", Integer.toString(query.getLimit()));
		}
		ApiResponse response = KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.GET, params, null, type);

		//response parse
		JSONObject jsonObj;
		JSONObject tJson;
		try {
			// A body that is not JSON, or that has no "entities" array, ends in the catch below.
			// It is reported as a CloudExecutionException carrying the HTTP status and the raw
			// body.
			jsonObj = new JSONObject(response.body);
			JSONArray entitiesArray = jsonObj.getJSONArray("entities");
			List<KiiObject> objs = new ArrayList<KiiObject>();
			if (entitiesArray.length() > 0) {
				for (int i = 0; i < entitiesArray.length(); i++) {
					tJson = entitiesArray.getJSONObject(i);
					KiiRawData raw = new KiiRawData(tJson.toString());
					KiiObject obj = new KiiObject(raw);
					objs.add(obj);
				}
			}

			// The caller's query is changed in place. "next" becomes its start UUID and "cursor"
			// becomes its cursor, so passing the same query again sends them as the start and
			// cursor parameters. If "next" is not a UUID string, UUID.fromString throws
			// IllegalArgumentException, and that is not turned into CloudExecutionException.
			if (jsonObj.has("next")) {
				query.setStart(UUID.fromString(jsonObj.getString("next")));
			}
			
			if (jsonObj.has("cursor")) {
				query.setCursor(jsonObj.getString("cursor"));
			}
			KiiQueryResult<KiiObject> result = new KiiQueryResult<KiiObject>(query, objs);

			return result;
		} catch (JSONException e) {
			throw new CloudExecutionException(response.status, response.body);
		}
	}
	
	/**
	 * Delete the collection where search by the query condition.
	 * @param type
	 * @param query
	 * @throws IOException when the HTTP communication failed.
	 * @throws CloudExecutionException if the server returns error.
	 */
	public static void deleteQuery(String type,KiiQuery query) throws IOException, CloudExecutionException {
		Utils.checkInitialize(true);
		if (type == null) {
			type = KiiObject.DEFAULT_OBJECT_TYPE;
		}
		
		if (query == null) {
			query = new KiiQuery();
		}
		// Only the ql condition is sent. Any start, cursor or limit set on the query is ignored
		// when deleting.
		Map<String, String> params = new HashMap<String, String>();
		if (!Utils.isEmpty(query.toString())) {
			params.put("ql", query.toString());
		}

		try {
			KiiCloudEngine.httpRequest(KiiCloudEngine.HttpMethod.DELETE, params, null, type);
		} catch (CloudExecutionException ex) {
			// The server error "Delete collection not implemented" is swallowed, so the call
			// returns normally in that case. Every other server error still propagates to the
			// caller.
			if (ex.getError().equals("Delete collection not implemented") == false) {
				throw ex;
			}
		}
	}
	

	/**
	 * Create or update the cloud data to tha same as this object's status. <p>
	 * This is a Asynchronous method. </p>
	 * @param callBack call back
	 * @return Operation ID to cancel
	 */
	public int save(KiiObjectCallBack callBack){

		final KiiObject object=this;
		// The first argument identifies the operation: 0 save, 1 delete, 2 refresh, 3 query, 4
		// deleteQuery. Any exception from the synchronous call is caught and passed to the
		// callback in the result instead of being thrown.
		KiiObjectTask task=new KiiObjectTask(0, callBack){

			@Override
			public KiiObjectResult executeTask(){
				KiiObjectResult result=new KiiObjectResult();
				try{
					KiiObject.this.save();
					result.success = true;
					result.object = object;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		// The value returned is the ID from the task manager, which is used to cancel the
		// operation.
		return KiiObjectAsyncTaskManager.addTask(task);
	}

	/**
	 * Delete this object from cloud storage. The ObjectId must be set. <p> This is a Asynchronous
	 * method. </p>
	 * @param callBack call back
	 * @return Operation ID to cancel
	 */
	public int delete(KiiObjectCallBack callBack){
		// The delete result carries no object, only the success flag or the exception.
		KiiObjectTask task=new KiiObjectTask(1, callBack){

			@Override
			public KiiObjectResult executeTask(){
				KiiObjectResult result=new KiiObjectResult();
				try{
					KiiObject.this.delete();
					result.success = true;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiObjectAsyncTaskManager.addTask(task);
	}
	
	/**
	 * Refresh this object to same as the cloud data's status. The ObjectId must be set. <p> This is
	 * a Asynchronous method. </p>
	 * @param callBack call back
	 * @return Operation ID to cancel
	 */
	public int refresh(KiiObjectCallBack callBack){
		final KiiObject object=this;
		KiiObjectTask task=new KiiObjectTask(2, callBack){

			@Override
			public KiiObjectResult executeTask(){
				KiiObjectResult result=new KiiObjectResult();
				try{
					KiiObject.this.refresh();
					result.success = true;
					result.object = object;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
		};
		return KiiObjectAsyncTaskManager.addTask(task);
	}
	
	
	/**
	 * Query the collection by the query condition. <p> This is a Asynchronous method. </p>
	 * @param callBack call back
	 * @param type
	 * @param query
	 * @return Operation ID to cancel
	 */
	public static int query(KiiObjectCallBack callBack,final String type,final KiiQuery query){
		// type and query may be null; the synchronous query applies the same defaults when the
		// task runs.
		KiiObjectTask task=new KiiObjectTask(3, callBack){

			@Override
			public KiiObjectResult executeTask(){
				KiiObjectResult result=new KiiObjectResult();
				try{
					KiiQueryResult<KiiObject> objs=KiiObject.query(type,query);
					result.success = true;
					result.objects = objs;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
			
		};
		return KiiObjectAsyncTaskManager.addTask(task);
	}
	/**
	 * Delete the collection where search by the query condition. <p> This is a Asynchronous
	 * method. </p>
	 * @param callBack call back
	 * @param type
	 * @param query
	 * @return Operation ID to cancel
	 */
	public static int deleteQuery(KiiObjectCallBack callBack,final String type,final KiiQuery query){
		KiiObjectTask task=new KiiObjectTask(4, callBack){
			@Override
			public KiiObjectResult executeTask(){
				KiiObjectResult result=new KiiObjectResult();
				try{
					KiiObject.deleteQuery(type,query);
					result.success = true;
				}catch(Exception e){
					result.success = false;
					result.exception = e;
				}
				return result;
			}
			
		};
		return KiiObjectAsyncTaskManager.addTask(task);
	}
	
}
