package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide SQLite holder for upload and download entries. init must run before insert, update, query or
 * delete, which otherwise find a null database.
 */
public class RTransferInfoStoreDB{

    public class Col {
        public static final String TRANSFER_ID = "_id";
        public static final String HOLDER_URI = "holder_uri";
        public static final String SOURCE_FILE_PATH = "source_file_path";
        public static final String FILE_MODIFIED_TIME = "file_modified_time";
        public static final String COMPLETED_SIZE = "completed_size";
        public static final String TOTAL_SIZE = "total_size";
        public static final String UPLOAD_ID = "upload_id";
        public static final String INITIATOR_URI = "initiator_uri";
        public static final String DEST_FILE_PATH = "dest_file_path";
        public static final String ETAG = "etag";
        public static final String DIRECTION = "direction";
    }
    
    public class MyDBOpenHelper extends SQLiteOpenHelper {

        public static final String DBNAME = "rtransferdb";
        public static final String RTRANSFER_TABLE = "rtransfer_table";
        
        /**
         * UNIQUE on holder URI plus source path allows at most one entry per file per holder.
         */
        private static final String CREATE_TABLE_SQL = "CREATE TABLE " + RTRANSFER_TABLE
                + "("
                + Col.TRANSFER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Col.HOLDER_URI + " TEXT, "
                + Col.SOURCE_FILE_PATH + " TEXT, "
                + Col.FILE_MODIFIED_TIME + " INTEGER, " 
                + Col.COMPLETED_SIZE
                + " INTEGER, " + Col.TOTAL_SIZE + " INTEGER, " + Col.UPLOAD_ID + " TEXT, "
                + Col.INITIATOR_URI + " TEXT, "
                + Col.DEST_FILE_PATH + " TEXT, "
                + Col.ETAG + " TEXT, "
                + Col.DIRECTION + " INTEGER, "
                + " UNIQUE " + " ( " + Col.HOLDER_URI + " , " + Col.SOURCE_FILE_PATH + " ) "
                + " "
                + ");";

        private static final String DROP_TABLE_SQL = "DROP TABLE "
                + "IF EXISTS" + " "
                + RTRANSFER_TABLE;

        public MyDBOpenHelper(Context context) {
            super(context, DBNAME, null, RTransferInfoStoreDB.SCHEME_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            this.createTable(db);
        }

        /**
         * Any version change drops the table, so all persisted upload progress is lost on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            this.dropTable(db);
            this.createTable(db);
        }

        private void createTable(SQLiteDatabase database) {
            database.execSQL(CREATE_TABLE_SQL);
        }

        private void dropTable(SQLiteDatabase database) {
            database.execSQL(DROP_TABLE_SQL);
        }
    }
    
    static RTransferInfoStoreDB instance = new RTransferInfoStoreDB();
    private RTransferInfoStoreDB() {}
    public static RTransferInfoStoreDB getInstance() {
        return instance;
    }
    
    /**
     * Raising this triggers onUpgrade, which wipes the table.
     */
    public static final int SCHEME_VERSION = 1;

    MyDBOpenHelper dbHelper;
    SQLiteDatabase database;
    
    /**
     * Opens a writable database once. Later calls with other contexts reuse the first handle.
     */
    public synchronized void init(Context ctx) {
        if (database == null) {
            database = getDatabase(ctx);
        }
    }
    
    public long insert(ContentValues cv) {
        return database.insert(MyDBOpenHelper.RTRANSFER_TABLE, null, cv);
    }
    
    public int update(ContentValues cv, String whereClause, String[] whereArgs) {
        return database.update(MyDBOpenHelper.RTRANSFER_TABLE, cv, whereClause, whereArgs);
    }
    
    public Cursor query(String selection, String[] selectionArgs) {
        return database.query(MyDBOpenHelper.RTRANSFER_TABLE, null, selection, selectionArgs, null, null, null);
    }
    
    public int delete(String whereClause, String[] whereArgs) {
        return database.delete(MyDBOpenHelper.RTRANSFER_TABLE, whereClause, whereArgs);
    }
    
    synchronized SQLiteDatabase getDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new MyDBOpenHelper(context);
        }
        return dbHelper.getWritableDatabase();
    }
    

    
}
