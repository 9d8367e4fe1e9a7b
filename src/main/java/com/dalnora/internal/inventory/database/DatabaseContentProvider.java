/*
 * Maps each content URI to one SQLite table and passes every query, insert, update and delete
 * straight to that table through the helper. The matcher's codes are the indexes into TABLES, so a
 * code and its table name always come from the same array. Only the three bare table paths match;
 * a path with an id appended makes getTable throw. The helper opens the database on first use and,
 * when the file is new, builds the three tables and seeds the settings row. A batch runs all its
 * operations inside one transaction on that same database.
 */
package com.dalnora.internal.inventory.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * Stores the devices, their locations and the one settings row in SQLite; DatabaseEngine reads and
 * writes them through these URIs.
 */
public class DatabaseContentProvider extends ContentProvider {

    /**
     * Shared by the public URIs and the matcher, so a URI built from these constants always
     * matches.
     */
    private static final String AUTHORITY = "com.dalnora.internal.inventory";

    /**
     * The last path segment of each URI is a table name from TABLES, which is what getTable
     * matches on.
     */
    public static final Uri CONTENT_URI_DEVICE = Uri.parse("content://" + AUTHORITY + "/device");
    public static final Uri CONTENT_URI_LOCATION = Uri.parse("content://" + AUTHORITY + "/location");
    public static final Uri CONTENT_URI_SETTINGS = Uri.parse("content://" + AUTHORITY + "/settings");

    /**
     * The names must stay equal to the tables created in DatabaseHelper.onCreate. A name's index
     * here is the code the matcher returns for it.
     */
    private static final String[] TABLES = {"device", "location", "settings"};

    /**
     * NO_MATCH is what the matcher returns for any URI not added below.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Registers each table under its index: 'location' gets code 1, and getTable turns 1 back
        // into 'location'.
        for (int i = 0; i < TABLES.length; i++) {
            URI_MATCHER.addURI(AUTHORITY, TABLES[i], i);
        }
    }

    /**
     * Made in onCreate; no database file is opened until the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper iHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper, so creating the provider does no disk work; SQLiteOpenHelper
        // creates or opens the file on first access.
        iHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // groupBy and having are null. Selection and its arguments go to SQLite unchanged, so each
        // caller owns its where clause.
        return iHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, for example when a
        // device row leaves out the NOT NULL code.
        long id = iHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // On success the row id is appended, so id 7 gives …/device/7; null tells the caller
        // nothing was stored.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Returns the number of rows removed; with a null selection, SQLite deletes every row of
        // the table.
        return iHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // Returns the number of rows changed; a null selection applies the values to every row of
        // the table.
        return iHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    /**
     * Runs the operations in one transaction, so a batch that fails leaves the data as it was.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // SQLiteOpenHelper hands out the same database object, so the inserts, updates and deletes
        // that super.applyBatch makes on this thread join this transaction.
        SQLiteDatabase database = iHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            // The base class applies each operation through this provider's own methods. Any
            // exception skips setTransactionSuccessful, so endTransaction rolls back every
            // operation.
            ContentProviderResult[] results = super.applyBatch(operations);
            database.setTransactionSuccessful();
            return results;
        } finally {
            // Commits only if setTransactionSuccessful ran, and always runs, so the database is
            // never left inside an open transaction.
            database.endTransaction();
        }
    }

    /**
     * Turns the URI into its table name, or throws IllegalArgumentException, which reaches whoever
     * called query, insert, update or delete.
     */
    @NonNull
    private static String getTable(@NonNull Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return TABLES[match];
    }

    /**
     * Owns the schema; SQLiteOpenHelper calls onCreate only when the database file does not exist
     * yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "inventory.db";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade
         * changes nothing.
         */
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // is_scanned and status default to 0 when an insert leaves them out. ref_location
            // holds a location _id, but no foreign key ties the two.
            db.execSQL("CREATE TABLE device ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "code TEXT NOT NULL, "
                    + "device_name TEXT, "
                    + "ref_location INTEGER, "
                    + "is_scanned INTEGER NOT NULL DEFAULT 0, "
                    + "comments TEXT, "
                    + "status INTEGER NOT NULL DEFAULT 0)");
            // _id has no AUTOINCREMENT, so rows keep whatever ids they were inserted with.
            db.execSQL("CREATE TABLE location ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "location_name TEXT, "
                    + "parent_location_id INTEGER)");
            // Every column has a default except sync_time, which starts as null.
            db.execSQL("CREATE TABLE settings ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "bluetooth_scanner_id TEXT DEFAULT '-1', "
                    + "bluetooth_scanner_name TEXT DEFAULT '', "
                    + "scanner_type TEXT DEFAULT 'text_input', "
                    + "sync_time INTEGER, "
                    + "server_url TEXT DEFAULT '', "
                    + "import_file_token TEXT DEFAULT '', "
                    + "server_task_token TEXT DEFAULT '', "
                    + "user_name TEXT DEFAULT '', "
                    + "avatar_url TEXT DEFAULT '', "
                    + "access_token TEXT DEFAULT '', "
                    + "access_token_expiration_date INTEGER DEFAULT 0)");
            // Seeds the single settings row with the defaults above, so a reader finds a row
            // before anything has been saved.
            db.execSQL("INSERT INTO settings DEFAULT VALUES");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
