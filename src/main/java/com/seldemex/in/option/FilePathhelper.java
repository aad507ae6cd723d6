/*
 * Resolves a picker Uri to a filesystem path. A file Uri gives its path directly, and a content
 * Uri is looked up through the MediaStore DATA column. A media documents Uri is first turned into
 * a row of the external video table.
 */
package com.seldemex.in.option;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri that a picker returns into a file path, or null when it has none.
 */
public class FilePathhelper {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // A document of the media provider, e.g. ".../document/video:12", names a MediaStore row.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Only the part after the first colon is used, and it is parsed as a long row id.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row's value is returned, and it may itself be null when that
                    // row has no path.
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
