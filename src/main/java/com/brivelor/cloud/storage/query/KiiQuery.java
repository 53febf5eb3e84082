package com.brivelor.cloud.storage.query;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KiiQuery represents a query which performs against a bucket of a Kii Cloud
 * application.<br>
 * It requires a KiiClause object representing to what objects the query is
 * qualified at.<br>
 * On creating a KiiQuery object without a KiiClause object all objects in a
 * bucket will be selected.
 * 
 * @see KiiClause
 */
public class KiiQuery {
    private JSONObject mJson = null;
    private String nextPaginationKey = null;
    private int mLimit;

    /**
     * Shared by every query built without a clause, so it is only ever added to other objects and
     * must not be modified.
     */
    private static final JSONObject ALLCLAUSE;
    static {
        try {
            ALLCLAUSE = new JSONObject("{\"type\":\"all\"}");
        } catch (JSONException e) {
            // The literal is fixed and well formed, so a parse failure here cannot depend on
            // input; it is rethrown unchecked to keep class loading simple.
            throw new RuntimeException("Unexpected error!", e);
        }
    }

    /**
     * Create a KiiQuery object, which have sub clause of KiiClause instance.
     * 
     * @param clause The sub clause of the KiiClause instance.
     */
    public KiiQuery(KiiClause clause) {

        mJson = new JSONObject();
        try {
            // A null clause selects every object in the bucket instead of failing.
            if (clause == null) {
                mJson.put("clause", ALLCLAUSE);
            } else {
                mJson.put("clause", clause.toJson());
            }
        } catch (JSONException e) {
            throw new RuntimeException("Query clause generate error", e);
        }
    }

    /**
     * Create a KiiQuery object.
     * 
     * @param queryString The query statement of the KiiQuery instance.
     * @return The created KiiQuery instance.
     */
    public static KiiQuery create(String queryString) {
        try {
            // The no-argument constructor first builds an all clause, which is then replaced by
            // the parsed JSON below.
            KiiQuery query = new KiiQuery();
            JSONObject queryJson = null;
            if (queryString == null) {
                queryJson = new JSONObject();
                queryJson.put("clause", ALLCLAUSE);
            } else {
                // The string is parsed as given and not validated as a query; malformed JSON
                // surfaces as a RuntimeException.
                queryJson = new JSONObject(queryString);
            }
            query.mJson = queryJson;
            return query;
        } catch (JSONException e) {
            throw new RuntimeException("Query clause generate error", e);
        }
    }

    /**
     * Create a KiiQuery object, so that all objects in the specific Bucket will
     * be selected.
     */
    public KiiQuery() {
        this((KiiClause) null);
    }

    /**
     * Sort query result in descending by special key.
     * 
     * @param key Sorting in descending order by this key.
     */
    public void sortByDesc(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }
        try {
            // Calling either sort method again overwrites both keys, so only the last sort request
            // takes effect.
            mJson.put("orderBy", key);
            mJson.put("descending", true);
        } catch (JSONException jse) {
            throw new IllegalArgumentException("Invalid arugment.", jse);
        }
    }

    /**
     * Sort query result in ascending by special key.
     * 
     * @param key Sorting in ascending order by this key.
     */
    public void sortByAsc(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }
        try {
            mJson.put("orderBy", key);
            mJson.put("descending", false);
        } catch (JSONException jse) {
            throw new IllegalArgumentException("Invalid arugment.", jse);
        }
    }

    /**
     * Set query result limit.<br>
     * This limit value is based on best effort, which means that number of
     * results may be less than the specified limit.<br>
     * Kii Cloud tries to return limited number of results, however it is not
     * guaranteed while a network problem occurs in some extent.
     * 
     * @param limit Maximum result number per page
     */
    public void setLimit(int limit) {
        // Zero and negatives are rejected here, so mLimit stays 0 only while no limit was set.
        if (limit < 1) {
            throw new IllegalArgumentException("Expects value higher than 0 for limit");
        }
        mLimit = limit;

    }

    /**
     * Set pagination key to this instance.<br>
     * 
     * @param key Pagination key
     */
    void setPaginationKey(String key) {
        // A null key is allowed and simply leaves paginationKey out of the request.
        this.nextPaginationKey = key;
    }

    public JSONObject toJson() {
        JSONObject query = new JSONObject();
        try {

            // The stored query JSON is wrapped, not copied, so later sort calls still change what
            // this returns.
            query.put("bucketQuery", mJson);
            if (nextPaginationKey != null) {
                query.put("paginationKey", nextPaginationKey);
            }
            // A limit of 0 means none was set, and the field is omitted; for example, setLimit(50)
            // yields "bestEffortLimit":50.
            if (mLimit > 0) {
                query.put("bestEffortLimit", mLimit);
            }
        } catch (JSONException jse) {
            throw new RuntimeException("Unexpected error.", jse);
        }
        return query;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
