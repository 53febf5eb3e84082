package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Process-wide SQLite holder for the upload and download entries of the cloud's own transfers:
 * the photo service's table plus the download columns, in a database of its own. init must run
 * before insert, update, query or delete.
 */
public class RTransferInfoStoreDB extends PhotoColleRTransferInfoStoreDB {

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy locking.
     */
    static RTransferInfoStoreDB instance = new RTransferInfoStoreDB();

    private RTransferInfoStoreDB() {
        super("rtransferdb", "rtransfer_table",
                "dest_file_path TEXT, etag TEXT, direction INTEGER, ");
    }

    public static RTransferInfoStoreDB getInstance() {
        return instance;
    }
}
