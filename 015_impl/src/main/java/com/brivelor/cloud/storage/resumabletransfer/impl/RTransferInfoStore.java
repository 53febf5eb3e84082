/*
 * Keeps resumable-transfer progress in a SQLite table reached through the RTransferInfoStoreDB
 * singleton, one row per transfer, with direction 0 for uploads and 1 for downloads. Rows are
 * found by holder URI, direction and local file path, and the find methods also match the
 * initiator URI. UploaderCommonLogic saves a row after each upload step and removes it after the
 * commit or when the file hash no longer matches. The find methods build info objects or rebuild
 * uploader and downloader instances from the rows. Each public method first calls init with a
 * Context, which sets up the shared database once.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton.
 */
public class RTransferInfoStore {
	
	private static final String TAG = "RTransferInfoStore";
	
	/**
	 * Stays null until the first init call.
	 */
	private RTransferInfoStoreDB db;

	private static RTransferInfoStore INSTANCE = new RTransferInfoStore();
	
	public static RTransferInfoStore getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Synchronized so that two threads cannot both see a null db and initialise it twice; only the
	 * first Context passed in is used, and later ones are ignored.
	 */
	private synchronized void init( Context ctx ) {
		if ( db == null ) {
			db = RTransferInfoStoreDB.getInstance();
			db.init( ctx );
		}
	}
	
	/**
	 * Works as an upsert: the row is inserted on the first save, and each later save only rewrites
	 * completed_size. Disk-full and disk-I/O errors become StoreException.
	 */
	public void save( KiiUploaderImpl uploader ) throws StoreException {
		try {
			init( uploader.getContext() );
			if ( isStored( uploader ) ) {
				update( uploader );
			} else {
				insert( uploader );
			}			
		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		}
	}

	/**
	 * Total size and modified time are read from the source file at the moment of the first save
	 * and stay fixed afterwards, since update does not touch them. A return of -1 from insert
	 * means the row was not written.
	 */
	private void insert( KiiUploaderImpl uploader ) throws StoreException {
		ContentValues cv = new ContentValues();
		Uri holderUri = uploader.getHolderUri();
		
		cv.put( "holder_uri", holderUri.toString() );
		cv.put( "completed_size", uploader.getCompletedInBytes() );
		cv.put( "direction", 0 );
		cv.put( "file_modified_time", uploader.getSourceFile().lastModified() );
		cv.put( "source_file_path", uploader.getSourceFile().getAbsolutePath() );
		cv.put( "total_size", uploader.getSourceFile().length() );
		cv.put( "upload_id", uploader.getUploadId() );
		cv.put( "initiator_uri", uploader.getInitiatorUri().toString() );
		
		long ret = db.insert( cv );
		
		if ( ret == -1 ) {
			throw new StoreException( "insert returns -1");
		}
	}

	/**
	 * Only completed_size changes; if no row matches holder URI and source path, a StoreException
	 * is thrown.
	 */
	private void update( KiiUploaderImpl uploader ) throws StoreException {
		ContentValues cv = new ContentValues();
		
		Uri uri = uploader.getHolderUri();
		String path = uploader.getSourceFile().getAbsolutePath();
		
		cv.put( "completed_size", uploader.getCompletedInBytes() );
		
		int num = db.update( cv, "holder_uri=? AND source_file_path=?",
				new String[] { uri.toString(), path } );
			
		if ( num < 1 ) {
			throw new StoreException("update returns less than 1");
		}
		
	}
	
	/**
	 * Deleting zero rows is not an error; the count is only logged.
	 */
	public void remove( KiiUploaderImpl uploader ) throws StoreException {
		init( uploader.getContext() );
		try {
			String queryStr = "holder_uri=? AND source_file_path=?";
			String uriStr = uploader.getHolderUri().toString();
			String[] queryParam = new String[] { uriStr, uploader.getSourceFile().getAbsolutePath() };
			Log.v( TAG, "queryStr: " + queryStr );
			Log.v( TAG, "queryParam: " + Arrays.toString( queryParam ) );
			int count = db.delete( queryStr, queryParam );
			Log.v( TAG, "removed count: " + count );
			
		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		}
	}

	/**
	 * A null holder URI gives false without querying; the cursor is closed in finally on every
	 * path.
	 */
	public boolean isStored( KiiUploaderImpl uploader ) throws StoreException {
		init( uploader.getContext() );
		Cursor c = null;
		Uri holderUri = uploader.getHolderUri();
		if ( holderUri == null ) {
			return false;
		}
		try {
			c = db.query( "holder_uri=? AND " +
					"direction=? AND " + 
					"source_file_path=?",
					new String[] { holderUri.toString(), String.valueOf( 0 ),
						uploader.getSourceFile().getAbsolutePath() } );
			 // On a fresh cursor, moveToNext moves to the first row, so this is true exactly when
			 // at least one row matched.
			 return c.moveToNext();

		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}
	
	/**
	 * With a null holder URI or no matching row, this returns NOENTRY with 0 completed bytes, the
	 * uploader's own total size and the file's current modified time. A found row gives ONGOING or
	 * SUSPENDED from the uploader's live doingTransfer flag; the status is never read from the
	 * table.
	 */
	public UploaderInfoImpl findByUploader( KiiUploaderImpl uploader ) throws StoreException {
		init( uploader.getContext() );
		Cursor c = null;
		Uri holderUri = uploader.getHolderUri();
		if ( holderUri == null ) {
			UploaderInfoImpl info = new UploaderInfoImpl( KiiRTransferStatus.NOENTRY, 0,
					uploader.getTotalInBytes(),
					uploader.getSourceFile().lastModified(),
					uploader.getSourceFile().getAbsolutePath() );
			return info;
		}
		try {
			
			String filepath = uploader.getSourceFile().getAbsolutePath();

			c = db.query( "holder_uri=? AND " +
					"source_file_path=?" + " AND " + 
					"initiator_uri=?",
					new String[] { holderUri.toString(),
						filepath,
						uploader.getInitiatorUri().toString() } );
			if ( c.moveToNext() ) {
				// If several rows match, only the first is used.
				Log.v( TAG, "findByUploader c.getCount(): " + c.getCount() );
				long complSize = c.getLong( c.getColumnIndex( "completed_size" ) );
				long totalSize = c.getLong( c.getColumnIndex( "total_size" ) );
				long fileModified = c.getLong( c.getColumnIndex( "file_modified_time" ) );
				String sourceFilePath = c.getString(c.getColumnIndex( "source_file_path" ) );
				
				KiiRTransferStatus status;
				
				if ( uploader.doingTransfer() )	{
					status = KiiRTransferStatus.ONGOING;
				} else {
					status = KiiRTransferStatus.SUSPENDED;
				}
				
				UploaderInfoImpl info = new UploaderInfoImpl(
						status,
						complSize,
						totalSize,
						fileModified,
						sourceFilePath );

				return info;
			} else {
				UploaderInfoImpl info = new UploaderInfoImpl( KiiRTransferStatus.NOENTRY, 0,
						uploader.getTotalInBytes(),
						uploader.getSourceFile().lastModified(),
						uploader.getSourceFile().getAbsolutePath() );
				return info;
			}

		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}
	
	/**
	 * The URI as a LIKE prefix: its wildcards escaped, and closed with "/" so that no other bucket
	 * whose name starts the same matches.
	 */
	private static String likePrefix( Uri uri ) {
		// Example: a bucket URI "x/my_b" becomes "x/my_b/", and the next line gives "x/my\_b/%".
		// That matches "x/my_b/obj1" but not "x/my_bb/obj1", and an unescaped _ would also have
		// matched "x/myXb/obj1".
		String prefix = uri.toString().endsWith( "/" ) ? uri.toString() : uri + "/";
		return prefix.replace( "\\", "\\\\" ).replace( "%", "\\%" ).replace( "_", "\\_" ) + "%";
	}

	/**
	 * Returns direction-0 rows under the bucket that belong to the current user, because
	 * initiator_uri must equal that user's URI. Each row is rebuilt through KiiUploaderFactory
	 * with its completed bytes and upload id restored. SQLite errors are not wrapped here.
	 */
	public List<KiiUploader> findUploadEntriesByBucketUri( Context context, Uri bucketUri ) throws StoreException {
		init( context );
		Cursor c = null;
		List<KiiUploader> list = new ArrayList<KiiUploader>();
		
		try {
			c = RTransferInfoStoreDB.getInstance().query(
					"holder_uri LIKE ? ESCAPE '\\' AND " +
					"direction=? AND " +
					"initiator_uri=?",
					new String[] { likePrefix( bucketUri ),
						String.valueOf( 0 ),
						KiiUser.getCurrentUser().toUri().toString() } );
			
			// An empty result leaves the list empty rather than null.
			if ( c != null && c.moveToFirst() ) {
				do {
					long complSize = c.getLong( c.getColumnIndex( "completed_size" ) );
					String sourceFilePath = c.getString( c.getColumnIndex( "source_file_path" ) );
					String holderUri = c.getString( c.getColumnIndex( "holder_uri" ) );
					String uploadId = c.getString( c.getColumnIndex( "upload_id" ) );

					Uri uri = Uri.parse( holderUri );
					KiiUploaderImpl uploader = KiiUploaderFactory.newUploader( context, Utils.createHolderByUri( uri ), new File( sourceFilePath ) );
					uploader.setCompletedInBytes( complSize );
					uploader.setUploadId( uploadId );
					
					list.add( uploader );
				}
				while ( c.moveToNext() );
			}

		} finally {
			if ( c != null ) {
				c.close();
			}
		}
		
		return list;
		
	}

	/**
	 * Works like the upload listing but with direction 1, restoring completed bytes and the etag
	 * onto each new downloader.
	 */
	public List<KiiDownloader> findDownloadEntriesByBucketUri( Context context, Uri bucketUri ) throws StoreException {
		init( context );
		Cursor c = null;
		List<KiiDownloader> list = new ArrayList<KiiDownloader>();
		
		try {
			c = RTransferInfoStoreDB.getInstance().query(
					"holder_uri LIKE ? ESCAPE '\\' AND " +
					"direction=?" +
					" AND " + "initiator_uri=?",
					new String[] { likePrefix( bucketUri ),
							String.valueOf( 1 ),
							KiiUser.getCurrentUser().toUri().toString() } );
			
			if ( c != null && c.moveToFirst() ) {
				do {
					long complSize = c.getLong( c.getColumnIndex( "completed_size" ) );
					String destFilePath = c.getString( c.getColumnIndex( "dest_file_path" ) );
					String holderUri = c.getString( c.getColumnIndex( "holder_uri" ) );

					Uri uri = Uri.parse( holderUri );
					String etag = c.getString( c.getColumnIndex( "etag" ) );
					KiiDownloaderImpl downloader;
					try {
						downloader = KiiDownloaderFactory.newDownloader(
								context,
								Utils.createHolderByUri( uri ),
								new File( destFilePath ) );
						downloader.setCompletedInBytes( complSize );
						downloader.setEtag( etag );
						
						list.add( downloader );
					} catch (InvalidHolderException e) {
						throw new RuntimeException( "Unexpected error", e );
					}
				}
				while ( c.moveToNext() );
			}

		} finally {
			if ( c != null ) {
				c.close();
			}
		}

		return list;
	}
	
	/**
	 * Works as an upsert like the upload save, but here the caller checks the update count because
	 * the download update returns it.
	 */
	public void save( KiiDownloaderImpl downloader ) throws StoreException {
		try {
			init( downloader.getContext() );
			if ( isStored( downloader ) ) {
				int num = update( downloader );
				if ( num < 1 ) {
					throw new StoreException("update returns less than 1");
				}
			} else {
				insert( downloader );
			}			
		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		}
	}
	
	/**
	 * 
	 * @param downloader
	 * @return true if entry exists
	 * @throws StoreException
	 */
	public boolean updateIfExists( KiiDownloaderImpl downloader ) throws StoreException {
		// Unlike save, this never inserts: when no row matches, nothing is written and the result
		// is false.
		try {
			init( downloader.getContext() );
			int num = update( downloader );
			Log.v( TAG, "updated row: " + num );
			if ( num > 0 ) {
				return true;
			} else {
				return false;
			}
		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		}
	}
	
	/**
	 * Total size and modified time come from the downloader's own values, not from the destination
	 * file.
	 */
	private void insert( KiiDownloaderImpl downloader ) throws StoreException {
		ContentValues cv = new ContentValues();
		Uri holderUri = downloader.getHolderUri();
		
		cv.put( "holder_uri", holderUri.toString() );
		cv.put( "completed_size", downloader.getCompletedInBytes() );
		cv.put( "direction", 1 );
		cv.put( "file_modified_time", downloader.getLastModified() );
		cv.put( "total_size", downloader.getTotalInBytes() );
		cv.put( "etag", downloader.getEtag() );
		cv.put( "dest_file_path", downloader.getDestFile().getAbsolutePath() );
		cv.put( "initiator_uri", downloader.getInitiatorUri().toString() );
		
		long ret = db.insert( cv );
		
		if ( ret == -1 ) {
			throw new StoreException( "insert returns -1");
		}
	}
	
	/**
	 * Rewrites completed_size, etag and file_modified_time for the row with direction 1 and the
	 * same destination path; the result is 0 when no row matches.
	 */
	private int update( KiiDownloaderImpl downloader ) throws StoreException {
		ContentValues cv = new ContentValues();
		
		cv.put( "completed_size", downloader.getCompletedInBytes() );
		cv.put( "etag", downloader.getEtag() );
		cv.put( "file_modified_time", downloader.getLastModified() );
		
		String uri = downloader.getHolderUri().toString();
		String whereClause = "holder_uri=? AND " +
				"direction=? AND " + 
				"dest_file_path=?";
		String[] whereArgs = new String[] { uri, String.valueOf( 1 ),
				downloader.getDestFile().getAbsolutePath() };
		
		int num = db.update( cv, whereClause, whereArgs );
		
		return num;
	}

	/**
	 * As with uploads, deleting zero rows is only logged.
	 */
	public void remove( KiiDownloaderImpl downloader ) throws StoreException {
		init( downloader.getContext() );
		try {
			String uri = downloader.getHolderUri().toString();
			String whereClause = "holder_uri=? AND " +
					"direction=? AND " +
					"dest_file_path=?";
			String[] whereArgs = new String[] { uri, String.valueOf( 1 ),
					downloader.getDestFile().getAbsolutePath() };
			int count = db.delete( whereClause, whereArgs );
			
			Log.v( TAG, "removed(dn): " + count );
		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		}
	}
	
	/**
	 * The same existence check as for uploads, but keyed on dest_file_path and direction 1.
	 */
	public boolean isStored( KiiDownloaderImpl downloader ) throws StoreException {
		init( downloader.getContext() );
		Cursor c = null;
		Uri holderUri = downloader.getHolderUri();
		if ( holderUri == null ) {
			return false;
		}
		try { 
			String selection = "holder_uri=? AND " +
					"direction=? AND " + 
					"dest_file_path=?";
			String [] selectionArgs = new String[] { holderUri.toString(), String.valueOf( 1 ),
					downloader.getDestFile().getAbsolutePath() };

			c = db.query( selection, selectionArgs );
			 return c.moveToNext();

		} catch ( SQLiteDiskIOException e ) {
			throw new StoreException( e );
		} catch ( SQLiteFullException e ) {
			throw new StoreException( e );
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}
	
	/**
	 * The NOENTRY result carries a null etag, 0 completed bytes and the destination file's current
	 * modified time. The argument order differs from UploaderInfoImpl, with the path before the
	 * modified time.
	 */
	public DownloaderInfoImpl findByDownloader( KiiDownloaderImpl downloader ) throws StoreException {
		init( downloader.getContext() );
		Cursor c = null;
		Uri holderUri = downloader.getHolderUri();
		if ( holderUri == null ) {
			DownloaderInfoImpl info = new DownloaderInfoImpl( KiiRTransferStatus.NOENTRY, 0,
					downloader.getTotalInBytes(),
					downloader.getDestFile().getAbsolutePath(),
					downloader.getDestFile().lastModified(),
					null );
			return info;
		}
		try {
			
			String filepath = downloader.getDestFile().getAbsolutePath();
			String selection = "holder_uri=? AND " +
					"direction=? AND " +
					"dest_file_path=? AND " + 
					"initiator_uri=?";

			String[] selectionArgs = new String[] { holderUri.toString(),
					String.valueOf( 1 ),
					filepath,
					downloader.getInitiatorUri().toString() };
			c = db.query( selection, selectionArgs );
			
			Log.v( TAG, "found row: " + c.getCount() );
			
			// As for uploads, only the first matching row is read, and the status comes from
			// doingTransfer.
			if ( c.moveToNext() ) {
				long complSize = c.getLong( c.getColumnIndex( "completed_size" ) );
				long totalSize = c.getLong( c.getColumnIndex( "total_size" ) );
				String destFilePath = c.getString( c.getColumnIndex( "dest_file_path" ) );
				String etag = c.getString( c.getColumnIndex( "etag" ) );
				long lastModified = c.getLong( c.getColumnIndex( "file_modified_time" ) );
				
				KiiRTransferStatus status = null;
				
				if ( downloader.doingTransfer() ) {
					status = KiiRTransferStatus.ONGOING;
				} else {
					status = KiiRTransferStatus.SUSPENDED;
				}
				
				DownloaderInfoImpl info = new DownloaderInfoImpl( status,
						complSize,
						totalSize,
						destFilePath,
						lastModified,
						etag);
				
				return info;
				
			} else {
				DownloaderInfoImpl info = new DownloaderInfoImpl( KiiRTransferStatus.NOENTRY, 0,
						downloader.getTotalInBytes(),
						downloader.getDestFile().getAbsolutePath(),
						downloader.getDestFile().lastModified(),
						null );
				
				return info;
			}
			
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}
		
	/**
	 * A non-static inner class, so each instance is tied to an enclosing RTransferInfoStore; the
	 * store's own methods supply it implicitly.
	 */
	public class StoreException extends Exception {
		private static final long serialVersionUID = 1L;

		public StoreException( String message ) {
			super( message );
		}

		public StoreException(SQLException e) {
			super(e);
		}
	}
}
