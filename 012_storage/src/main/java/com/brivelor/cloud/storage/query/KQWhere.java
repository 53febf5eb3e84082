/*
 * Builds a where clause as text: the constructor takes the first expression, and each joining call
 * appends a word and the other part in parentheses, returning this so calls chain in order.
 */
package com.brivelor.cloud.storage.query;

public class KQWhere {

	StringBuilder sb = null;
	public KQWhere(KQExp expression){
		sb = new StringBuilder(expression.toString());
	}
	
	public String toString(){
		return sb.toString();
	}
	
	public KQWhere and(KQExp exp){
		sb.append(" and (" + exp.toString() + ")");
		return this;
	}
	
	public KQWhere or(KQExp exp){
		sb.append(" or (" + exp.toString() + ")");
		return this;
	}
	
	public KQWhere not(KQExp exp){
		sb.append(" not (" + exp.toString() + ")");
		return this;
	}
	
	/**
	 * The nested clause's text is copied at call time, so later changes to it do not reach this
	 * one.
	 */
	public KQWhere and(KQWhere where){
		sb.append(" and (" + where.toString() + ")");
		return this;
	}
	
	public KQWhere or(KQWhere where){
		sb.append(" OR (" + where.toString() + ")");
		return this;
	}
	
	public KQWhere not(KQWhere where){
		sb.append(" NOT (" + where.toString() + ")");
		return this;
	}
	
}
