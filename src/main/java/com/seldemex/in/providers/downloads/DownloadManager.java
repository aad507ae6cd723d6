package com.seldemex.in.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Enqueues, lists and controls the downloads kept by DownloadProvider. Column names, status values
 * and reasons are those of the platform download manager.
 */
public class DownloadManager {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    // -1 while unknown
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
    public static final String COLUMN_LAST_MODIFIED_TIMESTAMP = "last_modified_timestamp";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    // Reason of a pause asked by the user. Reason 3 (queued for wifi) shows as queued.
    static final int PAUSED_UNKNOWN = 4;

    /** Columns of every cursor returned here, always in this order. */
    static final String[] COLUMNS = {COLUMN_ID, COLUMN_TITLE, COLUMN_STATUS, COLUMN_REASON,
            COLUMN_LOCAL_URI, COLUMN_TOTAL_SIZE_BYTES, COLUMN_BYTES_DOWNLOADED_SO_FAR,
            COLUMN_LAST_MODIFIED_TIMESTAMP, Constants.COLUMN_TRANSFER_RATE};

    private final ContentResolver mResolver;
    private final Uri mBaseUri;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mBaseUri = contentUri(packageName);
    }

    static Uri contentUri(String packageName) {
        return Uri.parse("content://" + packageName + Constants.AUTHORITY_SUFFIX + "/" + Constants.TABLE);
    }

    /** Every row belongs to this app, so there is nothing to switch. */
    public void setAccessAllDownloads(boolean accessAllDownloads) {
    }

    /** Adds a pending download and returns its id. */
    public long enqueue(Request request) {
        File file = request.destination();
        ContentValues values = new ContentValues();
        values.put(Constants.COLUMN_URI, request.mUri.toString());
        values.put(COLUMN_TITLE, request.mTitle);
        values.put(Constants.COLUMN_MIME_TYPE, request.mMimeType);
        values.put(Constants.COLUMN_VISIBLE, request.mVisible ? 1 : 0);
        values.put(Constants.COLUMN_NOTIFY, request.mNotify ? 1 : 0);
        values.put(Constants.COLUMN_DATA, file.getAbsolutePath());
        values.put(COLUMN_LOCAL_URI, "file://" + file.getAbsolutePath());
        values.put(COLUMN_STATUS, STATUS_PENDING);
        return ContentUris.parseId(mResolver.insert(mBaseUri, values));
    }

    /** Downloads not finished successfully. */
    public Cursor query(Query query) {
        return query.run(mResolver, mBaseUri, COLUMN_STATUS + " != ?");
    }

    /** Downloads finished successfully. */
    public Cursor Downloadquery(Query query) {
        return query.run(mResolver, mBaseUri, COLUMN_STATUS + " = ?");
    }

    /** Downloads with this title, visible or not. */
    public Cursor CheckApkquery(Query query, String title) {
        return mResolver.query(mBaseUri, COLUMNS, COLUMN_TITLE + " = ?", new String[]{title}, query.mOrderBy);
    }

    public void pauseDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_PAUSED);
        values.put(COLUMN_REASON, PAUSED_UNKNOWN);
        mResolver.update(mBaseUri, values, COLUMN_ID + " = ? AND " + COLUMN_STATUS + " IN (?, ?)",
                new String[]{String.valueOf(id), String.valueOf(STATUS_PENDING), String.valueOf(STATUS_RUNNING)});
    }

    /** A paused download goes on from the bytes it has. */
    public void resumeDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_PENDING);
        values.put(COLUMN_REASON, 0);
        setFrom(id, STATUS_PAUSED, values);
    }

    /** A failed download starts again from nothing. */
    public void restartDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_PENDING);
        values.put(COLUMN_REASON, 0);
        values.put(COLUMN_TOTAL_SIZE_BYTES, -1);
        values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, 0);
        values.put(Constants.COLUMN_TRANSFER_RATE, 0);
        setFrom(id, STATUS_FAILED, values);
    }

    /** Removes the row and stops its transfer. The file of a finished download stays. */
    public void remove(long id) {
        delete(id, false);
    }

    /** Removes the row, stops its transfer and deletes its file. */
    public void markRowDeleted(long id) {
        delete(id, true);
    }

    private void setFrom(long id, int status, ContentValues values) {
        mResolver.update(mBaseUri, values, COLUMN_ID + " = ? AND " + COLUMN_STATUS + " = ?",
                new String[]{String.valueOf(id), String.valueOf(status)});
    }

    private void delete(long id, boolean withFinishedFile) {
        String[] args = {String.valueOf(id)};
        Cursor c = mResolver.query(mBaseUri, new String[]{COLUMN_STATUS, COLUMN_BYTES_DOWNLOADED_SO_FAR,
                Constants.COLUMN_DATA}, COLUMN_ID + " = ?", args, null);
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            mResolver.delete(mBaseUri, COLUMN_ID + " = ?", args);
            // A row with no bytes yet does not own its file: it may be an earlier download's
            boolean finished = c.getInt(0) == STATUS_SUCCESSFUL;
            if (finished ? withFinishedFile : c.getLong(1) > 0) {
                new File(c.getString(2)).delete();
            }
        } finally {
            c.close();
        }
    }

    public static class Request {
        private final Uri mUri;
        private String mTitle = "";
        private String mMimeType;
        private boolean mVisible = true;
        private boolean mNotify = true;
        private String mDirType = "";
        private String mSubPath = "";

        public Request(Uri uri) {
            mUri = uri;
        }

        public Request setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            mVisible = visible;
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            mNotify = show;
            return this;
        }

        /** The file goes into dirType under external storage, at subPath. */
        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            mDirType = dirType;
            mSubPath = subPath;
            return this;
        }

        /**
         * When subPath names no file (e.g. "/"), the name is DEFAULT_DL_FILENAME, or the decoded
         * last segment of the URL when that is empty.
         */
        File destination() {
            String path = mSubPath;
            if (path.length() == 0 || path.endsWith("/")) {
                path += Constants.DEFAULT_DL_FILENAME.length() > 0
                        ? Constants.DEFAULT_DL_FILENAME : mUri.getLastPathSegment();
            }
            return new File(new File(Environment.getExternalStorageDirectory(), mDirType), path);
        }
    }

    public static class Query {
        public static final int ORDER_ASCENDING = 1;
        public static final int ORDER_DESCENDING = 2;

        private String mOrderBy = order(COLUMN_LAST_MODIFIED_TIMESTAMP, ORDER_DESCENDING);
        private boolean mOnlyVisible;

        public Query orderBy(String column, int direction) {
            mOrderBy = order(column, direction);
            return this;
        }

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyVisible = value;
            return this;
        }

        // Rows with the same value keep the order they were added in
        private static String order(String column, int direction) {
            String dir = direction == ORDER_ASCENDING ? " ASC" : " DESC";
            return column + dir + ", " + COLUMN_ID + dir;
        }

        /** statusSelection compares the status with STATUS_SUCCESSFUL. */
        Cursor run(ContentResolver resolver, Uri uri, String statusSelection) {
            String successful = String.valueOf(STATUS_SUCCESSFUL);
            if (mOnlyVisible) {
                return resolver.query(uri, COLUMNS, statusSelection + " AND " + Constants.COLUMN_VISIBLE + " = ?",
                        new String[]{successful, "1"}, mOrderBy);
            }
            return resolver.query(uri, COLUMNS, statusSelection, new String[]{successful}, mOrderBy);
        }
    }
}
