package com.brivelor.cloud.storage.query;

import android.text.TextUtils;

import com.brivelor.cloud.storage.dataType.KiiBaseObject;

import java.util.List;

/**
 * 
 * Result of a query command containing Objects and method of retrieve next query with {@link KiiQuery}
 *
 * @param <T> Type for the data object to get
 */
public class KiiQueryResult<T extends KiiBaseObject> {

    private List<T> mResult = null;  
    private KiiQuery mQuery = null;

    /**
     * Constructor
     * @param query KiiQuery hold information on which query to be execute again
     * @param objs the data object retrive from server
     */
    public KiiQueryResult(KiiQuery query, List<T> objs) {
        mQuery = query;
        mResult = objs;
    }

    /**
     * Get data from the query response
     * @return Return the data object
     */
    public List<T> getResult() {
        return mResult;
    }

    /**
     * Check if there are further result for this query on server
     * @return Return true if there are further data for this query on server, otherwise return false
     */
    public boolean hasNext() {
        // Reads the cursor from the same query object that getNextKiiQuery returns; a null query
        // throws NullPointerException.
        return !TextUtils.isEmpty(mQuery.getCursor());
    }
    
    /**
     * Get {@link KiiQuery} for the further result on server for this query
     * @return KiiQuery to get next result for this query
     */
    public KiiQuery getNextKiiQuery(){
        // Returns the same instance rather than a copy, so changing it also changes what hasNext()
        // sees.
        return mQuery;
    }
    

}
