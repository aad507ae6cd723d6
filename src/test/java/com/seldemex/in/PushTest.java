/*
 * Drives the push path from end to end. push() grants the C2DM send permission and broadcasts a
 * RECEIVE intent carrying a message, a message_count and one file's JSON under the extra "0". It
 * then runs the service that the receiver starts until that service stops itself, and returns the
 * notifications posted by then. count() reads the last broadcast, which must be NOT_TEXT_UPDATED.
 * The tests cover the notification and where its tap leads, the Notifications screen listing,
 * opening and clearing files, the registration id sent as a token, and muting, which still sends
 * the count.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.galrotor.in.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.seldemex.in.custom.DataBaseHandler;
import com.seldemex.in.webapihelper.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pushes, their notification and the Notifications screen. */
public class PushTest extends AppTest {

    /**
     * Builds one file's JSON as a push carries it. The extension is the text after the first dot,
     * and %1$d, %2$s and %4$s reuse the id, the name and the server base URL. For example,
     * file(17, "whale_song.3gp") gives extension 3gp, url <base>files/17/whale_song.3gp and
     * preview <base>previews/17.png.
     */
    private static String file(int id, String name) {
        return String.format("{\"status\":\"1\",\"id\":\"%d\",\"file_name\":\"%s\",\"extension\":\"%s\",\"url\":\"%sfiles/%1$d/%2$s\","
                + "\"preview\":\"%4$spreviews/%1$d.png\",\"size\":\"50.0 KB\",\"category_name\":\"Sea Life\",\"download\":\"7\"}",
                id, name, name.substring(name.indexOf('.') + 1), server.baseUrl());
    }

    /** Sends a push as Google's service would and runs the service it starts until its work is done. */
    private List<Notification> push(String message, String count, String file) {
        // Granted before the broadcast goes out, so that the broadcast is sent as it would be by a
        // holder of the C2DM send permission.
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .putExtra("message_count", count).putExtra("0", file));
        List<Service> started = new ArrayList<>();
        // addAll returns true only once it has added something, so the wait ends on the first pass
        // that finds a started service, and started.get(0) below is that service.
        idleUntil("the receiver", () -> started.addAll(runStartedServices()));
        // stopSelf marks the service's work as done, so the notifications read next are complete
        // for this push.
        idleUntil("the service", () -> shadowOf(started.get(0)).isStoppedBySelf());
        // Returns every notification the manager holds at this point, which may include those from
        // earlier pushes in the same test.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The count the last "NOT_TEXT_UPDATED" broadcast carried. */
    private String count() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Fails if any other broadcast was sent after the count update.
        assertEquals("NOT_TEXT_UPDATED", sent.get(sent.size() - 1).getAction());
        return sent.get(sent.size() - 1).getStringExtra("count");
    }

    @Test
    public void pushIsNotifiedAndItsTapOpensTheFile() {
        launch();
        List<Notification> shown = push("New whale song", "3", file(17, "whale_song.3gp"));
        assertEquals("3", count());
        assertEquals(1, shown.size());
        // The notification uses a custom content view, so its texts are read by inflating that
        // view into a throwaway FrameLayout.
        assertTrue(texts(shown.get(0).contentView.apply(app(), new FrameLayout(app()))).contains("New whale song"));

        // The saved intent is the one the pending intent would start, so building the activity
        // from it shows where a tap leads.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(MyTabActivity.class, tap).setup().get();
        // data_final holds the file the detail screen shows, and 17 is the id passed to file(17,
        // ...) above.
        assertEquals("17", ((HomeDetailFragment) fragment("HomeDetailFragment")).data_final.id);
    }

    @Test
    public void notificationsScreenListsOpensAndClears() {
        launch();
        push("One", "1", file(25, "sea_turtle.mp4"));
        push("Two", "2", file(37, "coral_reef_night.mp4"));
        // A second push of file 37: the screen is still expected to show two rows, so a repeated
        // file is listed once.
        push("Two again", "3", file(37, "coral_reef_night.mp4"));
        clickDrawerItem("Notifications");
        View screen = fragment("NotificationFragment").getView();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.file_list);
        // Rows appear only after the adapter binds and lays them out, so the check waits for
        // exactly two children instead of asserting at once.
        idleUntil("the rows", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("sea_turtle.mp4", "coral_reef_night.mp4"), rowTitles(list));

        click(list, "coral_reef_night.mp4");
        assertEquals("37", ((HomeDetailFragment) fragment("HomeDetailFragment")).data_final.id);

        // Clear all must empty both the visible list and the stored notification files; settle
        // gives that work time to finish before both are checked.
        click(screen, "Clear all");
        settle(100);
        assertTrue(rowTitles(list).isEmpty());
        assertEquals(0, new DataBaseHandler(app()).getAllNotificationFiles().size());
    }

    /** The host device has Google Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesInstalled {
        /**
         * Answers SUCCESS for any context, so the app takes its path for a device with Play
         * services and registers.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow above to GooglePlayServicesUtil's
     * static method in that package.
     */
    @Test
    @Config(shadows = PlayServicesInstalled.class, instrumentedPackages = "com.google.android.gms.common")
    public void registrationIdIsStoredAndSentAsToken() {
        launch();
        SharedPreferences gcm = app().getSharedPreferences("gcm", Context.MODE_PRIVATE);
        // Registration completes in the background and stores the id under registration_id in the
        // gcm preferences.
        idleUntil("the registration", () -> gcm.getString("registration_id", "").length() > 0);
        String id = gcm.getString("registration_id", "");
        activity.finish();
        Constant.device_id = "";
        // Marks where the second launch's requests begin, so the count below ignores those of the
        // first launch.
        int from = server.requests().size();
        launch();
        // Exactly one category_list_1.php request carrying the stored id as its token must follow
        // the relaunch.
        idleUntil("the token", () -> sent(from, "category_list_1.php?token=" + id) == 1);
    }

    @Test
    public void withNotificationsOffOnlyTheCountIsSent() {
        launch();
        clickDrawerItem("Setting");
        fragment("DownloadSettingFragment").getView().findViewById(R.id.toogle_notification).performClick();
        // With notifications off, no notification is posted, yet the count 5 is still broadcast.
        assertEquals(0, push("Muted", "5", file(9, "dolphin_jumps.mp4")).size());
        assertEquals("5", count());
    }
}
