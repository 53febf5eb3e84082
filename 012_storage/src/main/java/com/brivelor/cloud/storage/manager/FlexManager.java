/*
 * Entity manager whose entity type is set per instance at construction, with "flex" used when the
 * given type is null.
 */
package com.brivelor.cloud.storage.manager;

import com.brivelor.cloud.storage.Client;

public class FlexManager extends EntityManager {
	
	/** The type. */
	public String mType;
	
	public FlexManager(final Client client,final String type) {
		super(client);
		// Only null falls back to the default, so an empty string is kept as the type.
		if(type==null)
			mType = "flex";
		else
			mType=type;
	}

	@Override
	String getType() {
		return mType;
	}

}
