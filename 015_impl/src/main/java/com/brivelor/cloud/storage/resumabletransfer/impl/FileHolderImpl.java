/*
 * Wraps a FileHolder that must be a KiiFile or a KiiObject and forwards URI lookup, the existence
 * check and saving to the matching concrete type. Any other holder type ends in a RuntimeException
 * in all three methods. getHolderUri and holderExists both rely on
 * KiiInternalUtil.toUriUnlessDeleted and turn its IllegalStateException into
 * InvalidHolderException.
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

public class FileHolderImpl implements FileHolder {
	
	FileHolder holder;
	
	/**
	 * The holder is stored as given with no null check; a null holder fails both instanceof tests
	 * and reaches the RuntimeException.
	 */
	FileHolderImpl(FileHolder holder) {
		this.holder = holder;
	}

	@Override
	public Uri getHolderUri() throws InvalidHolderException {
		// The result can still be null when toUriUnlessDeleted returns null; RTransferInfoStore's
		// isStored and find methods test for that.
		Uri uri = null;
		try {
			if ( holder instanceof KiiFile ) {
				uri = KiiInternalUtil.toUriUnlessDeleted( (KiiFile)holder);
			} else if ( holder instanceof KiiObject ) {
				uri = KiiInternalUtil.toUriUnlessDeleted( (KiiObject)holder);
			} else {
				// should not come here
				throw new RuntimeException( "Unexpected error.");
			}				
		} catch ( IllegalStateException e ) {
			// An IllegalStateException from toUriUnlessDeleted is turned into InvalidHolderException so
			// callers see a deleted holder, not a state error.
			throw new InvalidHolderException("The holder has deleted.");
		}
		return uri;
	}

	@Override
	public boolean holderExists() throws InvalidHolderException {
		try {
			if ( holder instanceof KiiFile ) {
				KiiFile kf = (KiiFile) holder;
				Uri uri = KiiInternalUtil.toUriUnlessDeleted( kf );
				// A null URI gives false, but an IllegalStateException gives
				// InvalidHolderException rather than false.
				if ( uri != null ) {
					return true;
				} else {
					return false;
				}
			} else if ( holder instanceof KiiObject ) {
				KiiObject ko = (KiiObject) holder;
				Uri uri = KiiInternalUtil.toUriUnlessDeleted( ko );
				if ( uri != null ) {
					return true;
				} else {
					return false;
				}
			} else {
				// should not come here
				throw new RuntimeException( "Unexpected error.");
			}
			
		} catch ( IllegalStateException e ) {
			throw new InvalidHolderException("The holder has deleted.");
		}
	}
	
	@Override
	public void saveHolder() throws AppException, IOException {
		// A KiiFile saves only its metadata here, while a KiiObject is saved whole.
		if ( holder instanceof KiiFile ) {
			KiiFile kf = (KiiFile) holder;
			kf.saveMetaData();
		} else if ( holder instanceof KiiObject ) {
			KiiObject ko = (KiiObject) holder;
			ko.save();
		} else {
			// should not come here
			throw new RuntimeException( "Unexpected error.");
		}
	}

}
