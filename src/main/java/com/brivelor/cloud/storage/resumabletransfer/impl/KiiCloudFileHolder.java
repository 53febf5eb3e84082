/*
 * Wraps a FileHolder and dispatches each call on whether it is a KiiFile or a KiiObject; any other
 * holder type throws RuntimeException. Both URI methods convert through toUriUnlessDeleted and
 * report an IllegalStateException as InvalidHolderException. saveHolder calls saveMetaData for a
 * KiiFile and save for a KiiObject.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiInternalUtil;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

/**
 * The implementation of UploadHolder.
 */
public class KiiCloudFileHolder implements UploadHolder {
	FileHolder holder;

	KiiCloudFileHolder(FileHolder holder) {
		this.holder = holder;
	}

	@Override
	public Uri getHolderUri() throws InvalidHolderException {
		Uri uri = null;
		try {
			if (holder instanceof KiiFile) {
				uri = KiiInternalUtil.toUriUnlessDeleted((KiiFile) holder);
			} else if (holder instanceof KiiObject) {
				uri = KiiInternalUtil.toUriUnlessDeleted((KiiObject) holder);
			} else {
				throw new RuntimeException("Unexpected error.");
			}
		} catch (IllegalStateException e) {
			// Any IllegalStateException from the conversion is reported as InvalidHolderException.
			throw new InvalidHolderException("The holder has deleted.");
		}
		return uri;
	}

	@Override
	public boolean holderExists() throws InvalidHolderException {
		// Same dispatch and error mapping as getHolderUri, reporting only whether the converted
		// URI is non-null.
		try {
			if (holder instanceof KiiFile) {
				return KiiInternalUtil.toUriUnlessDeleted((KiiFile) holder) != null;   // must be
			} else if (holder instanceof KiiObject) {
				return KiiInternalUtil.toUriUnlessDeleted((KiiObject) holder) != null; // must be
			} else {
				throw new RuntimeException("Unexpected error.");
			}
		} catch (IllegalStateException e) {
			throw new InvalidHolderException("The holder has deleted.");
		}
	}

	@Override
	public void saveHolder() throws AppException, IOException {
		// A KiiFile goes through saveMetaData, while a KiiObject goes through save.
		if (holder instanceof KiiFile) {
			((KiiFile) holder).saveMetaData();
		} else if (holder instanceof KiiObject) {
			((KiiObject) holder).save();
		} else {
			throw new RuntimeException("Unexpected error.");
		}
	}

	@Override
	public FileHolder getFileHolder() {
		return holder;
	}
}
