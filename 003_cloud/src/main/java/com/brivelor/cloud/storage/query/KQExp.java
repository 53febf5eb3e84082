package com.brivelor.cloud.storage.query;

public class KQExp {
    
    /**
     * Holds the finished expression text; it is set exactly once by the factory that builds the
     * instance.
     */
    String exp = null;
    
    /**
     * Private so an instance only comes from the static factories, and exp is therefore never null
     * after construction.
     */
    private KQExp(){
        
    }
    
    @Override
    public String toString() {
        return exp;
    }
    
    /**
     * Generate KQExp for equals operation of integer value
     * @param key key for the target value to be compared.
     * @param value integer value to be compared.
     * @return KQExp
     */
    public static KQExp equals(String key,int value){
        KQExp res = new KQExp();
        // Integer form leaves the value unquoted, e.g. equals("age", 5) gives age=5.
        res.exp = key + "=" + value;
        return res;
    }
    
    /**
     * Generate KQExp for equals operation of object value
     * @param key key for the target value to be compared.
     * @param value object value to be compared.
     * @return KQExp
     */
    public static KQExp equals(String key,Object value){
        KQExp res = new KQExp();
        // Object form wraps value.toString() in single quotes, e.g. equals("name", "bob") gives
        // name='bob'. A null value throws NullPointerException; a quote inside the value is doubled.
        res.exp = key + "='" + escape(value) + "'";
        return res;
    }
    
    /**
     * Generate KQExp for greater operator，using with integer value
     * @param key key for the target value to be compared.
     * @param value integer value to be compared.
     * @return KQExp
     */
    public static KQExp greaterThan(String key,int value){
        KQExp res = new KQExp();
        // Same quoting rule as equals: int values stay bare, e.g. greaterThan("n", 3) gives n>3.
        res.exp = key + ">" + value;
        return res;
    }
    
    /**
     * Generate KQExp for greater operator，using with object value
     * @param key key for the target value to be compared.
     * @param value object value to be compared.
     * @return KQExp
     */
    public static KQExp greaterThan(String key,Object value){
        KQExp res = new KQExp();
        // Calling this with an Integer rather than an int picks this overload, so the number comes
        // out quoted.
        res.exp = key + ">'" + escape(value) + "'";
        return res;
    }
    
    /**
     * Generate KQExp for greater-equal operator，using with integer value
     * @param key key for the target value to be compared.
     * @param value integer value to be compared.
     * @return KQExp
     */
    public static KQExp greaterThanOrEqual(String key,int value){
        KQExp res = new KQExp();
        res.exp = key + ">=" + value;
        return res;
    }
    
    /**
     * Generate KQExp for greater-equal operator，using with object value
     * @param key key for the target value to be compared.
     * @param value object value to be compared.
     * @return KQExp
     */
    public static KQExp greaterThanOrEqual(String key,Object value){
        KQExp res = new KQExp();
        res.exp = key + ">='" + escape(value) + "'";
        return res;
    }
    
    /**
     * Generate KQExp for less operator，using with integer value
     * @param key key for the target value to be compared.
     * @param value integer value to be compared.
     * @return KQExp
     */
    public static KQExp lessThan(String key,int value){
        KQExp res = new KQExp();
        res.exp = key + "<" + value;
        return res;
    }
    
    /**
     * Generate KQExp for less operator，using with object value
     * @param key key for the target value to be compared.
     * @param value object value to be compared.
     * @return KQExp
     */
    public static KQExp lessThan(String key,Object value){
        KQExp res = new KQExp();
        res.exp = key + "<'" + escape(value) + "'";
        return res;
    }
    
    /**
     * Generate KQExp for less-equal operator，using with integer value
     * @param key key for the target value to be compared.
     * @param value integer value to be compared.
     * @return KQExp
     */
    public static KQExp lessThanOrEqual(String key,int value){
        KQExp res = new KQExp();
        res.exp = key + "<=" + value;
        return res;
    }
    
    /**
     * Generate KQExp for less-equal operator，using with object value
     * @param key key for the target value to be compared.
     * @param value object value to be compared.
     * @return KQExp
     */
    public static KQExp lessThanOrEqual(String key,Object value){
        KQExp res = new KQExp();
        res.exp = key + "<='" + escape(value) + "'";
        return res;
    }
    
    /**
     * Generate KQExp for contains operator，using with object value
     * @param key key for the target value to be compared.
     * @param value object value to be compared.
     * @return KQExp
     */
    public static KQExp contains(String key,Object value){
        KQExp res = new KQExp();
        // Function syntax rather than an infix operator, e.g. contains("tag", "a") gives
        // contains(tag,'a').
        res.exp = "contains("+ key + ",'" + escape(value) + "')";
        return res;
    }
    
    /**
     * Doubles each single quote of value.toString(), so O'Brien stays one literal: 'O''Brien'.
     */
    private static String escape(Object value){
        return value.toString().replace("'", "''");
    }
    
    public static KQExp endsWith(String key,Object value){
        // Always throws, for any arguments.
        throw new UnsupportedOperationException();
    }
    
    public static KQExp startsWith(String key,Object value){
        // Always throws, for any arguments.
        throw new UnsupportedOperationException();
    }
}
