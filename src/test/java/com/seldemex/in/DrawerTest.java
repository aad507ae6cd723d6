/*
 * Opens the main activity and clicks drawer entries by title, checking the fragment each one shows
 * and the back-stack count. It also checks the intents for invite and feedback, the databases
 * Clear Cache deletes, and the exit popup. Once checkActivities(true) makes unresolved intents
 * throw, the feedback entry reports this with a toast.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.galrotor.in.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The drawer's entries. */
public class DrawerTest extends AppTest {

    @Test
    public void screensOpenAndHomeBringsTheTabsBack() {
        launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Page 4 is set first so that the Home entry's return to page 1 can be seen.
        pager.setCurrentItem(4);
        clickDrawerItem("Setting");
        fragment("DownloadSettingFragment");
        clickDrawerItem("About");
        fragment("AboutAppFragment");
        // Two screens opened one after another leave a single back-stack entry.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        clickDrawerItem("Home");
        settle(100);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void inviteAndFeedbackGoToOtherApps() {
        launch();
        clickDrawerItem("Invite friends");
        // Both entries wrap their intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.galrotor.in"));

        clickDrawerItem("Feedback");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Once unresolved starts throw, the mail chooser fails and the toast appears instead.
        shadowOf(app()).checkActivities(true);
        clickDrawerItem("Feedback");
        assertEquals("No Mailing App Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearCacheDeletesTheDatabasesAndExitLeaves() throws Exception {
        // One finished download plus visits to Downloads and My favorite create both databases
        // before Clear Cache runs.
        enqueue("4/party_guest_list.txt");
        runDownloads();
        launch();
        clickDrawerItem("Downloads");
        clickDrawerItem("My favorite");
        fragment("MyFavoriteFragment");
        assertTrue(Arrays.asList(app().databaseList()).containsAll(Arrays.asList("downloads.db", "FileDB")));
        clickDrawerItem("Clear Cache");
        // text_exit confirms the clear popup, which closes it and removes downloads.db and FileDB.
        activity.popupWindow.getContentView().findViewById(R.id.text_exit).performClick();
        assertEquals(false, activity.popupWindow.isShowing());
        assertEquals(false, Arrays.asList(app().databaseList()).contains("downloads.db") || Arrays.asList(app().databaseList()).contains("FileDB"));
        clickDrawerItem("Downloads");
        idleUntil("the downloads screen", () -> activity.findViewById(R.id.download_list) != null);
        ((ExpandableListView) activity.findViewById(R.id.download_list)).expandGroup(1);
        settle(100);
        assertEquals(Arrays.asList("Downloading", "Downloaded"), texts(activity.findViewById(R.id.download_list)));

        clickDrawerItem("Exit");
        PopupWindow exit = activity.popupWindow;
        exit.getContentView().findViewById(R.id.text_cancel).performClick();
        // text_cancel closes the exit popup without finishing the activity; text_exit then
        // finishes it and starts ExitActivity.
        assertEquals(false, exit.isShowing() || activity.isFinishing());
        clickDrawerItem("Exit");
        activity.popupWindow.getContentView().findViewById(R.id.text_exit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(ExitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
