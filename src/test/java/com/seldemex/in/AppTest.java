package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.providers.downloads.Constants;
import com.seldemex.in.providers.downloads.DownloadManager;
import com.seldemex.in.webapihelper.Constant;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import standin.WebApiServer;

/**
 * Plays the app's host: the web API stand-in on this machine with BasicUrl pointed at it, the
 * activity started as the launcher would, the main looper run while replies arrive, and started
 * services run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final WebApiServer server;

    static {
        try {
            server = WebApiServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("BasicUrl", server.baseUrl());
    }

    protected MyTabActivity activity;
    protected ActivityController<MyTabActivity> controller;

    /** The app keeps some state in static fields, which outlive one test's application. */
    @Before
    public void resetStatics() {
        MyTabActivity.is_popup = true;
        Constant.popupWindow_retry = null;
        Constants.MAX_COUNT = 6;
        Constant.device_id = "";
    }

    protected MyTabActivity launch() {
        controller = Robolectric.buildActivity(MyTabActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, its clock moving on as it goes, until the condition holds; fails after
     * ten seconds.
     */
    protected void idleUntil(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                frame();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Runs the main looper for a while, so that late replies land. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            frame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One frame: the main looper's clock moves on 20 ms and the activity's window is drawn, which
     * is what moves drawer and scroller animations on.
     */
    protected void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (activity != null && !activity.isFinishing()) {
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Services created and not yet stopped, by class: Android hands a running service the later starts. */
    private final Map<Class<?>, Service> liveServices = new HashMap<>();
    private int startId;

    /** Starts every service the app has asked for, as Android would. */
    protected List<Service> runStartedServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Libraries also start services of other apps, which this host does not run
            if (intent.getComponent() == null) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = liveServices.get(type);
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    service = Robolectric.buildService(type, intent).create().get();
                    liveServices.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
                if (!started.contains(service)) {
                    started.add(service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return started;
    }

    /** The texts of the TextViews under a view, depth first. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The titles of the file rows a list shows. */
    protected static List<String> rowTitles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(com.galrotor.in.R.id.file_title);
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    /** Clicks the left drawer's item with this title. */
    protected void clickDrawerItem(String title) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(com.galrotor.in.R.id.left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (texts(drawer.getChildAt(i)).contains(title)) {
                drawer.getChildAt(i).performClick();
            }
        }
    }

    /** The first TextView under root that shows the text, or null. */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the view under root that shows the text, or its nearest parent that takes clicks. */
    protected static void click(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            fail("nothing shows " + text);
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Runs the looper until a fragment with the tag is added, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(String tag) {
        idleUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the detail screen and returns the file name its title shows. */
    protected String detailTitle() {
        idleUntil("the detail screen", () -> {
            Fragment d = activity.getSupportFragmentManager().findFragmentByTag("HomeDetailFragment");
            return d != null && d.getView() != null && ((TextView) d.getView().findViewById(com.galrotor.in.R.id.text_title)).length() > 0;
        });
        return ((TextView) activity.getSupportFragmentManager().findFragmentByTag("HomeDetailFragment").getView()
                .findViewById(com.galrotor.in.R.id.text_title)).getText().toString();
    }

    /** How many of the requests from index "from" on asked for the given path and query. */
    protected static long sent(int from, String request) {
        return server.requests().subList(from, server.requests().size()).stream().filter(r -> r.endsWith("/" + request)).count();
    }

    /**
     * Calls back at once on the thread that changed a download row (for a transfer, its own
     * thread), so a test can look at a transfer midway, or hold it there as a slow network would.
     */
    protected void onDownloadChange(Runnable callback) {
        app().getContentResolver().registerContentObserver(Uri.parse("content://" + app().getPackageName() + ".downloads/downloads"),
                true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        callback.run();
                    }
                });
    }

    /** A second stand-in serving the files tests enqueue, so that they leave the download counts of server alone. */
    private static WebApiServer files;

    /** Enqueues a stand-in file, "id/name", into whatsappvideos as the detail screen does. */
    protected long enqueue(String file) throws IOException {
        files = files != null ? files : WebApiServer.start();
        int slash = file.indexOf('/') + 1;
        return new DownloadManager(app().getContentResolver(), app().getPackageName()).enqueue(new DownloadManager.Request(
                Uri.parse(files.baseUrl() + "files/" + file.substring(0, slash) + Uri.encode(file.substring(slash))))
                .setTitle(file.substring(slash)).setDestinationInExternalPublicDir("/whatsappvideos", "/"));
    }

    /** Runs the started download service until it has stopped itself: nothing runs or waits. */
    protected void runDownloads() {
        Service service = runStartedServices().get(0);
        idleUntil("the downloads", () -> shadowOf(service).isStoppedBySelf());
    }

    /** The first child of a list whose texts include this one, or null. */
    protected static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Where enqueue puts a file. */
    protected static File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), "whatsappvideos/" + name);
    }

    /**
     * Binds the row 20 from the end, scrolls back up and binds it again while the stand-in holds
     * its replies, as a user does before the next page has come; returns how many requests were
     * then made for that page.
     */
    protected long bindTriggerRowTwice(RecyclerView list, String next) {
        int from = server.requests().size();
        int row = list.getAdapter().getItemCount() - 20;
        synchronized (server) {
            for (int pass = 0; pass < 2; pass++) {
                while (list.findViewHolderForAdapterPosition(row) == null) {
                    list.scrollBy(0, 200);
                }
                list.scrollBy(0, -100000);
            }
        }
        settle(500);
        return sent(from, next);
    }

    /** How many rows of the list show a loaded preview rather than the placeholder. */
    protected static long loadedPreviews(RecyclerView list) {
        long n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = (ImageView) list.getChildAt(i).findViewById(com.galrotor.in.R.id.iv_file);
            n += shadowOf(image.getDrawable()).getCreatedFromResId() == com.galrotor.in.R.drawable.ic_launcher ? 0 : 1;
        }
        return n;
    }

    /**
     * Once every row shows its preview, takes the files' previews away and has the rows bound
     * again in their recycled holders: each must then show the placeholder.
     */
    protected void rowsWithoutPreviewShowThePlaceholder(RecyclerView list, Supplier<List<FileDataContainer>> files) {
        idleUntil("the previews", () -> list.getChildCount() > 0 && loadedPreviews(list) == list.getChildCount());
        for (FileDataContainer f : files.get()) {
            f.preview = "";
        }
        list.getAdapter().notifyDataSetChanged();
        frame();
        assertEquals(0, loadedPreviews(list));
    }
}
