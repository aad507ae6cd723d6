/*
 * Tests Upload video from the drawer. pick() opens it and checks that a chooser was started for a
 * result, then the test hands a result back to the activity as the picker would and checks what
 * reaches the server's uploads. A picked file Uri is uploaded with its size and a name of the form
 * test<digits>.mp4. HostMediaStore answers the media store query for video 7 with a real file's
 * path, so a media documents Uri is uploaded, while a content Uri from another authority uploads
 * nothing.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Upload video from the drawer posts the picked video to video_mail_send.php. */
public class UploadVideoTest extends AppTest {
    /**
     * Gives each test fresh files that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadsThePickedVideoFile() throws Exception {
        launch();
        ShadowActivity.IntentForResult pick = pick();
        Intent chooser = pick.intent;
        // The chooser wraps the real request, a GET_CONTENT for any video type.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("video/*", content.getType());

        int before = server.uploads().size();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video(3000))));
        // The upload runs in the background and reports success by toast, so the test waits for
        // both the upload and that toast.
        idleUntil("the upload", () -> server.uploads().size() > before && "Video Upload Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3000, server.uploads().get(before).size);
        // The server receives a generated name rather than the temporary file's name.
        assertTrue(server.uploads().get(before).name.matches("test\\d+\\.mp4"));
    }

    @Test
    public void uploadsAPickedMediaDocumentAndNothingForContentWithoutAPath() throws Exception {
        launch();
        // Static, so the provider instance that Robolectric creates can reach the file.
        HostMediaStore.file = video(2048);
        // Registered under the authority "media", which is the one MediaStore Uris use.
        Robolectric.setupContentProvider(HostMediaStore.class, "media");
        // Makes the package manager list a documents provider with the media documents authority,
        // so that DocumentsContract treats the second Uri as a document.
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.providers.media.documents";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);

        int before = server.uploads().size();
        // This authority leads to no file path, so this pick must upload nothing.
        shadowOf(activity).receiveResult(pick().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.files/video/7")));
        shadowOf(activity).receiveResult(pick().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/video%3A7")));
        idleUntil("the upload", () -> server.uploads().size() > before);
        // Gives any late upload from the first pick time to arrive, so that the count below proves
        // there was only one.
        settle(300);
        assertEquals(before + 1, server.uploads().size());
        assertEquals(2048, server.uploads().get(before).size);
    }

    /** The host's media store, which knows the file of video 7. */
    public static class HostMediaStore extends ContentProvider {
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Built on the caller's projection; the row added below has a single value, the file
            // path, so it fits a one-column projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only video 7 under the external video Uri has a row; any other query returns an
            // empty cursor.
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7").build())) {
                cursor.addRow(new Object[]{file.getPath()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens Upload video from the drawer and returns the picker it starts. */
    private ShadowActivity.IntentForResult pick() {
        clickDrawerItem("Upload video");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        return pick;
    }

    /**
     * Fills a new temporary file with the given count of zero bytes, so upload sizes can be
     * compared with it.
     */
    private File video(int bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }
}
