/*
 * Stores the progress of resumable uploads and downloads in one database table through
 * RTransferInfoStoreDB, one row per transfer, with direction 0 for uploads and 1 for downloads.
 * Each public method first calls initDb with a Context, so the shared database object is set up
 * lazily on first use and then reused. save picks between insert and update by asking isStored
 * first, and the find methods either rebuild info objects from a row or build fresh uploaders and
 * downloaders from every matching row. In save, remove, isStored and updateIfExists, SQLite
 * disk-full and disk-I/O errors are rethrown as StoreException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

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

public class KiiCloudRTransferInfoStore implements RTransferDownloadInfoStore, RTransferUploadInfoStore {
    /**
     * Created eagerly when the class loads, but it opens nothing until initDb runs.
     */
    private static KiiCloudRTransferInfoStore instance = new KiiCloudRTransferInfoStore();
    private static final String TAG = "KiiCloudRTransferInfoStore";

    public static KiiCloudRTransferInfoStore getInstance() {
        return instance;
    }

    private RTransferInfoStoreDB infoStoreDB;
    /**
     * Synchronized so that two threads making the first call cannot both run init; once the field
     * is set, the Context passed by later calls is ignored.
     */
    private synchronized void initDb(Context ctx) {
        if (infoStoreDB == null) {
            infoStoreDB = RTransferInfoStoreDB.getInstance();
            infoStoreDB.init(ctx);
        }
    }

    @Override
    public void save(KiiUploaderImpl uploader) throws StoreException {
        try {
            initDb(uploader.getContext());
            if (isStored(uploader)) {
                updateUploadInfo(uploader);
            } else {
                insertUploadInfo(uploader);
            }
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Writes the full row, taking total_size and file_modified_time from the source file on disk
     * at the moment of this first save.
     */
    private void insertUploadInfo(KiiUploaderImpl uploader) throws StoreException {
        ContentValues values = new ContentValues();
        values.put("holder_uri", uploader.getHolderUri().toString());
        values.put("completed_size", uploader.getCompletedSize());
        // direction 0 = upload
        values.put("direction", 0);
        values.put("file_modified_time", uploader.getSourceFile().lastModified());
        values.put("source_file_path", uploader.getSourceFile().getAbsolutePath());
        values.put("total_size", uploader.getSourceFile().length());
        values.put("upload_id", uploader.getUploadId());
        values.put("initiator_uri", uploader.getInitiatorUri().toString());
        long id = infoStoreDB.insert(values);
        // An id of -1 from the insert becomes a StoreException, so a row that was not written is
        // never reported as saved.
        if (id == -1) throw new StoreException("insert returns -1");
    }

    /**
     * The match is on holder URI and source path only, without direction, and zero matched rows is
     * treated as an error.
     */
    private void updateUploadInfo(KiiUploaderImpl uploader) throws StoreException {
        ContentValues values = new ContentValues();
        String holderUriStr = uploader.getHolderUri().toString();
        String sourceFile = uploader.getSourceFile().getAbsolutePath();
        values.put("completed_size", uploader.getCompletedSize());
        int updated = infoStoreDB.update(values,
                "holder_uri=? AND source_file_path=?",
                new String[] {holderUriStr, sourceFile});
        if (updated < 1) throw new StoreException("update returns less than 1");
    }

    @Override
    public void remove(KiiUploaderImpl uploader) throws StoreException {
        // The delete does not filter on direction, and deleting zero rows is not an error, so
        // removing an upload that was never stored succeeds quietly.
        initDb(uploader.getContext());
        try {
            String queryStr = "holder_uri=? AND source_file_path=?";
            String[] queryParam = {uploader.getHolderUri().toString(),
                    uploader.getSourceFile().getAbsolutePath()};

            Log.v(TAG, "queryStr: " + queryStr);
            Log.v(TAG, "queryParam: " + Arrays.toString(queryParam));
            int removed = infoStoreDB.delete(queryStr, queryParam);
            Log.v(TAG, "removed count: " + removed);
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public boolean isStored(KiiUploaderImpl uploader) throws StoreException {
        initDb(uploader.getContext());
        Cursor c = null;
        Uri holderUri = uploader.getHolderUri();

        // if there is no holderUri, upload process should be started.
        if (holderUri == null) {
            return false;
        }
        try {
            c = infoStoreDB.query("holder_uri=? AND direction=? AND source_file_path=?", new String[] {holderUri.toString(), String.valueOf(0), uploader.getSourceFile().getAbsolutePath()});
            // The cursor is used only to see whether at least one row exists; moveToNext is true
            // exactly when the first row is there.
            return c.moveToNext();
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException {
        initDb(uploader.getContext());
        Cursor c = null;
        Uri holderUri = uploader.getHolderUri();
        if (holderUri == null) {
            return new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0, uploader.getTotalSize(),
                    uploader.getSourceFile().lastModified(), uploader.getSourceFile().getAbsolutePath(),
                    null);
        }
        try {
            String sourcePath = uploader.getSourceFile().getAbsolutePath();
            c = infoStoreDB.query("holder_uri=? AND source_file_path=? AND initiator_uri=?", new String[] {holderUri.toString(), sourcePath, uploader.getInitiatorUri().toString()});
            if (c.moveToNext()){
                Log.v(TAG, "findByUploader c.getCount(): "+ c.getCount());
                long completed = c.getLong(c.getColumnIndex("completed_size"));
                long totalSize = c.getLong(c.getColumnIndex("total_size"));
                long lastmod = c.getLong(c.getColumnIndex("file_modified_time"));
                String sourceFilePath = c.getString(c.getColumnIndex("source_file_path"));
                String uploadId = c.getString(c.getColumnIndex("upload_id"));
                // The status comes from the uploader in memory and not from the row, so a stored
                // entry reads as ONGOING while it runs and SUSPENDED otherwise.
                KiiRTransferStatus status = uploader.isRunning() ? KiiRTransferStatus.ONGOING : KiiRTransferStatus.SUSPENDED;
                return new UploaderInfoImpl(
                        status, completed, totalSize, lastmod, sourceFilePath, uploadId);
            }
            return new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 0, uploader.getTotalSize(),
                    uploader.getSourceFile().lastModified(), uploader.getSourceFile().getAbsolutePath(),
                    null);
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public List<KiiUploader> findUploadEntriesByBucketUriAndInitiatorUri(Context ctx, Uri bucketUri, Uri initiatorId) throws StoreException {
        initDb(ctx);

        Cursor c = null;
        List<KiiUploader> resultUploaders = new ArrayList<KiiUploader>();
        try {
            // likePrefix escapes LIKE wildcards with a backslash, which is why the clause declares
            // ESCAPE '\'.
            c = RTransferInfoStoreDB.getInstance().query("holder_uri LIKE ? ESCAPE '\\' AND direction=? AND initiator_uri=?",
                    new String[] {
                            likePrefix(bucketUri),
                            String.valueOf(0),
                            initiatorId.toString()
                    });

            if (c != null && c.moveToFirst()) {
                do {
                    long completed = c.getLong(c.getColumnIndex("completed_size"));
                    String sourceFile = c.getString(c.getColumnIndex("source_file_path"));
                    String holderUri = c.getString(c.getColumnIndex("holder_uri"));
                    String uploadId = c.getString(c.getColumnIndex("upload_id"));
                    // Each row goes back through the factory with a holder rebuilt from the stored
                    // URI, so the uploader is set up the same way as one the caller creates.
                    KiiUploaderImpl uploader = KiiUploaderFactory.newUploader(
                            ctx,
                            Utils.createHolderByUri(Uri.parse(holderUri)),
                            new File(sourceFile));
                    uploader.setCompletedSize(completed);
                    uploader.setUploadId(uploadId);

                    resultUploaders.add(uploader);
                } while (c.moveToNext());
            }
        } finally {
            if(c!=null)
                c.close();
        }

        return resultUploaders;
    }

    @Override
    public List<KiiDownloader> findDownloadEntriesByBucketUriAndInitiatorUri(Context ctx, Uri bucketUri, Uri initiatorUri) throws StoreException {
        initDb(ctx);

        Cursor c = null;
        List<KiiDownloader> resultDownloaders = new ArrayList<KiiDownloader>();
        try {
            c = RTransferInfoStoreDB.getInstance().query("holder_uri LIKE ? ESCAPE '\\' AND direction=? AND initiator_uri=?",
                    new String[] {likePrefix(bucketUri), String.valueOf(1), initiatorUri.toString()});

            if (c != null && c.moveToFirst()) {
                do {
                    long completed = c.getLong(c.getColumnIndex("completed_size"));
                    String dest = c.getString(c.getColumnIndex("dest_file_path"));
                    Uri holderUri = Uri.parse(c.getString(c.getColumnIndex("holder_uri")));
                    String etag = c.getString(c.getColumnIndex("etag"));
                    KiiDownloaderImpl downloader;
                    try {
                        // An InvalidHolderException is wrapped in a RuntimeException, so a single
                        // row whose holder cannot be rebuilt aborts the whole listing instead of
                        // being skipped.
                        downloader = KiiDownloaderFactory.newDownloader(ctx,
                                Utils.createHolderByUri(holderUri),
                                new File(dest));
                    } catch (InvalidHolderException e) {
                        // Unexpected
                        throw new RuntimeException("Unexpected error", e);
                    }
                    downloader.setCompletedBytes(completed);
                    downloader.setEtag(etag);

                    resultDownloaders.add(downloader);
                } while (c.moveToNext());
            }
        } finally {
            if(c!=null)
                c.close();
        }

        return resultDownloaders;
    }

    @Override
    public void save(KiiDownloaderImpl downloader) throws StoreException {
        try {
            initDb(downloader.getContext());
            if (isStored(downloader)) {
                int updated = updateDownloadInfo(downloader);
                if (updated < 1) throw new StoreException("update returns less than 1");
            } else {
                insertDownloadInfo(downloader);
            }
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }


    /**
     * Update download information on database if it exists.
     * @param downloader KiiDownloaderImpl object to update information
     * @return true if the downloader entry updated is exists and update information to the entry
     * @throws StoreException
     */
    @Override
    public boolean updateIfExists(KiiDownloaderImpl downloader) throws StoreException {
        try {
            initDb(downloader.getContext());
            int updated = updateDownloadInfo(downloader);
            Log.v(TAG, "updated row: " + updated);
            // Never inserts, so a download with no row gives false and the table is left
            // unchanged.
            return updated > 0;
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    /**
     * The URI as a LIKE prefix: its wildcards escaped, and closed with "/" so that no other bucket
     * whose name starts the same matches.
     */
    private static String likePrefix(Uri uri) {
        // Adds a trailing slash only when one is missing, so "x" and "x/" both give "x/".
        String prefix = uri.toString().endsWith("/") ? uri.toString() : uri + "/";
        // Backslashes are escaped first, so the backslashes added for % and _ are not doubled
        // afterwards; for example "b_1" becomes "b\_1/%".
        return prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /**
     * holder_uri holds the downloader's file URI. file_modified_time is the downloader's stored
     * last-modified value, which the factory takes from the destination file when it creates the
     * downloader.
     */
    private void insertDownloadInfo(KiiDownloaderImpl downloader) throws StoreException {
        ContentValues values = new ContentValues();
        values.put("holder_uri", downloader.getFileUri().toString());
        values.put("completed_size", downloader.getCompletedBytes());
        // direction 1 = download
        values.put("direction", 1);
        values.put("file_modified_time", downloader.getLastModified());
        values.put("total_size", downloader.getTotalBytes());
        values.put("etag", downloader.getEtag());
        values.put("dest_file_path", downloader.getDestFile().getAbsolutePath());
        values.put("initiator_uri", downloader.getInitiatorUri().toString());
        long id = infoStoreDB.insert(values);
        if (id == -1) throw new StoreException("insert returns -1");
    }

    /**
     * Returns the number of rows matched by holder URI, direction 1 and destination path, leaving
     * the caller to decide whether zero is an error.
     */
    private int updateDownloadInfo(KiiDownloaderImpl downloader) throws StoreException {
        ContentValues values = new ContentValues();
        values.put("completed_size", downloader.getCompletedBytes());
        values.put("etag", downloader.getEtag());
        values.put("file_modified_time", downloader.getLastModified());
        String uri = downloader.getFileUri().toString();
        return infoStoreDB.update(values,
                "holder_uri=? AND direction=? AND dest_file_path=?",
                new String[] {uri, String.valueOf(1), downloader.getDestFile().getAbsolutePath()});
    }

    @Override
    public void remove(KiiDownloaderImpl downloader) throws StoreException {
        initDb(downloader.getContext());
        try {
            String downloadUriStr = downloader.getFileUri().toString();
            int removed =  infoStoreDB.delete(
                "holder_uri=? AND direction=? AND dest_file_path=?",
                new String[] {downloadUriStr, String.valueOf(1), downloader.getDestFile().getAbsolutePath()});
            Log.v(TAG, "removed(dn): " + removed);
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public boolean isStored(KiiDownloaderImpl downloader) throws StoreException {
        initDb(downloader.getContext());
        Cursor c = null;
        Uri uri = downloader.getFileUri();

        // if there is no holderUri, download process should be started.
        if (uri == null) {
            return false;
        }
        try {
            c = infoStoreDB.query("holder_uri=? AND direction=? AND dest_file_path=?", new String[] {uri.toString(), String.valueOf(1), downloader.getDestFile().getAbsolutePath()});
            return c.moveToNext();
        } catch (SQLiteDiskIOException e) {
            throw new StoreException(e);
        } catch (SQLiteFullException e) {
            throw new StoreException(e);
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public DownloaderInfoImpl findByDownloader(KiiDownloaderImpl downloader) throws StoreException {
        initDb(downloader.getContext());
        Cursor c = null;
        Uri uri = downloader.getFileUri();
        if (uri == null) {
            return new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0, downloader.getTotalBytes(), downloader.getDestFile().getAbsolutePath(), downloader.getDestFile().lastModified(), null);
        }
        try {
            String destPath = downloader.getDestFile().getAbsolutePath();
            c = infoStoreDB.query("holder_uri=? AND direction=? AND dest_file_path=? AND initiator_uri=?", new String[] {uri.toString(), String.valueOf(1), destPath, downloader.getInitiatorUri().toString()});
            Log.v(TAG, "found row: " + c.getCount());
            if (c.moveToNext()){
                long completed = c.getLong(c.getColumnIndex("completed_size"));
                long totalSize = c.getLong(c.getColumnIndex("total_size"));
                String dest = c.getString(c.getColumnIndex("dest_file_path"));
                String etag = c.getString(c.getColumnIndex("etag"));
                long lastmod = c.getLong(c.getColumnIndex("file_modified_time"));
                Uri holderUri = null;
                // The status comes from the live downloader, not from the row: ONGOING while it
                // runs, SUSPENDED otherwise.
                KiiRTransferStatus status = downloader.isRunning() ?
                        KiiRTransferStatus.ONGOING : KiiRTransferStatus.SUSPENDED;
                return new DownloaderInfoImpl(
                        status, completed, totalSize, dest, lastmod, etag);
            }
            return new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0, downloader.getTotalBytes(), downloader.getDestFile().getAbsolutePath(), downloader.getDestFile().lastModified(), null);
        } finally {
            if (c != null) c.close();
        }
    }
}
