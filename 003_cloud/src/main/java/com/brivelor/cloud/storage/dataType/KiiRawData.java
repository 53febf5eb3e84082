package com.brivelor.cloud.storage.dataType;

import android.text.TextUtils;

/**
 * This class stores the serialized string of a KiiBaseObject. Use
 * {@link KiiBaseObject#toRawData()} and
 * {@link KiiBaseObject#KiiBaseObject(KiiRawData)} to convert between them.
 */
public class KiiRawData {

	/**
	 *  raw data using to serialize and deserialize data
	 */
	private final String rawData;

	public KiiRawData(String data) {
		super();
		// An empty or null string is rejected, so toString always returns at least one character.
		if (TextUtils.isEmpty(data)) {
			throw new IllegalArgumentException("data can't be empty or null");
		}
		rawData = data;
	}

	@Override
	public String toString() {
		return rawData;
	}

}
