/*
 * Keeps two SQLite tables of file records with the same nine TEXT columns: one for saved files and
 * one for files received through push notifications. Each table has its own set of methods: an add
 * that removes the row instead when the id is already present, an existence check by id, a full
 * read into FileDataContainer objects, a delete by id, and a wipe that drops and recreates the
 * table. Both tables exist once a handler has been constructed, because the constructor opens the
 * database and runs the table creation itself.
 */
package com.seldemex.in.custom;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldemex.in.datacontainer.FileDataContainer;

import java.util.ArrayList;

public class DataBaseHandler extends SQLiteOpenHelper
{

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "FileDB";

    // Table names
    private static final String TABLE_FILES = "File";
    private static final String TABLE_NOTIFICATION_FILES = "NotificationFile";

    // Table column names
    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";
    private static final String KEY_STATUS = "status";
    private static final String KEY_FILENAME = "file_name";
    private static final String KEY_EXTENSION = "extension";
    private static final String KEY_PREVIEW = "preview";
    private static final String KEY_CATEGORYNAME = "category_name";
    private static final String KEY_DOWNLOAD = "download";
    private static final String KEY_SIZE = "size";

    /**
     * Used as the projection in the existence checks, where only the row count matters. Its order
     * matches the CREATE TABLE order, and the read methods rely on that order through SELECT * and
     * positional indexes 0 to 8.
     */
    String[] columns = new String[]{KEY_ID, KEY_URL, KEY_STATUS, KEY_FILENAME, KEY_EXTENSION, KEY_PREVIEW, KEY_CATEGORYNAME, KEY_DOWNLOAD, KEY_SIZE};

    public DataBaseHandler(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opens the database and runs onCreate again. The IF NOT EXISTS clauses make that repeat a
        // no-op when the tables already exist.
        createdb();

    }

    public void createdb()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // There is no primary key or unique constraint, so the schema itself allows duplicate ids.
        // Keeping one row per id depends on the existence check inside the add methods. Every
        // column is TEXT, which matches the String fields of FileDataContainer.
        String CREATE_File_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FILES + " (" + KEY_ID + " TEXT," + KEY_URL + " TEXT," + KEY_STATUS + " TEXT," + KEY_FILENAME + " TEXT," + KEY_EXTENSION + " TEXT," + KEY_PREVIEW + " TEXT," + KEY_CATEGORYNAME + " TEXT," + KEY_DOWNLOAD + " TEXT," + KEY_SIZE + " TEXT" + ");";
        db.execSQL(CREATE_File_TABLE);

        String CREATE_Notification_File_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION_FILES + " (" + KEY_ID + " TEXT," + KEY_URL + " TEXT," + KEY_STATUS + " TEXT," + KEY_FILENAME + " TEXT," + KEY_EXTENSION + " TEXT," + KEY_PREVIEW + " TEXT," + KEY_CATEGORYNAME + " TEXT," + KEY_DOWNLOAD + " TEXT," + KEY_SIZE + " TEXT" + ");";
        db.execSQL(CREATE_Notification_File_TABLE);
    }

    /**
     * Any version change throws away all rows in both tables rather than migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION_FILES);

        // Create tables again
        onCreate(db);
    }

    /**
     * Adds the file, or removes it if it is already stored.
     */
    public void addFile(FileDataContainer file)
    {
        // Calling addFile twice with the same id leaves the file unstored: the first call inserts
        // and the second deletes. Code that must only insert has to check isFile first, as
        // storeFileToNotificationList does for the notification table.
        if (isFile(file.id))
        {
            deleteFile(file);

        } else
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ID, file.id);
            values.put(KEY_URL, file.url);
            values.put(KEY_STATUS, file.status);
            values.put(KEY_FILENAME, file.file_name);
            values.put(KEY_EXTENSION, file.extension);
            values.put(KEY_PREVIEW, file.preview);
            values.put(KEY_CATEGORYNAME, file.category_name);
            values.put(KEY_DOWNLOAD, file.download);
            values.put(KEY_SIZE, file.size);

            // Inserting Row
            db.insert(TABLE_FILES, null, values);
            db.close(); // Closing database connection
        }
    }

    /**
     * Adds the file to the notification list, or removes it if it is already stored.
     */
    public void addNotificationFile(FileDataContainer file)
    {
        // Same toggle as addFile, applied to the notification table.
        if (isNotificationFile(file.id))
        {
            deleteNotificationFile(file);

        } else
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_ID, file.id);
            values.put(KEY_URL, file.url);
            values.put(KEY_STATUS, file.status);
            values.put(KEY_FILENAME, file.file_name);
            values.put(KEY_EXTENSION, file.extension);
            values.put(KEY_PREVIEW, file.preview);
            values.put(KEY_CATEGORYNAME, file.category_name);
            values.put(KEY_DOWNLOAD, file.download);
            values.put(KEY_SIZE, file.size);

            // Inserting Row
            db.insert(TABLE_NOTIFICATION_FILES, null, values);
            db.close(); // Closing database connection
        }
    }


    /**
     * Returns true when at least one row has this id, so duplicate rows still count as present.
     */
    public boolean isFile(String fileid)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_FILES, columns, KEY_ID + "=?",
                new String[]{fileid}, null, null, null, null);

        // The null branch returns without closing anything. A non-null cursor is closed on both
        // remaining paths. The database is left open here, unlike in the add, read and delete
        // methods.
        if (cursor == null)
        {
            return false;
        } else if (cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        } else
        {
            cursor.close();
            return false;
        }

    }

    /**
     * Same check as isFile, run against the notification table.
     */
    public boolean isNotificationFile(String fileid)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NOTIFICATION_FILES, columns, KEY_ID + "=?",
                new String[]{fileid}, null, null, null, null);

        if (cursor == null)
        {
            return false;
        } else if (cursor.getCount() > 0)
        {
            cursor.close();
            return true;
        } else
        {
            cursor.close();
            return false;
        }

    }

    public ArrayList<FileDataContainer> getAllFiles()
    {
        ArrayList<FileDataContainer> FileList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FILES;

        // An empty table makes moveToFirst return false, so the loop is skipped and an empty list
        // is returned rather than null.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                FileDataContainer Files = new FileDataContainer();
                // Indexes 0 to 8 follow the column order from CREATE TABLE, which SELECT *
                // returns. A NULL column comes back as a null String.
                Files.id = (cursor.getString(0));
                Files.url = (cursor.getString(1));
                Files.status = (cursor.getString(2));
                Files.file_name = (cursor.getString(3));
                Files.extension = (cursor.getString(4));
                Files.preview = (cursor.getString(5));
                Files.category_name = (cursor.getString(6));
                Files.download = (cursor.getString(7));
                Files.size = (cursor.getString(8));

                // Adding file to list
                FileList.add(Files);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close(); // Closing database connection

        // return file list
        return FileList;
    }

    /**
     * Gets all Notification Files.
     */
    public ArrayList<FileDataContainer> getAllNotificationFiles()
    {
        // Same positional read as getAllFiles, applied to the notification table.
        ArrayList<FileDataContainer> FileList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATION_FILES;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                FileDataContainer Files = new FileDataContainer();
                Files.id = (cursor.getString(0));
                Files.url = (cursor.getString(1));
                Files.status = (cursor.getString(2));
                Files.file_name = (cursor.getString(3));
                Files.extension = (cursor.getString(4));
                Files.preview = (cursor.getString(5));
                Files.category_name = (cursor.getString(6));
                Files.download = (cursor.getString(7));
                Files.size = (cursor.getString(8));

                // Adding file to list
                FileList.add(Files);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close(); // Closing database connection

        // return file list
        return FileList;
    }

    /**
     * Deleting single File
     */
    public void deleteFile(FileDataContainer file)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this id, duplicates included. Only file.id is read, so the other
        // fields of the argument can hold anything.
        db.delete(TABLE_FILES, KEY_ID + " = ?",
                new String[]{file.id});
        db.close();
    }

    /**
     * Deleting single notification File
     */
    public void deleteNotificationFile(FileDataContainer file)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIFICATION_FILES, KEY_ID + " = ?",
                new String[]{file.id});
        db.close();
    }

    public void deleteAllFile()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Dropping and recreating empties the table in one step. onCreate also issues the
        // notification table's CREATE again, which IF NOT EXISTS turns into a no-op, so
        // notification rows survive.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILES);
        onCreate(db);
    }

    public void deleteNotificationAllFile()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Mirror of deleteAllFile: the notification table is emptied and the file table is left as
        // it is.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION_FILES);
        onCreate(db);
    }
}
