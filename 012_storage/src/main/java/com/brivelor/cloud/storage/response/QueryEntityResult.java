package com.brivelor.cloud.storage.response;

import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.utils.Utils;

import org.json.JSONException;

/**
 * Query Response Object
 *
 */
public class QueryEntityResult extends EntityResult {
	public static final String NEXT = "next";
	public static final String CURSOR = "cursor";
	private String mNext;
	private String mCursor;
	private KiiQuery mQuery;

	public QueryEntityResult(ApiResponse response) {
		this(response.status, response.body);
	}

	/**
	 * Paging fields are read once from the body; a missing key leaves the field null.
	 */
	public QueryEntityResult(int status, String data) {
		super(status, data);
		if (mJSON != null) {
			try {
				mNext = mJSON.has(NEXT) ? mJSON.getString(NEXT) : null;
				mCursor = mJSON.has(CURSOR) ? mJSON.getString(CURSOR) : null;
			} catch (JSONException e) {
				// paging info stays as far as it was read
			}
		}
	}

	/**
	 * @hide
	 * 
	 * @param next
	 */
	public void setNext(String next) {
		mNext = next;
	}

	/**
	 * @hide
	 * 
	 * @param cursor
	 */
	public void setCursor(String cursor) {
		mCursor = cursor;
	}

	/**
	 * @hide
	 * 
	 * @param query
	 */
	public void setKiiQuery(KiiQuery query) {
		mQuery = query;
	}

	/**
	 * 
	 * @return KiiQuery object
	 */
	public KiiQuery getKiiQuery() {
		if (mQuery == null) {
			mQuery = new KiiQuery();
		}
		// Cursor and next are written into the query each call, overwriting earlier values, so it
		// resumes from this page.
		mQuery.setCursor(mCursor);
		mQuery.setStart(mNext);
		return mQuery;
	}

	/**
	 * 
	 * @return has next or not
	 */
	public boolean hasNext() {
		// More pages exist only when next and cursor are both present and non-empty.
		return !(Utils.isEmpty(mNext) || Utils.isEmpty(mCursor));
	}
}
