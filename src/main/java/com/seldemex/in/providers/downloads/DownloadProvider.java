/*
 * Holds the download rows that DownloadService and the app share through the content resolver, in
 * SQLite opened lazily by database() on the first call. Inserts, and updates that set a status,
 * stamp the modified time; writes that change rows notify observers of the caller's uri, which is
 * also the uri each query's cursor watches. The service is woken on every insert, on updates that
 * make rows pending and when an opened database holds rows left running. It then picks rows
 * itself, so this class never decides which download runs.
 */
package com.seldemex.in.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the downloads in one table of downloads.db. Every call works on that whole table, whatever
 * the path of the uri, and every change is notified on the table uri.
 */
public class DownloadProvider extends ContentProvider {

    /**
     * With onUpgrade empty, raising this number would open an existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper only describes the database; nothing is opened until getWritableDatabase in
        // database().
        mHelper = new SQLiteOpenHelper(getContext(), Constants.DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs for each new file, also after database() finds the old one deleted. The
                // defaults give a new row reason 0, bytes 0, elapsed time 0 and total -1, the
                // value DownloadService also writes for an unknown size.
                db.execSQL("CREATE TABLE " + Constants.TABLE + " ("
                        + DownloadManager.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Constants.COLUMN_URI + " TEXT, "
                        + DownloadManager.COLUMN_TITLE + " TEXT, "
                        + Constants.COLUMN_MIME_TYPE + " TEXT, "
                        + Constants.COLUMN_VISIBLE + " INTEGER, "
                        + Constants.COLUMN_NOTIFY + " INTEGER, "
                        + Constants.COLUMN_DATA + " TEXT, "
                        + DownloadManager.COLUMN_LOCAL_URI + " TEXT, "
                        + DownloadManager.COLUMN_STATUS + " INTEGER, "
                        + DownloadManager.COLUMN_REASON + " INTEGER DEFAULT 0, "
                        + DownloadManager.COLUMN_TOTAL_SIZE_BYTES + " INTEGER DEFAULT -1, "
                        + DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR + " INTEGER DEFAULT 0, "
                        + Constants.COLUMN_TRANSFER_RATE + " INTEGER DEFAULT 0, "
                        + DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                // Nothing runs yet in this process, so a running row was cut off: it waits again
                ContentValues values = new ContentValues();
                values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_PENDING);
                // Runs on every open, the reopen in database() included; with no row reset there
                // is nothing to resume and the service is not woken.
                if (db.update(Constants.TABLE, values, DownloadManager.COLUMN_STATUS + " = ?",
                        new String[]{String.valueOf(DownloadManager.STATUS_RUNNING)}) > 0) {
                    startService();
                }
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = database().query(Constants.TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Registered on the caller's uri, so this cursor hears the notifyChange of later writes
        // made through that uri.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The row is pending, so the service is started. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The timestamp goes into the caller's own values object; the status comes from the
        // caller, and the service is started whatever it is, since startPending only claims
        // pending rows.
        values.put(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, System.currentTimeMillis());
        long id = database().insert(Constants.TABLE, null, values);
        notifyChange(uri);
        startService();
        // The new id is appended to the caller's uri: .../downloads and id 7 give .../downloads/7.
        return ContentUris.withAppendedId(uri, id);
    }

    /** A status change updates the timestamp, and rows made pending start the service. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only a status change counts as a modification; progress-only writes from the service
        // leave the timestamp alone.
        Integer status = values.getAsInteger(DownloadManager.COLUMN_STATUS);
        if (status != null) {
            values.put(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP, System.currentTimeMillis());
        }
        int count = database().update(Constants.TABLE, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
            // A row set back to pending, as a resume does, needs the service woken; the RUNNING,
            // SUCCESSFUL and FAILED writes of the service itself do not start it.
            if (status != null && status == DownloadManager.STATUS_PENDING) {
                startService();
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Observers are told only when at least one row went.
        int count = database().delete(Constants.TABLE, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** The writable database, opened afresh when its file is gone (Clear Cache deletes it). */
    private SQLiteDatabase database() {
        // Checked on every call: the helper would otherwise hand back its cached database whose
        // file is gone. Closing drops it, and getWritableDatabase then creates a new file, running
        // onCreate and onOpen.
        if (!getContext().getDatabasePath(Constants.DATABASE_NAME).exists()) {
            mHelper.close();
        }
        return mHelper.getWritableDatabase();
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private void startService() {
        Context context = getContext();
        // While the service runs, each call is one more onStartCommand with a higher start id.
        context.startService(new Intent(context, DownloadService.class));
    }
}
