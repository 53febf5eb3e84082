/*
 * Wraps a FileHolder and yields its Uri only when it is a KiiFile; any other holder makes
 * getHolderUri throw UnsupportedOperationException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiFile;

public class FileHolderImpl implements FileHolder {

	FileHolder holder;

	FileHolderImpl(FileHolder holder) {
		this.holder = holder;
	}

	@Override
	public Uri getHolderUri() {
		if (holder instanceof KiiFile) {
			return ((KiiFile) holder).toUri();
		} else {
			throw new UnsupportedOperationException();
		}
	}
}
