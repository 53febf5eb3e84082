/*
 * Persists one SQLite row per upload, keyed by holder URI and absolute source file path, through
 * the shared PhotoColleRTransferInfoStoreDB singleton, and every store method first opens the
 * database lazily with the given context. save inserts the row on the first call and afterwards
 * updates only the completed size. findByUploader builds an info whose status depends on whether a
 * transfer currently holds the uploader's semaphore. findUploadEntriesByInitiatorUri rebuilds
 * uploaders from all of one user's rows. In save, remove, isStored and
 * findUploadEntriesByInitiatorUri, SQLite disk I/O and disk-full errors are wrapped in
 * StoreException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite based implementation of StateStore
 * 
 */
public class PhotoColleRTransferInfoStore implements RTransferUploadInfoStore {

    /**
     * Created eagerly and shared by every uploader that uses this store.
     */
    private static PhotoColleRTransferInfoStore instance = new PhotoColleRTransferInfoStore();
    
    public static PhotoColleRTransferInfoStore getInstance() {
        return instance;
    }


    /**
     * Synchronized so that concurrent first calls open the database only once; the first caller's
     * context is the one used, and later contexts are ignored.
     */
    private synchronized void initDb(Context ctx) {
        if (db == null) {
            db = PhotoColleRTransferInfoStoreDB.getInstance();
            db.init(ctx);
        }
    }
    
    @Override
    public void save(KiiUploaderImpl uploader) throws StoreException {
        try {
            initDb(uploader.getContext());
            // isStored matches on the same holder URI and path pair as the table's UNIQUE
            // constraint, so an existing row is updated rather than a second insert failing.
            if(isStored(uploader)) {
                updateEntry(uploader);
            }else {
                insertEntry(uploader);
            }
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Size and modification time are read from the file at this moment, not from the uploader's
     * snapshot; the holder URI must be set, because its toString is called here.
     */
    private void insertEntry(KiiUploaderImpl uploader) throws StoreException {
        ContentValues values = new ContentValues();
        values.put(PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI, uploader.getHolderUri().toString());
        values.put(PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE, uploader.getCompletedSize());
        values.put(PhotoColleRTransferInfoStoreDB.Col.FILE_MODIFIED_TIME, uploader.getSourceFile().lastModified());
        values.put(PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH, uploader.getSourceFile().getAbsolutePath());
        values.put(PhotoColleRTransferInfoStoreDB.Col.TOTAL_SIZE, uploader.getSourceFile().length());
        values.put(PhotoColleRTransferInfoStoreDB.Col.UPLOAD_ID, uploader.getUploadId());
        values.put(PhotoColleRTransferInfoStoreDB.Col.INITIATOR_URI, uploader.getInitiatorUri().toString());
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, for example when the
        // holder and path pair already exists.
        long rowId = db.insert(values);
        if(rowId == -1) {
            throw new StoreException("insert returns -1");
        }
    }
    
    
    /**
     * Only completed_size changes, so the upload id, size and modification time stay as first
     * inserted.
     */
    private void updateEntry(KiiUploaderImpl uploader) throws StoreException {
        ContentValues values = new ContentValues();
        Uri holderUri = uploader.getHolderUri();
        String sourcePath = uploader.getSourceFile().getAbsolutePath();
        values.put(PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE, uploader.getCompletedSize());

        int count = db.update(values, 
                PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" +  " AND " + 
                PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?", 
                new String[]{holderUri.toString(), sourcePath});
        
        // Zero matched rows means the row disappeared between isStored and this update.
        if(count < 1) {
            throw new StoreException("update returns less than 1");
        }
    }


    /**
     * Deletes by holder URI and path, and deleting no rows is not treated as an error.
     */
    @Override
    public void remove(KiiUploaderImpl uploader) throws StoreException {
        initDb(uploader.getContext());
        try {
            db.delete(
                    PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" +
                    " AND " + PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?",
                    new String[] {
                            uploader.getHolderUri().toString(),
                            uploader.getSourceFile().getAbsolutePath()
                    });
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public boolean isStored(KiiUploaderImpl uploader) throws StoreException {
        initDb(uploader.getContext());
        Cursor cursor = null;
        Uri holderUri = uploader.getHolderUri();
        // Without a holder URI no row can match, so the query is skipped.
        if(holderUri == null) {
            return false;
        }
        try {
            cursor = db.query(
                    PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" + " AND " +
                     PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?", 
                     new String[]{holderUri.toString(), uploader.getSourceFile().getAbsolutePath()});
            
            return cursor.moveToNext();
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike isStored, this also requires the initiator URI to match, so another user's row for
     * the same holder and file reads as NOENTRY.
     */
    @Override
    public UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException {
        initDb(uploader.getContext());
        Cursor cursor = null;
        Uri holderUri = uploader.getHolderUri();
        if(holderUri == null) {
            // With no holder URI, or no matching row below, this returns a NOENTRY info with 0
            // completed bytes and the uploader's size, current file time and path, which
            // startTransfer then treats as a fresh upload.
            return new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0, uploader.getTotalSize(), uploader.getSourceFile().lastModified(),
                    uploader.getSourceFile().getAbsolutePath(), null);
        }
        
        try {
            cursor = db.query(
                    PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI + "=?" + " AND " +
                     PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH + "=?"
                     + " AND " + PhotoColleRTransferInfoStoreDB.Col.INITIATOR_URI + "=?", 
                     new String[]{holderUri.toString(), uploader.getSourceFile().getAbsolutePath(),
                    uploader.getInitiatorUri().toString()});
            
            if(cursor.moveToNext()) {
                KiiRTransferStatus status;
                // The table stores no status, so it is derived from the semaphore: ONGOING while
                // some transfer holds the permit, otherwise SUSPENDED.
                if(uploader.isRunning()) {
                    status = KiiRTransferStatus.ONGOING;
                }else {
                    status = KiiRTransferStatus.SUSPENDED;
                }
                
                return new UploaderInfoImpl(status, getLongColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE)
                        ,getLongColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.TOTAL_SIZE),
                        getLongColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.FILE_MODIFIED_TIME),
                        getStringColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH),
                        getStringColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.UPLOAD_ID));
            }else {
                return new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0, uploader.getTotalSize(), uploader.getSourceFile().lastModified(),
                        uploader.getSourceFile().getAbsolutePath(), null);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }
    
    /**
     * Matches rows on the initiator URI alone and creates a new uploader for each row through
     * KiiUploaderFactory, then restores the completed size and upload id from that row.
     */
    @Override
    public List<KiiUploader> findUploadEntriesByInitiatorUri(Context context, Uri initiatorUri) throws StoreException {
        initDb(context);
        Cursor cursor = null;
        
        try {
            cursor = db.query(
                    PhotoColleRTransferInfoStoreDB.Col.INITIATOR_URI + " = ?",
                    new String[]{initiatorUri.toString()});
            // A null cursor is handled as no rows, giving an empty list.
            if(cursor == null) {
                return new ArrayList<KiiUploader>();
            } else {
                // カーソルからKiiUploaderに変換して返す
                List<KiiUploader> list = new ArrayList<KiiUploader>();
                while (cursor.moveToNext()) {
                    KiiUploaderImpl uploader = KiiUploaderFactory.newPhotoColleUploader(
                            context,
                            new UploadHolderImpl(Uri.parse(getStringColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.HOLDER_URI))),
                            new File(getStringColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.SOURCE_FILE_PATH)));
                    uploader.setCompletedSize(getLongColumn(cursor, PhotoColleRTransferInfoStoreDB.Col.COMPLETED_SIZE));
                    uploader.setUploadId(getStringColumn(cursor,  PhotoColleRTransferInfoStoreDB.Col.UPLOAD_ID));
                    list.add(uploader);
                }
                return list;
            }
            
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing from the
     * cursor.
     */
    private static long getLongColumn(Cursor cursor, String key) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(key));
    }

    private static String getStringColumn(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndexOrThrow(key));
    }
    
    private PhotoColleRTransferInfoStoreDB db;
}
