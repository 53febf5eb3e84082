package com.brivelor.cloud.storage.query;

import com.brivelor.cloud.storage.utils.Utils;

import java.util.UUID;

/**
 * 
 * This class represent a query with condition ,sort and paging information. 
 * This object is used in client for query the Cloud bucket .
 * 
 *
 */

public class KiiQuery {
    
    /**
     * Kept as the final text; the setWhere overloads copy toString() at call time, so later edits
     * to the KQWhere are not seen.
     */
    String where = null;
    /**
     * -1 marks the limit as not set; setLimit does no range check.
     */
    int limit = -1;
    String sort = null;
    UUID start = null;
    
    /**
     * A non-empty cursor is what KiiQueryResult.hasNext() treats as further results being
     * available.
     */
    String cursor = null;
    
    public void setStart(UUID start){
        this.start = start;
    }
    
    /**
     * Return the start uuid of current query. Return null if not specify.
     * @return the start uuid if specified.
     */
    public UUID getStart(){
        return start;
    }
    
    public void setCursor(String cursor){
        this.cursor = cursor;
    }
    
    /**
     * Return the query cursor of current query. Return null if not specify..
     * @return Return the query cursor of current query. Return null if not specify.
     */
    public String getCursor(){
        return cursor;
    }

    /**
     * Set the limit of the query.
     * 
     * @param limit number of objects to return
     * 
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
    
    /**
     * Return the specified limit.
     * @return the specified limit.
     */
    public int getLimit(){
        return limit;
    }
    
    /**
     * Set the query condition with a KQWhere. 
     * The condition specified in KQWhere will used in the query to filter out the result.
     * 
     * @param where the KQWhere to specify the condition
     * 
     */
    public void setWhere(KQWhere where) {
        // A null argument throws NullPointerException; use the String overload to clear the
        // condition.
        this.where = where.toString();
    }
    
    /**
     * Set the query condition with a KQExp. 
     * The condition specified in KQExp will used in the query to filter out the result.
     * 
     * @param expression the KQExp to specify the condition
     * 
     */
    public void setWhere(KQExp expression) {
        this.where = expression.toString();
    }

    /**
     * Set the query condition string.
     * The condition string  will used in the query to filter out the result.
     * 
     * @param where the query condition.
     * 
     */
    public void setWhere(String where){
        this.where = where;
    }
    
    /**
     * Sort the data return from server by a certain field in asc order
     * 
     * @param key the field to sort by
     */
    public void sortByAsc(String key) {
        // Replaces any earlier sort, so only the last sortByAsc or sortByDesc call takes effect.
        sort = "order by " + key + " asc";
    }

    /**
     * Sort the data return from server by a certain field in desc order
     * 
     * @param key the field to sort by
     */
    public void sortByDesc(String key) {
        sort = "order by " + key + " desc";
    }
    
    @Override
    public String toString() {
        // With neither a condition nor a sort this returns null, not an empty string. A
        // whitespace-only value counts as empty through Utils.isEmpty.
        if (Utils.isEmpty(where) && Utils.isEmpty(sort)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Only where and sort go into the text, e.g. "select * where a=1 order by a asc". Limit,
        // start and cursor are never included.
        sb.append("select *");
        if (!Utils.isEmpty(where)) {
            sb.append(" where ");
            sb.append(where);
        }
        if (!Utils.isEmpty(sort)) {
            sb.append(" ");
            sb.append(sort);
        }
        return sb.toString();
    }
    
    
}
