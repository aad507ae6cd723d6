/*
 * Exercises the download manager through DownloadManager and the content provider it reads. row()
 * reads one row's status, reason, total, bytes so far and running time, and pauseMidway() hooks
 * download changes to pause a download once it has bytes. The tests cover the status and reason of
 * a finished file and a missing one, the split between unfinished and finished queries, pause
 * keeping partial bytes and time, resume finishing the file, and remove deleting a partial file.
 * They also cover starting over when the server ignores Range, and MAX_COUNT limiting how many
 * downloads run at once.
 */
package com.seldemex.in.providers.downloads;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;

import com.seldemex.in.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The download manager's rules, driven through DownloadManager and DownloadService as the app drives them. */
public class DownloadManagerTest extends AppTest {

    private DownloadManager dm() {
        return new DownloadManager(app().getContentResolver(), app().getPackageName());
    }

    /** Status, reason, total, bytes so far and transfer_rate of a row, or null once it is gone. */
    private long[] row(long id) {
        try (Cursor c = app().getContentResolver().query(DownloadManager.contentUri(app().getPackageName()),
                DownloadManager.COLUMNS, "_id = ?", new String[]{"" + id}, null)) {
            // Reads COLUMNS indexes 2, 3, 5, 6 and 8 in that order; a missing row gives null, so a
            // removed download can be told apart from one that is present.
            return c.moveToFirst() ? new long[]{c.getLong(2), c.getLong(3), c.getLong(5), c.getLong(6), c.getLong(8)} : null;
        }
    }

    /** Once the download has bytes, holds it 100 ms on its thread, then pauses it. */
    private void pauseMidway(long id) {
        AtomicBoolean once = new AtomicBoolean();
        // The listener runs on the download's own thread, so the sleep holds that download and
        // adds at least 100 ms to its running time before the pause.
        onDownloadChange(() -> {
            long[] r = row(id);
            // compareAndSet lets only the first change that shows a running download with bytes
            // trigger the pause.
            if (r != null && r[0] == DownloadManager.STATUS_RUNNING && r[3] > 0 && once.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                dm().pauseDownload(id);
            }
        });
    }

    @Test
    public void statusReasonUnknownTotalQueriesAndARowWithoutBytesLeavesTheFile() throws Exception {
        long done = enqueue("45/readme_first.txt"), missing = enqueue("38/none.txt");
        // A new row is pending with reason 0, a total of -1 while unknown, no bytes and no running
        // time.
        assertArrayEquals(new long[]{DownloadManager.STATUS_PENDING, 0, -1, 0, 0}, row(done));
        runDownloads();
        // Compares only the first four values, since the running time varies: the file finished
        // with a total of 2048 and 2048 bytes.
        assertArrayEquals(new long[]{DownloadManager.STATUS_SUCCESSFUL, 0, 2048, 2048}, Arrays.copyOf(row(done), 4));
        // The missing file fails with reason 404 and its total stays -1.
        assertArrayEquals(new long[]{DownloadManager.STATUS_FAILED, 404, -1}, Arrays.copyOf(row(missing), 3));
        // query lists rows not yet finished, the failed one among them, while Downloadquery lists
        // finished rows; both have the same columns.
        try (Cursor notDone = dm().query(new DownloadManager.Query()); Cursor finished = dm().Downloadquery(new DownloadManager.Query())) {
            assertArrayEquals(notDone.getColumnNames(), finished.getColumnNames());
            assertTrue(notDone.getCount() == 1 && notDone.moveToFirst() && notDone.getLong(0) == missing);
            assertTrue(finished.getCount() == 1 && finished.moveToFirst() && finished.getLong(0) == done);
        }
        // A second row for the same file, removed before it gets any bytes, must not delete the
        // file the first download wrote.
        dm().remove(enqueue("45/readme_first.txt"));
        assertTrue("a row with no bytes leaves an earlier download's file", downloaded("readme_first.txt").exists());
    }

    @Test
    public void pauseKeepsBytesAndRunningTimeResumeEndsTheFileRemoveDropsAPart() throws Exception {
        Constants.MAX_COUNT = 1; // each held on its own thread
        // The two downloads run one after the other, each pausing once through its own hook.
        long id = enqueue("32/beach_photos.zip"), part = enqueue("9/dolphin_jumps.mp4");
        pauseMidway(id);
        pauseMidway(part);
        long began = System.nanoTime();
        runDownloads();
        long[] paused = row(id);
        // The download is paused with reason 4, and only the first two values are compared.
        assertArrayEquals(new long[]{DownloadManager.STATUS_PAUSED, 4}, Arrays.copyOf(paused, 2));
        // The bytes count must fall between zero and the full 262144 bytes and match the file on
        // disk.
        assertTrue(paused[3] > 0 && paused[3] < 262144 && paused[3] == downloaded("beach_photos.zip").length());
        // The running time includes the 100 ms hold and cannot exceed the wall time elapsed since
        // the downloads began.
        assertTrue(paused[4] >= 100 && paused[4] <= (System.nanoTime() - began) / 1000000);
        dm().resumeDownload(id);
        // Removing the paused part must delete its partial file.
        dm().remove(part);
        assertFalse(downloaded("dolphin_jumps.mp4").exists());
        runDownloads();
        long[] done = row(id);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, done[0]);
        assertEquals(262144, downloaded("beach_photos.zip").length());
        // Resuming adds to the running time instead of resetting it.
        assertTrue("running times add up", done[4] >= paused[4]);
    }

    @Test
    public void aServerThatIgnoresRangeStartsTheFileAgain() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with status 200 and the whole 200000 bytes, ignoring any Range
        // header.
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 200000);
            ex.getResponseBody().write(new byte[200000]);
            ex.close();
        });
        http.start();
        try {
            long id = dm().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:" + http.getAddress().getPort() + "/whole.bin"))
                    .setDestinationInExternalPublicDir("/whatsappvideos", "/"));
            pauseMidway(id);
            runDownloads();
            assertEquals(DownloadManager.STATUS_PAUSED, row(id)[0]);
            dm().resumeDownload(id);
            runDownloads();
            // The bytes and the file length are 200000, not the partial count plus 200000, so the
            // file was written again from the start.
            assertEquals(200000, row(id)[3]);
            assertEquals(200000, downloaded("whole.bin").length());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void atMostMaxCountRunAtOnce() throws Exception {
        Constants.MAX_COUNT = 2;
        AtomicInteger most = new AtomicInteger();
        onDownloadChange(() -> {
            // Counts the rows with status 2 at each change, and keeps the highest count seen in
            // most.
            try (Cursor c = app().getContentResolver().query(DownloadManager.contentUri(app().getPackageName()), null, "status = 2", null, null)) {
                most.accumulateAndGet(c.getCount(), Math::max);
            }
        });
        enqueue("16/song_lyrics.txt");
        enqueue("4/party_guest_list.txt");
        enqueue("28/beach_checklist.txt");
        runDownloads();
        // The peak is exactly two: the limit is reached and never exceeded.
        assertEquals(2, most.get());
        // All three downloads still finish.
        assertEquals(3, dm().Downloadquery(new DownloadManager.Query()).getCount());
    }
}
