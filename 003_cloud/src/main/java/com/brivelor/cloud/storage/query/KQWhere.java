package com.brivelor.cloud.storage.query;

public class KQWhere{
    
    /**
     * Grows in place, so and() changes this object instead of making a copy.
     */
    StringBuilder sb = null;
    
    public KQWhere(KQExp oneExp){
        // Starts from one expression; a null argument throws NullPointerException.
        sb = new StringBuilder(oneExp.toString());
    }
    
    @Override
    public String toString() {
        return sb.toString();
    }
    
    /**
     * Connect current KQWhere and KQExp with "AND" keyword.
     * @param exp the KQExp object.
     * @return the connected KQWhere.
     */
    public KQWhere and(KQExp exp){
        // Appends without parentheses, e.g. a=1 then and(b=2) gives "a=1 and b=2"; returns this so
        // calls can be chained.
        sb.append(" and " + exp.toString());
        return this;
    }
    
    /**
     * Currently unsupported!
     * Connect current KQWhere and KQExp with "OR" keyword.
     * @param exp the KQExp object.
     * @return the connected KQWhere.
     */
    public KQWhere or(KQExp exp){
        // Always throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Currently unsupported!
     * Connect current KQWhere and KQExp with "NOT" keyword.
     * @param exp the KQExp object.
     * @return the connected KQWhere.
     */
    public KQWhere not(KQExp exp){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Connect two KQWhere object with "AND".
     * @param where the KQWhere object.
     * @return the connected KQWhere.
     */
    public KQWhere and(KQWhere where){
        // Joins the other clause's text as it stands, with no grouping. Passing this same object
        // appends its current text to itself.
        sb.append(" and " + where.toString());
        return this;
    }
    
    /**
     * Currently unsupported!
     * Connect two KQWhere object with "OR".
     * @param where the KQWhere object.
     * @return the connected KQWhere.
     */
    public KQWhere or(KQWhere where){
        throw new UnsupportedOperationException();
    }
    
    /**
     * Currently unsupported!
     * Connect two KQWhere object with "NOT".
     * @param where the KQWhere object.
     * @return the connected KQWhere.
     */
    public KQWhere not(KQWhere where){
        // Always throws.
        throw new UnsupportedOperationException();
    }
    
}
