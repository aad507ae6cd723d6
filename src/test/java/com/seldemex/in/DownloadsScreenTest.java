package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrotor.in.R;
import com.seldemex.in.expandablelistview.SwipeMenuExpandableListView;
import com.seldemex.in.expandablelistview.SwipeMenuLayout;
import com.seldemex.in.providers.downloads.Constants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J10 and J11: the downloads screen, its swipe menus, and the file lists of its type buttons. */
@Config(qualifiers = "h1400dp")
public class DownloadsScreenTest extends AppTest {
    SwipeMenuExpandableListView list;

    /** Eleven files fetched one after another and one that fails, then the screen from the drawer. */
    private void openScreen() {
        Constants.MAX_COUNT = 1;
        for (String f : Arrays.asList("4/party_guest_list.txt", "45/readme_first.txt", "39/Red rose.jpg", "11/Cat on sofa.jpg",
                "1/sunny_day_song.mp3", "6/owl_night_call.3gp", "31/robin_song.mp4", "10/cat_wallpapers.zip",
                "7/flashlight_pro.apk", "28/beach_checklist.txt", "13/spring_violin.mp3", "13/missing.mp3")) {
            enqueue(f);
        }
        runDownloads();
        launch();
        clickDrawer("Downloads");
        idleUntil("the downloads screen", () -> activity.findViewById(R.id.download_list) != null);
        list = (SwipeMenuExpandableListView) activity.findViewById(R.id.download_list);
        list.performItemClick(list.getChildAt(2), 2, 1);
        settle(100);
    }

    private View row(String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void menuItem(String title, int item) {
        ((SwipeMenuLayout) row(title)).smoothOpenMenu();
        ((ViewGroup) ((ViewGroup) row(title)).getChildAt(1)).getChildAt(item).performClick();
    }

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "whatsappvideos/" + name);
    }

    @Test
    public void groupsShowStatusAndTenNewestAndTapOpensMenuDoubleTapPlays() {
        openScreen();
        assertEquals(Arrays.asList("Downloading", "missing.mp3", "", " / ", "", "Download unsuccessful", "Downloaded",
                "spring_violin.mp3", "81.92 kB", "beach_checklist.txt", "3.07 kB", "flashlight_pro.apk", "205 kB",
                "cat_wallpapers.zip", "184 kB", "robin_song.mp4", "75.78 kB", "owl_night_call.3gp", "40.96 kB",
                "sunny_day_song.mp3", "48.21 kB", "Cat on sofa.jpg", "33.79 kB", "Red rose.jpg", "28.67 kB",
                "readme_first.txt", "2.05 kB"), texts(list));
        View row = row("robin_song.mp4");
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(((SwipeMenuLayout) row).getScrollX() > 0);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(file("robin_song.mp4").getPath(), play.getData().getPath());
    }

    @Test
    public void menuItemsActInCreatorOrder() {
        openScreen();
        menuItem("sunny_day_song.mp3", 0);
        assertEquals("audio/x-wav", shadowOf(app()).getNextStartedActivity().getType());
        menuItem("sunny_day_song.mp3", 2);
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(file("sunny_day_song.mp3").getPath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        menuItem("robin_song.mp4", 4);
        assertEquals("Set only audio file as ringtone", ShadowToast.getTextOfLatestToast());

        // The host: the system chooser is there, and an intent no app takes is refused.
        ComponentName chooser = new ComponentName("android", "android.Chooser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chooser, filter);
        shadowOf(app()).checkActivities(true);
        menuItem("robin_song.mp4", 1);
        assertEquals("Please install whatsapp and try again", ShadowToast.getTextOfLatestToast());

        menuItem("robin_song.mp4", 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the row deleted", () -> row("robin_song.mp4") == null);
        menuItem("owl_night_call.3gp", 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the row deleted", () -> row("owl_night_call.3gp") == null);
        assertFalse(file("robin_song.mp4").exists());
        assertTrue(file("owl_night_call.3gp").exists());
    }

    @Test
    public void failedRowRetriesQueuedRowCancelsAndTabsSwitch() throws Exception {
        file("").getParentFile().mkdirs();
        assertTrue(file("").createNewFile()); // a plain file where the folder goes: the transfer fails
        enqueue("19/baby_laughs.3gp");
        runDownloads();
        file("").delete();
        enqueue("35/party_prank.3gp");
        launch();
        clickDrawer("Downloads");
        idleUntil("the downloads screen", () -> activity.findViewById(R.id.download_list) != null);
        list = (SwipeMenuExpandableListView) activity.findViewById(R.id.download_list);
        assertEquals(Arrays.asList("Downloading", "baby_laughs.3gp", "", " / ", "71.68 kB", "Download unsuccessful",
                "party_prank.3gp", "", " / ", "", "Queued", "Downloaded"), texts(list));
        row("party_prank.3gp").findViewById(R.id.ivcancel).performClick();
        row("baby_laughs.3gp").findViewById(R.id.ivPlayPause).performClick();
        idleUntil("the retry queued", () -> texts(list).equals(Arrays.asList("Downloading", "baby_laughs.3gp", "", " / ", "", "Queued", "Downloaded")));
        runDownloads();
        idleUntil("the retry done", () -> texts(list).equals(Arrays.asList("Downloading", "Downloaded")));
        assertEquals(71680, file("baby_laughs.3gp").length());

        activity.findViewById(R.id.radio_files).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_downloaed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rel_currentdownload).getVisibility());
        activity.findViewById(R.id.radio_download).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rel_downloaed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_currentdownload).getVisibility());
    }

    /** Opens the file list of a type button, and gives its heading and titles. */
    private FileFragment files(int button, List<String> shown) {
        activity.findViewById(button).performClick();
        idleUntil("the file list", () -> activity.getSupportFragmentManager().findFragmentByTag("FileFragment") != null);
        FileFragment f = (FileFragment) activity.getSupportFragmentManager().findFragmentByTag("FileFragment");
        settle(100);
        List<String> t = texts(f.file_list);
        shown.add(f.text_file.getText().toString());
        for (int i = 0; i < t.size(); i += 2) {
            shown.add(t.get(i));
        }
        return f;
    }

    private void popupItem(FileFragment f, String title, int item) {
        for (int i = 0; i < f.file_list.getChildCount(); i++) {
            if (texts(f.file_list.getChildAt(i)).contains(title)) {
                f.file_list.getChildAt(i).performClick();
            }
        }
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
    }

    @Test
    public void typeButtonsListTheirFiles() {
        openScreen();
        List<String> shown = new ArrayList<>();
        for (int button : new int[]{R.id.ll_video, R.id.ll_image, R.id.ll_music, R.id.ll_archives, R.id.ll_apk, R.id.ll_documents, R.id.ll_other}) {
            files(button, shown).getView().findViewById(R.id.iv_back).performClick();
            idleUntil("the file list closed", () -> activity.getSupportFragmentManager().findFragmentByTag("FileFragment") == null);
        }
        assertEquals("[Videos, owl_night_call.3gp, robin_song.mp4, Images, Red rose.jpg, Cat on sofa.jpg, Music, sunny_day_song.mp3, "
                + "spring_violin.mp3, Archives, cat_wallpapers.zip, Apk, flashlight_pro.apk, Documents, party_guest_list.txt, "
                + "readme_first.txt, beach_checklist.txt, Others, party_guest_list.txt, readme_first.txt, Red rose.jpg, Cat on sofa.jpg, "
                + "sunny_day_song.mp3, owl_night_call.3gp, robin_song.mp4, cat_wallpapers.zip, flashlight_pro.apk, "
                + "beach_checklist.txt, spring_violin.mp3]", shown.toString());
    }

    @Test
    public void fileListPopupMenuPlaysSharesDeletesAndRefusesRingtone() {
        openScreen();
        FileFragment f = files(R.id.ll_documents, new ArrayList<>());
        popupItem(f, "readme_first.txt", 0);
        Intent play = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " text/plain " + file("readme_first.txt"), play.getAction() + " " + play.getType() + " " + play.getData().getPath());
        popupItem(f, "readme_first.txt", 1);
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        popupItem(f, "readme_first.txt", 3);
        assertEquals("Set only audio file as ringtone", ShadowToast.getTextOfLatestToast());
        popupItem(f, "readme_first.txt", 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        popupItem(f, "party_guest_list.txt", 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals(Arrays.asList("beach_checklist.txt", "3.07 kB"), texts(f.file_list));
        assertFalse(file("readme_first.txt").exists());
        assertTrue(file("party_guest_list.txt").exists());
        f.getView().findViewById(R.id.iv_back).performClick();
        List<String> shown = new ArrayList<>();
        files(R.id.ll_other, shown);
        assertFalse(shown.contains("readme_first.txt") || shown.contains("party_guest_list.txt"));
    }
}
