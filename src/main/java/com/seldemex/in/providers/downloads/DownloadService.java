/*
 * The rows kept by DownloadProvider are the only state the threads share. A download is claimed by
 * an update from pending to running that matches only a row still pending, and its progress and
 * failure writes apply only while the row is still running. A pause or removal made elsewhere is
 * thus noticed when the next progress write matches no row, and the thread stops reading. Each
 * transfer thread, however it ends, removes its notification and calls startPending again, which
 * refills the freed slot and lets the last thread stop the service.
 */
package com.seldemex.in.providers.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.galrotor.in.R;
import com.seldemex.in.MyTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the pending downloads over HTTP, each on its own thread and at most
 * Constants.MAX_COUNT at once. When a transfer ends the next pending one starts, and the service
 * stops itself when nothing runs or waits.
 */
public class DownloadService extends Service {

    // Reason of a failure that has no HTTP status
    private static final int ERROR_HTTP_DATA_ERROR = 1004;

    // The progress is stored after this many bytes or milliseconds, whichever comes first
    private static final long UPDATE_BYTES = 64 * 1024;
    private static final long UPDATE_MILLIS = 500;

    /**
     * Used for connecting and for each read, so a server stalling 30 s mid-file ends the transfer
     * through the catch with reason 1004.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Notifications are keyed by this tag and the row id cast to int, so each download has its
     * own.
     */
    private static final String NOTIFICATION_TAG = "download";

    // Every instance and transfer chooses the downloads to start under this lock
    private static final Object LOCK = new Object();

    /**
     * Written on the main thread and read by transfer threads, hence volatile. stopSelf with it
     * stops nothing once a later start has arrived.
     */
    private volatile int mLastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        startPending();
        // A killed service is not restarted; the provider resets the rows it left running when it
        // next opens the database.
        return START_NOT_STICKY;
    }

    /** Starts the oldest pending downloads while fewer than MAX_COUNT run. */
    private void startPending() {
        ContentResolver resolver = getContentResolver();
        Uri uri = DownloadManager.contentUri(getPackageName());
        // Counting and claiming form one step for the main thread and every transfer thread, so
        // two callers cannot both see a free slot and pass MAX_COUNT; being static, the lock spans
        // service instances too.
        synchronized (LOCK) {
            Cursor c = resolver.query(uri, new String[]{DownloadManager.COLUMN_ID},
                    DownloadManager.COLUMN_STATUS + " = ?",
                    new String[]{String.valueOf(DownloadManager.STATUS_RUNNING)}, null);
            int running = c.getCount();
            c.close();
            // Lowest id first, which with AUTOINCREMENT is the oldest enqueued.
            c = resolver.query(uri, new String[]{DownloadManager.COLUMN_ID},
                    DownloadManager.COLUMN_STATUS + " = ?",
                    new String[]{String.valueOf(DownloadManager.STATUS_PENDING)},
                    DownloadManager.COLUMN_ID + " ASC");
            boolean waiting = false;
            try {
                while (c.moveToNext()) {
                    // With MAX_COUNT 6, 4 running and 3 pending: two rows are claimed, running
                    // reaches 6, and the third sets waiting and ends the loop.
                    if (running >= Constants.MAX_COUNT) {
                        waiting = true;
                        break;
                    }
                    final long id = c.getLong(0);
                    ContentValues values = new ContentValues();
                    values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_RUNNING);
                    // A row paused or removed since the query matches nothing here, is skipped and
                    // takes no slot.
                    if (setIfStatus(resolver, uri, id, DownloadManager.STATUS_PENDING, values)) {
                        running++;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    transfer(id);
                                } finally {
                                    // Runs however transfer ends, exceptions included, so the
                                    // notification never outlives the thread and the slot is
                                    // refilled; startPending then waits for LOCK on this worker
                                    // thread.
                                    notificationManager().cancel(NOTIFICATION_TAG, (int) id);
                                    startPending();
                                }
                            }
                        }).start();
                    }
                }
            } finally {
                c.close();
            }
            // The count includes rows other threads still transfer, so the service stops only when
            // none runs and none waits; if no claim succeeded, running stays 0 and it stops.
            if (running == 0 && !waiting) {
                stopSelf(mLastStartId);
            }
        }
    }

    /**
     * Fetches a running download into its file. It goes on from the bytes the file has when the
     * row has some and the server answers 206; a 200 answer starts the file again.
     */
    private void transfer(long id) {
        ContentResolver resolver = getContentResolver();
        Uri uri = DownloadManager.contentUri(getPackageName());
        String[] args = {String.valueOf(id)};
        String url;
        File file;
        long start;
        long time;
        Cursor c = resolver.query(uri, new String[]{Constants.COLUMN_URI, Constants.COLUMN_DATA,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, Constants.COLUMN_TRANSFER_RATE,
                DownloadManager.COLUMN_TITLE, Constants.COLUMN_NOTIFY}, DownloadManager.COLUMN_ID + " = ?", args, null);
        try {
            // A row removed since its claim ends the transfer quietly.
            if (!c.moveToFirst()) {
                return;
            }
            url = c.getString(0);
            file = new File(c.getString(1));
            start = c.getLong(2);
            time = c.getLong(3);
            if (c.getInt(5) != 0) {
                showNotification(id, c.getString(4));
            }
        } finally {
            c.close();
        }
        // The stored count only decides whether to resume; the offset is the file's real length,
        // since bytes written after the last progress store are in the file but not the row. Row
        // 65536 and file 73728 send Range bytes=73728-. Otherwise offset and elapsed time restart
        // at 0.
        if (start > 0 && file.exists()) {
            start = file.length();
        } else {
            start = 0;
            time = 0;
        }

        // Starts at the offset, so a failure before any read keeps the resume point.
        long bytes = start;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            // Any other status, such as 404, fails the row with that HTTP code as its reason.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                fail(resolver, uri, id, code, bytes);
                return;
            }
            // A 200 carries the whole file even after a Range request, so the file is rewritten:
            // with start 0 the stream below opens without append.
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
                time = 0;
                bytes = 0;
            }
            int length = conn.getContentLength();
            // The total includes the bytes already held: offset 73728 plus a 200000-byte body
            // gives 273728; an unknown length stays -1.
            long total = length < 0 ? -1 : start + length;
            // Paused or removed while connecting
            if (!progress(resolver, uri, id, bytes, total, time)) {
                return;
            }

            file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, start > 0);
            // This attempt's time is measured from here and added to the time earlier attempts
            // stored.
            long began = millis();
            boolean running = true;
            try {
                byte[] buffer = new byte[8192];
                long lastBytes = bytes;
                long lastTime = began;
                int n;
                // After a failed progress store the loop ends; the chunk just read is already in
                // the file.
                while (running && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = millis();
                    // With the 8192-byte buffer, 8 reads reach 64 KiB; on a slow link the first
                    // read after 500 ms stores instead.
                    if (bytes - lastBytes >= UPDATE_BYTES || now - lastTime >= UPDATE_MILLIS) {
                        running = progress(resolver, uri, id, bytes, total, time + now - began);
                        lastBytes = bytes;
                        lastTime = now;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            time += millis() - began;

            ContentValues values = new ContentValues();
            values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
            values.put(Constants.COLUMN_TRANSFER_RATE, time);
            if (!running) {
                // Paused: the bytes are kept for a resume. Removed: the partial file goes.
                if (resolver.update(uri, values, DownloadManager.COLUMN_ID + " = ?", args) == 0) {
                    file.delete();
                }
                return;
            }
            // A known total the stream fell short of, such as 273000 of 273728, fails with reason
            // 1004 and keeps the bytes for a later try.
            if (total != -1 && bytes != total) {
                fail(resolver, uri, id, ERROR_HTTP_DATA_ERROR, bytes);
                return;
            }
            // The bytes actually read become the total, filling it in when the server gave no
            // length.
            values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, bytes);
            values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL);
            resolver.update(uri, values, DownloadManager.COLUMN_ID + " = ?", args);
        } catch (Exception e) {
            // Any exception, from a bad URL to a timeout or disk error, fails with 1004 and the
            // bytes counted so far; fail leaves a paused or removed row alone.
            fail(resolver, uri, id, ERROR_HTTP_DATA_ERROR, bytes);
        } finally {
            if (conn != null) {
                // Runs on every path, the early returns after a bad status or a pause included.
                conn.disconnect();
            }
        }
    }

    /** Stores the progress of a running row; false when the row was paused or removed. */
    private boolean progress(ContentResolver resolver, Uri uri, long id, long bytes, long total, long time) {
        ContentValues values = new ContentValues();
        values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
        values.put(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, total);
        values.put(Constants.COLUMN_TRANSFER_RATE, time);
        // Matches only a row still RUNNING, so each store also answers whether to go on.
        return setIfStatus(resolver, uri, id, DownloadManager.STATUS_RUNNING, values);
    }

    /** Fails a running row; a row paused meanwhile stays paused. */
    private void fail(ContentResolver resolver, Uri uri, long id, int reason, long bytes) {
        ContentValues values = new ContentValues();
        values.put(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED);
        values.put(DownloadManager.COLUMN_REASON, reason);
        values.put(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, bytes);
        setIfStatus(resolver, uri, id, DownloadManager.STATUS_RUNNING, values);
    }

    private static boolean setIfStatus(ContentResolver resolver, Uri uri, long id, int status, ContentValues values) {
        // A compare-and-set on status done by one SQL UPDATE; true when at least one row matched.
        return resolver.update(uri, values,
                DownloadManager.COLUMN_ID + " = ? AND " + DownloadManager.COLUMN_STATUS + " = ?",
                new String[]{String.valueOf(id), String.valueOf(status)}) > 0;
    }

    private static long millis() {
        // Taken from nanoTime, so wall-clock changes during a transfer do not distort elapsed
        // time.
        return System.nanoTime() / 1000000;
    }

    private void showNotification(long id, String title) {
        Intent intent = new Intent(this, MyTabActivity.class);
        intent.putExtra("downloadnotification", "click");
        // The row id as request code gives each download its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extra of one already made.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing, so the user cannot swipe it away; only the cancel in the transfer thread's
        // finally removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setOngoing(true)
                .setContentIntent(contentIntent);
        notificationManager().notify(NOTIFICATION_TAG, (int) id, builder.build());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
