/*
 * Holds query settings and turns the where text and sort text into a select statement through
 * toString. The paging fields start and cursor are set by a query response's getKiiQuery, so the
 * returned query describes the following page.
 */
package com.brivelor.cloud.storage.query;

import com.brivelor.cloud.storage.utils.Utils;

public class KiiQuery {

	String where = null;
	/**
	 * Stays -1 until setLimit is called.
	 */
	int limit = -1;
	int offset = -1;
	String sort = null;
	String start = null;
	String cursor = null;
	public void setStart(String start) {
		this.start = start;
	}

	public String getStart() {
		return start;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public String getCursor() {
		return cursor;
	}
	

	public KiiQuery(){
	}
	
	public KiiQuery(String collection){
		
	}
	
	public void setOffset(int offset){
		this.offset = offset;
	}
	
	public void setLimit(int limit){
		this.limit = limit;
	}
	
	public void setWhere(KQWhere where){
		this.where = where.toString();
	}
	
	public void setWhere(KQExp expression){
		this.where = expression.toString();
	}
	
	public void setWhere(String where){
		this.where = where;
	}
	
	public void sortByAsc(String key){
		sort = "order by " + key;
	}
	
	public void sortByDesc(String key){
		sort = "order by " + key + " desc";
	}
	
	@Override
	public String toString(){
		// With neither a condition nor a sort there is no statement, so null is returned instead
		// of a bare select.
		if (Utils.isEmpty(where) && Utils.isEmpty(sort)){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("selct *");
		// For example, where x plus sortByDesc("age") gives the select prefix, then " where x",
		// then " order by age desc".
		if (!Utils.isEmpty(where)){
			sb.append(" where ");
			sb.append(where);
		}
		if (!Utils.isEmpty(sort)){
			sb.append(" ");
			sb.append(sort);
		}
		return sb.toString();
	}

	public int getLimit() {
		return this.limit;
	}
}
