/*
 * Adds query state to a file result: setKiiQuery, getNextKiiQuery and hasNext all pass through to
 * an inner QueryEntityResult built from the same response.
 */
package com.brivelor.cloud.storage.response;

import com.brivelor.cloud.storage.query.KiiQuery;

public class QueryFileResult extends FileResult {

	private QueryEntityResult mQueryResult;
	
	public QueryFileResult(ApiResponse response) {
		super(response);
		mQueryResult = new QueryEntityResult(response);
	}
	
	public QueryFileResult(EntityResult result) {
		super(result);
		// The inner result is built from this result's status and body, not from the EntityResult
		// object itself.
		mQueryResult = new QueryEntityResult(result.getStatus(), result.getBody());
	}
	
	public void setKiiQuery(KiiQuery query) {
		mQueryResult.setKiiQuery(query);
	}
	
	public KiiQuery getNextKiiQuery() {
		return mQueryResult.getKiiQuery();
	}
	
	public boolean hasNext() {
		return mQueryResult.hasNext();
	}
}
