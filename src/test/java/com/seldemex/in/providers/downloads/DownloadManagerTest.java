package com.seldemex.in.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.seldemex.in.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The download manager's rules, driven through DownloadManager and DownloadService as the app drives them. */
public class DownloadManagerTest extends AppTest {

    private DownloadManager dm() {
        return new DownloadManager(app().getContentResolver(), app().getPackageName());
    }

    /** status, reason, total, bytes so far and transfer_rate of a row, or null when it is gone. */
    private long[] row(long id) {
        try (Cursor c = app().getContentResolver().query(DownloadManager.contentUri(app().getPackageName()),
                DownloadManager.COLUMNS, "_id = ?", new String[]{"" + id}, null)) {
            return c.moveToFirst() ? new long[]{c.getLong(2), c.getLong(3), c.getLong(5), c.getLong(6), c.getLong(8)} : null;
        }
    }

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "whatsappvideos/" + name);
    }

    /** Pauses the download once it has bytes, from its own thread, after holding it there 100 ms. */
    private void pauseMidway(long id) {
        AtomicBoolean once = new AtomicBoolean();
        onDownloadChange(() -> {
            long[] r = row(id);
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
    public void statusReasonAndUnknownTotalAndBothQueriesShareColumns() {
        long ok = enqueue("28/beach_checklist.txt"), missing = enqueue("28/nothing.txt");
        assertArrayEquals(new long[]{DownloadManager.STATUS_PENDING, 0, -1, 0, 0}, row(ok));
        runDownloads();
        assertArrayEquals(new long[]{DownloadManager.STATUS_SUCCESSFUL, 0, 3072, 3072}, java.util.Arrays.copyOf(row(ok), 4));
        assertArrayEquals(new long[]{DownloadManager.STATUS_FAILED, 404}, java.util.Arrays.copyOf(row(missing), 2));
        DownloadManager.Query q = new DownloadManager.Query();
        try (Cursor running = dm().query(q); Cursor done = dm().Downloadquery(q)) {
            assertArrayEquals(running.getColumnNames(), done.getColumnNames());
            assertTrue(running.moveToFirst() && running.getLong(0) == missing && running.getCount() == 1);
            assertTrue(done.moveToFirst() && done.getLong(0) == ok && done.getCount() == 1);
        }
    }

    @Test
    public void pauseKeepsBytesAndRunningTimeAndResumeGoesOnToTheWholeFile() throws Exception {
        long id = enqueue("32/beach_photos.zip");
        pauseMidway(id);
        long began = System.nanoTime();
        runDownloads();
        long[] paused = row(id);
        assertEquals(DownloadManager.STATUS_PAUSED, paused[0]);
        assertEquals(4, paused[1]);
        assertTrue(paused[3] > 0 && paused[3] < 262144 && paused[3] == file("beach_photos.zip").length());
        assertTrue(paused[4] >= 100 && paused[4] <= (System.nanoTime() - began) / 1000000);
        dm().resumeDownload(id);
        runDownloads();
        long[] done = row(id);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, done[0]);
        assertEquals(262144, file("beach_photos.zip").length());
        assertTrue(done[4] >= paused[4] && done[4] <= (System.nanoTime() - began) / 1000000);
    }

    @Test
    public void aServerThatIgnoresRangeStartsTheFileAgain() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
            assertEquals(200000, row(id)[3]);
            assertEquals(200000, file("whole.bin").length());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void removeKeepsAFinishedFileMarkRowDeletedDeletesItAndAPartialGoesEither() {
        long kept = enqueue("45/readme_first.txt"), deleted = enqueue("38/recipe_notes.txt");
        runDownloads();
        dm().remove(kept);
        dm().markRowDeleted(deleted);
        assertNull(row(kept));
        assertNull(row(deleted));
        assertTrue(file("readme_first.txt").exists());
        assertFalse(file("recipe_notes.txt").exists());

        long again = enqueue("45/readme_first.txt");
        dm().remove(again);
        assertTrue("a row with no bytes leaves an earlier download's file", file("readme_first.txt").exists());
        long partial = enqueue("9/dolphin_jumps.mp4");
        pauseMidway(partial);
        runDownloads();
        assertTrue(file("dolphin_jumps.mp4").exists());
        dm().remove(partial);
        assertFalse(file("dolphin_jumps.mp4").exists());
    }

    @Test
    public void atMostMaxCountRunAtOnce() {
        Constants.MAX_COUNT = 2;
        AtomicInteger most = new AtomicInteger();
        onDownloadChange(() -> {
            try (Cursor c = dm().query(new DownloadManager.Query())) {
                int running = 0;
                while (c.moveToNext()) {
                    running += c.getInt(2) == DownloadManager.STATUS_RUNNING ? 1 : 0;
                }
                most.accumulateAndGet(running, Math::max);
            }
        });
        long[] ids = {enqueue("16/song_lyrics.txt"), enqueue("4/party_guest_list.txt"), enqueue("28/beach_checklist.txt"), enqueue("38/recipe_notes.txt")};
        runDownloads();
        assertEquals(2, most.get());
        for (long id : ids) {
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, row(id)[0]);
        }
    }
}
