/*
 * Owns the SQLite database and the single table behind the upload store; the default instance uses
 * photocolle_rtransferdb and photocolle_rtransfer_table with no extra columns. init opens a
 * writable database once through MyDBOpenHelper, after which insert, update, query and delete run
 * against that table. init has to be called before those four methods, because they use the
 * database field directly.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhotoColleRTransferInfoStoreDB{

    /**
     * Column names shared by the table schema and the store's selections.
     */
    public class Col {
        public static final String TRANSFER_ID = "_id";
        public static final String HOLDER_URI = "holder_uri";
        public static final String SOURCE_FILE_PATH = "source_file_path";
        public static final String FILE_MODIFIED_TIME = "file_modified_time";
        public static final String COMPLETED_SIZE = "completed_size";
        public static final String TOTAL_SIZE = "total_size";
        public static final String UPLOAD_ID = "upload_id";
        public static final String INITIATOR_URI = "initiator_uri";
    }
    
    public class MyDBOpenHelper extends SQLiteOpenHelper {

        public static final String DBNAME = "photocolle_rtransferdb";
        public static final String RTRANSFER_TABLE = "photocolle_rtransfer_table";
        
        /**
         * extraColumns is inserted after initiator_uri, so each extra definition has to end with
         * ", ". The UNIQUE (holder_uri, source_file_path) clause allows only one row per holder
         * and file.
         */
        private final String createTableSql = "CREATE TABLE " + table
                + "("
                + Col.TRANSFER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Col.HOLDER_URI + " TEXT, "
                + Col.SOURCE_FILE_PATH + " TEXT, "
                + Col.FILE_MODIFIED_TIME + " INTEGER, " 
                + Col.COMPLETED_SIZE
                + " INTEGER, " + Col.TOTAL_SIZE + " INTEGER, " + Col.UPLOAD_ID + " TEXT, "
                + Col.INITIATOR_URI + " TEXT, "
                + extraColumns
                + " UNIQUE " + " ( " + Col.HOLDER_URI + " , " + Col.SOURCE_FILE_PATH + " ) "
                + " "
                + ");";

        private final String dropTableSql = "DROP TABLE "
                + "IF EXISTS" + " "
                + table;

        public MyDBOpenHelper(Context context) {
            // Uses the outer instance's dbName, not the DBNAME constant, so each store instance
            // can have a database file of its own.
            super(context, dbName, null, PhotoColleRTransferInfoStoreDB.SCHEME_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            this.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            this.dropTable(db);
            this.createTable(db);
        }

        private void createTable(SQLiteDatabase database) {
            database.execSQL(createTableSql);
        }

        private void dropTable(SQLiteDatabase database) {
            database.execSQL(dropTableSql);
        }
    }
    
    static PhotoColleRTransferInfoStoreDB instance = new PhotoColleRTransferInfoStoreDB();
    /**
     * The shared instance, with the default names and no extra columns.
     */
    private PhotoColleRTransferInfoStoreDB() {
        this(MyDBOpenHelper.DBNAME, MyDBOpenHelper.RTRANSFER_TABLE, "");
    }

    private final String dbName;
    private final String table;
    private final String extraColumns;

    /**
     * For a store with a database and table of its own, whose rows have more columns than the
     * upload ones.
     *
     * @param extraColumns column definitions, each followed by ", "
     */
    PhotoColleRTransferInfoStoreDB(String dbName, String table, String extraColumns) {
        this.dbName = dbName;
        this.table = table;
        this.extraColumns = extraColumns;
    }
    public static PhotoColleRTransferInfoStoreDB getInstance() {
        return instance;
    }
    
    /**
     * Passed to the open helper; raising it makes existing databases go through onUpgrade.
     */
    public static final int SCHEME_VERSION = 1;

    MyDBOpenHelper dbHelper;
    SQLiteDatabase database;
    
    public synchronized void init(Context ctx) {
        if (database == null) {
            database = getDatabase(ctx);
        }
    }
    
    public long insert(ContentValues cv) {
        return database.insert(table, null, cv);
    }
    
    public int update(ContentValues cv, String whereClause, String[] whereArgs) {
        return database.update(table, cv, whereClause, whereArgs);
    }
    
    public Cursor query(String selection, String[] selectionArgs) {
        return database.query(table, null, selection, selectionArgs, null, null, null);
    }
    
    public int delete(String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }
    
    /**
     * The helper is created once per instance; getWritableDatabase creates the file, or upgrades
     * it, on first use.
     */
    synchronized SQLiteDatabase getDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new MyDBOpenHelper(context);
        }
        return dbHelper.getWritableDatabase();
    }
    

    
}
