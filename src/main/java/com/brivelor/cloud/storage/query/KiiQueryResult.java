package com.brivelor.cloud.storage.query;

import android.text.TextUtils;

import com.brivelor.cloud.storage.KiiBaseBucket;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiFileBucket;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;

import java.io.IOException;
import java.util.List;

/**
 * The class to store the KiiQuery execution result.
 * @param<T>KiiFile or KiiObject
 */
public class KiiQueryResult<T> {
	/**
	 * Shared with the caller, and after construction it holds the next page's pagination key.
	 */
	private KiiQuery query;
	private List<T> result;
	private boolean paginated;
	
	private KiiBaseBucket bucket;
	private boolean trashed;

	public KiiQueryResult(KiiQuery query,List<T> result,String nextPaginationKey, KiiBaseBucket bucket, boolean trashed) {
		this.query = query;
		this.result = result;
		
		// An empty or null key marks the last page; otherwise the key is written into the same
		// query object, so that query is changed in place.
		this.paginated = !TextUtils.isEmpty(nextPaginationKey);
		if(this.paginated) {
			this.query.setPaginationKey(nextPaginationKey);
		}
		this.bucket = bucket;
		this.trashed = trashed;
	}

	/**
	 * Returns the Query result.
	 * <p>
	 * The data type, T is either KiiFile or KiiObject.
	 * </p> 
	 * @return Query result
	 */
	public List<T> getResult() {
		return result;
	}

    /**
     * Returns whether next pagination result exists or not.
     *
     * @return true if next pagination result exists. false otherwise.
     */
    public boolean hasNext() {
		return paginated;
	}
	
	/**
	 * Returns the next KiiQuery which can be executed
	 * using bucket.query() method.
	 * @return next KiiQuery.
	 */
	public KiiQuery getNextKiiQuery() {
		if(paginated) {
			return query;
		} else {
			return null;
		}
	}

    /**
     * Returns the KiiQueryResult of the next page.
     * @return Next KiiQueryResult.
     * @throws IOException if Network error occurs.
     * @throws BadRequestException if fails to send request to Kii Cloud.
     * @throws UnauthorizedException if fails to send request to Kii Cloud.
     * @throws ForbiddenException if fails to send request to Kii Cloud.
     * @throws ConflictException if fails to send request to Kii Cloud.
     * @throws NotFoundException if fails to send request to Kii Cloud.
     */
	public KiiQueryResult<T> getNextQueryResult()
			throws IOException, BadRequestException, UnauthorizedException,
			ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
		// Fails fast on the last page instead of running a query with no pagination key.
		if(!paginated) {
			throw new IllegalStateException("End of the page. no more results.");
		} else {
			KiiQuery kiiQuery = getNextKiiQuery();
			// The trashed flag is passed only for file buckets, so the next page keeps the same
			// trash scope as this one.
			if(bucket instanceof KiiBucket) {
				return (KiiQueryResult<T>) ((KiiBucket)bucket).query(kiiQuery);
			} else if(bucket instanceof KiiFileBucket) {
				return (KiiQueryResult<T>) ((KiiFileBucket)bucket).query(kiiQuery, trashed);
			} else {
				// Any other bucket type cannot be queried from here.
				throw new RuntimeException("Unexpected error! " + bucket.getClass().getCanonicalName());
			}
		}
	}

    /**
     * Returns the KiiQueryResult of the next page.
     * @param callback Callback method.
     * @return HttpRequest id.
     */
	public int getNextQueryResult(KiiQueryCallBack<T> callback) {
		if(!paginated) {
			throw new IllegalStateException("End of the page. no more results.");
		} else {
			KiiQuery kiiQuery = getNextKiiQuery();
			if(bucket instanceof KiiBucket) {
				return ((KiiBucket)bucket).query((KiiQueryCallBack) callback, kiiQuery);
			} else if(bucket instanceof KiiFileBucket) {
				return ((KiiFileBucket)bucket).query((KiiQueryCallBack) callback, kiiQuery, trashed);
			} else {
				throw new RuntimeException("Unexpected error! " + bucket.getClass().getCanonicalName());
			}
		}
	}
}
