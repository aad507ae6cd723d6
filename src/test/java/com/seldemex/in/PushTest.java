package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.galrotor.in.R;
import com.seldemex.in.custom.DataBaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13: pushes, their notification and the Notifications screen. */
public class PushTest extends AppTest {

    private static String file(int id, String name) {
        String ext = name.substring(name.indexOf('.') + 1);
        return "{\"status\":\"1\",\"id\":\"" + id + "\",\"file_name\":\"" + name + "\",\"extension\":\"" + ext
                + "\",\"url\":\"" + server.baseUrl() + "files/" + id + "/" + name + "\",\"preview\":\"" + server.baseUrl()
                + "previews/" + id + ".png\",\"size\":\"50.0 KB\",\"category_name\":\"Sea Life\",\"download\":\"77\"}";
    }

    /** Sends a push as Google's service would and runs the service it starts until its work is done. */
    private List<Notification> push(String message, String count, String file) {
        shadowOf(app()).grantPermissions("com.google.android.c2dm.permission.SEND");
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .putExtra("message_count", count).putExtra("0", file));
        List<Service> started = new ArrayList<>();
        idleUntil("the receiver", () -> started.addAll(runStartedServices()));
        idleUntil("the service", () -> shadowOf(started.get(0)).isStoppedBySelf());
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<Intent> broadcasts() {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("NOT_TEXT_UPDATED".equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    @Test
    public void pushIsNotifiedAndItsTapOpensTheFile() {
        launch();
        List<Notification> shown = push("New whale song", "3", file(17, "whale_song.3gp"));
        assertEquals("3", broadcasts().get(0).getStringExtra("count"));
        assertEquals(1, shown.size());
        assertTrue(texts(shown.get(0).contentView.apply(app(), new FrameLayout(app()))).contains("New whale song"));

        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MyTabActivity.class.getName(), tap.getComponent().getClassName());
        activity = Robolectric.buildActivity(MyTabActivity.class, tap).setup().get();
        assertEquals("17", ((HomeDetailFragment) fragment("HomeDetailFragment")).data_final.id);
    }

    @Test
    public void notificationsScreenListsOpensAndClears() {
        launch();
        push("One", "1", file(25, "sea_turtle.mp4"));
        push("Two", "2", file(37, "coral_reef_night.mp4"));
        drawerItem("Notifications");
        View screen = fragment("NotificationFragment").getView();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.file_list);
        idleUntil("the rows", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("sea_turtle.mp4", "coral_reef_night.mp4"), rowTitles(list));

        click(list, "coral_reef_night.mp4");
        assertEquals("37", ((HomeDetailFragment) fragment("HomeDetailFragment")).data_final.id);
        activity.onBackPressed();
        idleUntil("the list again", () -> activity.getSupportFragmentManager().findFragmentByTag("HomeDetailFragment") == null);

        click(screen, "Clear all");
        settle(100);
        assertTrue(rowTitles(list).isEmpty());
        assertEquals(0, new DataBaseHandler(app()).getAllNotificationFiles().size());
    }

    @Test
    public void withNotificationsOffOnlyTheCountIsSent() {
        launch();
        drawerItem("Setting");
        fragment("DownloadSettingFragment").getView().findViewById(R.id.toogle_notification).performClick();
        assertEquals(0, push("Muted", "5", file(9, "dolphin_jumps.mp4")).size());
        assertEquals("5", broadcasts().get(0).getStringExtra("count"));
    }
}
