/*
 * Sets the server's reported version to 2 and follows the update. The launch queues the APK
 * download MediaFiles_2, which runs to completion with no notification shown and then appears on
 * the Downloads screen. The next launch offers it in a popup whose button starts an install intent
 * for the downloaded file, and Check Update reports a new version. Once the version is back to 1,
 * Check Update reports none. The finally block restores version 1 even when an assertion fails.
 */
package com.seldemex.in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.galrotor.in.R;
import com.seldemex.in.providers.downloads.DownloadManager;

import org.junit.Test;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A new version's APK is fetched out of sight, offered for install on the next start, and checked from the drawer. */
public class UpdateTest extends AppTest {

    private String checkUpdate() {
        clickDrawerItem("Check Update");
        // The title of the popup that Check Update opens holds its answer.
        return ((TextView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void newVersionIsFetchedHiddenThenOfferedAndChecked() {
        server.setVersion(2);
        try {
            DownloadManager dm = new DownloadManager(app().getContentResolver(), app().getPackageName());
            Set<Integer> notifications = ConcurrentHashMap.newKeySet();
            // Records the notification count at every download change, so a set holding only 0
            // means no notification was showing at any of those moments.
            onDownloadChange(() -> notifications.add(shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size()));
            launch();
            // Waits until exactly one MediaFiles_2 row exists, which means the launch has queued
            // the update.
            idleUntil("the update enqueued", () -> dm.CheckApkquery(new DownloadManager.Query(), "MediaFiles_2").getCount() == 1);
            runDownloads();
            Cursor c = dm.CheckApkquery(new DownloadManager.Query(), "MediaFiles_2");
            // Columns 2 and 6 are the status and the bytes so far, as row() in DownloadManagerTest
            // reads them, so the update finished with 24576 bytes.
            assertTrue(c.moveToFirst() && c.getInt(2) == DownloadManager.STATUS_SUCCESSFUL && c.getLong(6) == 24576);
            assertEquals("no running notification", Collections.singleton(0), notifications);
            clickDrawerItem("Downloads");
            idleUntil("the downloads screen", () -> activity.findViewById(R.id.download_list) != null);
            assertEquals("[Downloading, Downloaded]", texts(activity.findViewById(R.id.download_list)).toString());

            launch();
            // The popup is shown only after the launch finds the finished download, hence the
            // wait.
            idleUntil("the install popup", () -> activity.popupWindow != null && activity.popupWindow.isShowing());
            assertTrue(texts(activity.popupWindow.getContentView()).contains("Update downloaded"));
            activity.popupWindow.getContentView().findViewById(R.id.text_exit).performClick();
            // The exit button starts a chooser, and the install intent is the one wrapped inside
            // it.
            Intent install = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().getPath().endsWith("/.MediaFilesUpdate/update-2.apk"));
            assertEquals("New Version Found", checkUpdate());

            server.setVersion(1);
            launch();
            // currentversion reads 1 once the check has been answered, so the next Check Update is
            // compared against the new version.
            idleUntil("the version check", () -> activity.currentversion == 1);
            assertEquals("No new update found", checkUpdate());
        } finally {
            server.setVersion(1);
        }
    }
}
