package com.seldemex.in.providers.downloads;

/**
 * Values shared by the download manager, its provider and its service.
 */
public class Constants {

    /** Most downloads that run at once. The download settings change it. */
    public static int MAX_COUNT = 6;

    /** File name of the next enqueued download when its destination names no file. */
    public static String DEFAULT_DL_FILENAME = "";

    static final String AUTHORITY_SUFFIX = ".downloads";
    static final String DATABASE_NAME = "downloads.db";
    static final String TABLE = "downloads";

    // Columns read only inside this package
    static final String COLUMN_URI = "uri";
    static final String COLUMN_MIME_TYPE = "mimetype";
    static final String COLUMN_VISIBLE = "visible";
    static final String COLUMN_NOTIFY = "notify";
    static final String COLUMN_DATA = "_data";
    // Running time of the transfer in milliseconds, added up across resumes
    static final String COLUMN_TRANSFER_RATE = "transfer_rate";
}
