/*
 * Runs one download of eagle_flight.mp4 from the detail screen to the end, with a pause and resume
 * in between. A listener registered through onDownloadChange reads the first download row on each
 * change and logs its running byte count. Once bytes have arrived, it holds the download thread on
 * a latch. While it is held, the test opens the downloads screen from the notification's intent
 * and presses pause. After resume, the file on disk must match the expected repeating pattern, and
 * the logged byte counts must never go down.
 */
package com.seldemex.in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrotor.in.R;
import com.seldemex.in.datacontainer.SecurePreferences;
import com.seldemex.in.providers.downloads.DownloadManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A download from the detail screen, paused and resumed on the screen its notification opens in its place. */
public class DownloadTest extends AppTest {
    // eagle_flight.mp4: big enough to be paused midway, and one download more changes no list's order

    private List<String> row() {
        // Reads every text under the play/pause button's parent: index 0 is the title, 3 the size
        // and 4 the speed.
        return texts((View) activity.findViewById(R.id.ivPlayPause).getParent());
    }

    @Test
    public void detailDownloadPausesResumesWithRangeAndLandsInChosenFolder() throws Exception {
        SecurePreferences.setPreference("PATH", Environment.getExternalStorageDirectory() + "/deep/Clips", app());
        DownloadManager dm = new DownloadManager(app().getContentResolver(), app().getPackageName());
        CountDownLatch midway = new CountDownLatch(1), release = new CountDownLatch(1);
        List<Long> runningBytes = new CopyOnWriteArrayList<>();
        onDownloadChange(() -> {
            try (Cursor c = dm.query(new DownloadManager.Query())) {
                // The row is read by column position, with column 2 compared against
                // STATUS_RUNNING and column 6 logged as the bytes so far.
                if (c.moveToFirst() && c.getInt(2) == DownloadManager.STATUS_RUNNING) {
                    runningBytes.add(c.getLong(6));
                    // Only the first change with more than 0 bytes blocks, because midway's count
                    // is 0 after it.
                    if (c.getLong(6) > 0 && midway.getCount() > 0) {
                        midway.countDown();
                        release.await(10, TimeUnit.SECONDS); // held there, as on a slow network
                    }
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        launch();
        RecyclerView recent = ((RecentFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecentFragment).findFirst().get()).file_list;
        idleUntil("the recent list", () -> {
            // Scrolling to position 24 brings the row on screen so that it becomes a child, and it
            // is repeated on every poll while the list loads.
            recent.scrollToPosition(24);
            return rowTitles(recent).contains("eagle_flight.mp4");
        });
        recent.getChildAt(rowTitles(recent).indexOf("eagle_flight.mp4")).performClick();
        idleUntil("the detail screen", () -> activity.findViewById(R.id.iv_btn_download) != null);
        activity.findViewById(R.id.iv_btn_download).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_download).performClick();
        // The first started service is kept so the test can later check that it stopped itself.
        Service service = runStartedServices().get(0);
        idleUntil("the transfer midway", () -> midway.getCount() == 0);

        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("eagle_flight.mp4", n.extras.getString(Notification.EXTRA_TITLE));
        // Passing the notification's saved content intent to onNewIntent opens the downloads
        // screen in place of the detail screen.
        activity.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        idleUntil("the downloads screen", () -> activity.findViewById(R.id.ivPlayPause) != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HomeDetailFragment"));
        assertEquals("eagle_flight.mp4 143 kB", row().get(0) + " " + row().get(3));
        assertTrue(row().get(4), row().get(4).contains("KB/s"));
        // Pause is pressed while the thread is still held and only then released, so it lands on a
        // transfer in progress.
        activity.findViewById(R.id.ivPlayPause).performClick();
        release.countDown();
        idleUntil("the pause", () -> shadowOf(service).isStoppedBySelf() && row().contains("Paused"));
        activity.findViewById(R.id.ivPlayPause).performClick();
        // The second press resumes, and runDownloads carries the transfer to the end.
        runDownloads();

        // 143360 bytes is 140 × 1024, shown as 143 kB in the row. The pattern is 21 bytes, so
        // expected byte i is pattern[i % 21].
        byte[] pattern = "eagle_flight.mp4 #21\n".getBytes("UTF-8"), expected = new byte[143360];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = pattern[i % pattern.length];
        }
        assertArrayEquals(expected, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "deep/Clips/eagle_flight.mp4").toPath()));
        Cursor done = dm.Downloadquery(new DownloadManager.Query());
        // Column 5 of the finished row holds the total size, 143360.
        assertTrue(done.moveToFirst() && done.getLong(5) == 143360);
        List<Long> sorted = new ArrayList<>(runningBytes);
        sorted.sort(null);
        // Comparing the log with a sorted copy checks that the counts never decreased. A resume
        // that began again from 0 would put a smaller count after a larger one.
        assertEquals("the resume goes on from the bytes it has, it does not start again", sorted, runningBytes);
    }
}
