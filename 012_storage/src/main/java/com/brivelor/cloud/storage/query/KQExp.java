package com.brivelor.cloud.storage.query;

/**
 * Builds one quoted comparison string for a query; instances come only from the static factories,
 * so the expression is always set.
 */
public class KQExp {

	String exp = null;
	private KQExp(){
	}
	
	public String toString(){
		return exp;
	}
	
	public static KQExp equals(String key, Object value){
		KQExp res = new KQExp();
		// Both key and value are wrapped in double quotes, so "age" and 5 give "age"="5"; a null
		// value throws NullPointerException.
		res.exp = "\"" + key + "\"" + "=" + quoted(value);
		return res;
	}
	
	public static KQExp greaterThan(String key, Object value){
		KQExp res = new KQExp();
		res.exp = "\"" + key + "\"" + ">" + quoted(value);
		return res;
	}
	
	public static KQExp greaterThanOrEqual(String key, Object value){
		KQExp res = new KQExp();
		res.exp = "\"" + key + "\"" + ">=" + quoted(value);
		return res;
	}
	
	public static KQExp lessThan(String key, Object value){
		KQExp res = new KQExp();
		res.exp = "\"" + key + "\"" + "<" + quoted(value);
		return res;
	}
	
	public static KQExp lessThanOrEqual(String key, Object value){
		KQExp res = new KQExp();
		res.exp = "\"" + key + "\"" + "<=" + quoted(value);
		return res;
	}
	
	public static KQExp contains(String key, Object value){
		KQExp res = new KQExp();
		// Spaces around contains are needed because, unlike the symbol operators, a word would
		// otherwise run into the quotes.
		res.exp = "\"" + key + "\"" + " contains " + quoted(value);
		return res;
	}
	
	/**
	 * Wraps value.toString() in double quotes, escaping its backslashes and double quotes, so the
	 * value stays one string.
	 */
	private static String quoted(Object value){
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	public static KQExp endsWith(String key, Object value){
		throw new UnsupportedOperationException();
	}
	
	public static KQExp startsWith(String key, Object value){
		throw new UnsupportedOperationException();
	}

}
