/*
 * Drives the downloads screen under Robolectric by enqueuing files, running the transfers and
 * opening the screen from the drawer. Each test then taps rows, swipe-menu items, popup items and
 * dialog buttons, and checks the list texts, started intents, toasts and files on disk. openScreen
 * or openFull sets the shared list field that row and menuItem search, so one of them must run
 * before any row lookup. started reads the application shadow's queue of started activities, so
 * each call consumes one intent, in the order the actions started them. files and popupItem work
 * on the per-type file lists, whose FileFragment the tests read directly.
 */
package com.seldemex.in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import java.util.List;

/** The downloads screen, its swipe menus and row buttons, and the file lists of its type buttons. */
@Config(qualifiers = "h1400dp")
public class DownloadsScreenTest extends AppTest {
    SwipeMenuExpandableListView list;

    /** Enqueues, fetches one after another, and opens the screen from the drawer. */
    private void openScreen(String... files) throws Exception {
        // Capped at one before anything is enqueued, so the transfers finish in argument order;
        // the newest-first order asserted in the first test depends on that.
        Constants.MAX_COUNT = 1;
        for (String f : files) {
            enqueue(f);
        }
        runDownloads();
        launch();
        clickDrawerItem("Downloads");
        // The drawer click does not put the list in place at once, and the findViewById lookup
        // below would return null without this wait.
        idleUntil("the downloads screen", () -> activity.findViewById(R.id.download_list) != null);
        list = (SwipeMenuExpandableListView) activity.findViewById(R.id.download_list);
    }

    /** Eleven finished files and a failed one, the Downloaded group expanded. */
    private void openFull() throws Exception {
        // Twelve entries give eleven finished files, and party_guest_list.txt, enqueued first, is
        // the one that drops out of the ten newest shown in the Downloaded group.
        openScreen("4/party_guest_list.txt", "45/readme_first.txt", "39/Red rose.jpg", "11/Cat on sofa.jpg", "1/sunny_day_song.mp3",
                "6/owl_night_call.3gp", "31/robin_song.mp4", "10/cat_wallpapers.zip", "7/flashlight_pro.apk",
                "28/beach_checklist.txt", "13/spring_violin.mp3", "13/missing.mp3");
        // Position 2 is the Downloaded header: Downloading is at 0 and its failed child,
        // missing.mp3, at 1; clicking the header expands that group.
        list.performItemClick(list.getChildAt(2), 2, 1);
        settle(100);
    }

    /**
     * Returns the visible child whose texts include the title, or null when no row shows it; the
     * delete test relies on that null.
     */
    private View row(String title) {
        return child(list, title);
    }

    /**
     * Opens the row's swipe menu and clicks the item-th button of the menu view, which is the row
     * layout's second child. The tests below show the index order: 0 opens, 1 shares to whatsapp,
     * 2 shares through a chooser, 3 deletes and 4 sets a ringtone.
     */
    private void menuItem(String title, int item) {
        ((SwipeMenuLayout) row(title)).smoothOpenMenu();
        ((ViewGroup) ((ViewGroup) row(title)).getChildAt(1)).getChildAt(item).performClick();
    }

    /** Confirms the delete dialog, "Also Delete File" ticked or not. */
    private void confirmDelete(boolean alsoFile) {
        // Takes the newest dialog, so it must follow the click that opened the delete dialog;
        // clickOnItem(0) ticks the first list item.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (alsoFile) {
            shadowOf(dialog).clickOnItem(0);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /** Action, type and file name of the activity started last, or of the one its chooser offers. */
    private String started(boolean chooser) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // unread start, or null when none is left.
        Intent i = shadowOf(app()).getNextStartedActivity();
        // With a chooser, the outer intent is the wrapper: the SEND intent sits in EXTRA_INTENT
        // and carries its file in EXTRA_STREAM, not in its data Uri; sharing sunny_day_song.mp3
        // gives "android.intent.action.SEND audio/x-wav sunny_day_song.mp3".
        i = chooser ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
        Uri data = chooser ? (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM) : i.getData();
        return i.getAction() + " " + i.getType() + " " + new File(data.getPath()).getName();
    }

    @Test
    public void groupsShowStatusAndTenNewestAndTapOpensMenuDoubleTapPlays() throws Exception {
        openFull();
        // Each row flattens to its texts: the failed row shows an empty size, " / " as progress
        // and its status. Each finished row shows its title and size, spring_violin.mp3 first
        // because it finished last.
        assertEquals("[Downloading, missing.mp3, ,  / , , Download unsuccessful, Downloaded, spring_violin.mp3, 81.92 kB, "
                + "beach_checklist.txt, 3.07 kB, flashlight_pro.apk, 205 kB, cat_wallpapers.zip, 184 kB, robin_song.mp4, 75.78 kB, "
                + "owl_night_call.3gp, 40.96 kB, sunny_day_song.mp3, 48.21 kB, Cat on sofa.jpg, 33.79 kB, Red rose.jpg, 28.67 kB, "
                + "readme_first.txt, 2.05 kB]", texts(list).toString());
        View row = row("robin_song.mp4");
        // The first tap only slides the swipe menu open (scrollX above zero) and starts nothing; a
        // second tap on the same row opens the file with a VIEW intent.
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(((SwipeMenuLayout) row).getScrollX() > 0);
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertEquals("android.intent.action.VIEW video/* robin_song.mp4", started(false));
    }

    @Test
    public void menuItemsActInCreatorOrder() throws Exception {
        openFull();
        menuItem("sunny_day_song.mp3", 0);
        assertEquals("android.intent.action.VIEW audio/x-wav sunny_day_song.mp3", started(false));
        menuItem("sunny_day_song.mp3", 2);
        assertEquals("android.intent.action.SEND audio/x-wav sunny_day_song.mp3", started(true));
        menuItem("cat_wallpapers.zip", 0);
        assertEquals("android.intent.action.VIEW application/zip cat_wallpapers.zip", started(false));
        // Index 4 on a video is refused with a toast rather than setting a ringtone.
        menuItem("robin_song.mp4", 4);
        assertEquals("Set only audio file as ringtone", ShadowToast.getTextOfLatestToast());

        // The host: the system chooser is there, and an intent that no app takes is refused.
        ComponentName chooser = new ComponentName("android", "android.Chooser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chooser, filter);
        // From here on, starting an activity that nothing resolves throws, and the whatsapp item
        // reports that as a toast.
        shadowOf(app()).checkActivities(true);
        menuItem("robin_song.mp4", 1);
        assertEquals("Please install whatsapp and try again", ShadowToast.getTextOfLatestToast());

        menuItem("robin_song.mp4", 3);
        // robin_song.mp4 is deleted with its file and owl_night_call.3gp without it; both rows
        // leave the list, but only the unticked one's file stays on disk.
        confirmDelete(true);
        menuItem("owl_night_call.3gp", 3);
        confirmDelete(false);
        assertTrue(row("robin_song.mp4") == null && row("owl_night_call.3gp") == null);
        assertFalse(downloaded("robin_song.mp4").exists());
        assertTrue(downloaded("owl_night_call.3gp").exists());
    }

    @Test
    public void failedRowRetriesQueuedRowCancels() throws Exception {
        downloaded("").getParentFile().mkdirs();
        assertTrue(downloaded("").createNewFile()); // a plain file where the folder goes: the transfer fails
        // With a plain file where the folder goes, the baby_laughs transfer fails.
        openScreen("19/baby_laughs.3gp");
        // Removing that file lets the later retry write the download.
        assertTrue(downloaded("").delete());
        // Enqueued while the screen is open and never run, so it stays Queued beside the failed
        // row.
        enqueue("35/party_prank.3gp");
        settle(100);
        assertEquals("[Downloading, baby_laughs.3gp, ,  / , 71.68 kB, Download unsuccessful, party_prank.3gp, ,  / , , Queued, "
                + "Downloaded]", texts(list).toString());
        // Cancelling the queued row removes it. The failed row's play/pause button retries,
        // putting baby_laughs back to Queued with its size text cleared.
        row("party_prank.3gp").findViewById(R.id.ivcancel).performClick();
        row("baby_laughs.3gp").findViewById(R.id.ivPlayPause).performClick();
        idleUntil("the retry queued", () -> texts(list).toString().equals("[Downloading, baby_laughs.3gp, ,  / , , Queued, Downloaded]"));
        // Runs the queued retry; the 71680 bytes on disk match the 71.68 kB the failed row showed
        // (71680 / 1000).
        runDownloads();
        idleUntil("the retry done", () -> texts(list).toString().equals("[Downloading, Downloaded]"));
        assertEquals(71680, downloaded("baby_laughs.3gp").length());
    }

    @Test
    public void notificationClickThenPauseAndResumeListsLaterChanges() throws Exception {
        openScreen("39/Red rose.jpg");
        // After the notification click and a pause and resume, the list must still follow the
        // downloads store: a file enqueued afterwards shows up as Queued.
        app().sendBroadcast(new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        settle(100);
        controller.pause().resume();
        enqueue("35/party_prank.3gp");
        settle(100);
        assertEquals("[Downloading, party_prank.3gp, ,  / , , Queued, Downloaded]", texts(list).toString());
    }

    /** Opens the file list of a type button and adds its heading and titles to shown. */
    private FileFragment files(int button, List<String> shown) {
        // The type button opens a FileFragment, found by its tag.
        activity.findViewById(button).performClick();
        FileFragment f = fragment("FileFragment");
        settle(100);
        List<String> t = texts(f.file_list);
        shown.add(f.text_file.getText().toString());
        // The file list's texts come in title and size pairs, so only even indexes are titles; the
        // fragment's heading, such as Videos, goes first.
        for (int i = 0; i < t.size(); i += 2) {
            shown.add(t.get(i));
        }
        return f;
    }

    private void popupItem(FileFragment f, String title, int item) {
        // A row click opens a popup window whose content is a ListView. The tests show its order:
        // 0 opens, 1 shares, 2 deletes and 3 sets a ringtone.
        child(f.file_list, title).performClick();
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
    }

    @Test
    public void tabsSwitchAndTypeButtonsListTheirFiles() throws Exception {
        openFull();
        // The Files tab hides the current-downloads panel and shows the downloaded one; the
        // Download tab at the end reverses this.
        activity.findViewById(R.id.radio_files).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rel_currentdownload).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_downloaed).getVisibility());
        List<String> shown = new ArrayList<>();
        for (int button : new int[]{R.id.ll_video, R.id.ll_image, R.id.ll_music, R.id.ll_archives, R.id.ll_apk, R.id.ll_documents, R.id.ll_other}) {
            // Each type list is closed with its back button and awaited before the next button,
            // since files looks the new fragment up by the same tag.
            files(button, shown).getView().findViewById(R.id.iv_back).performClick();
            idleUntil("the file list closed", () -> activity.getSupportFragmentManager().findFragmentByTag("FileFragment") == null);
        }
        // Others lists all eleven finished files in enqueue order, party_guest_list.txt included.
        // The typed lists keep only matching files: .3gp and .mp4 are Videos, .txt are Documents.
        assertEquals("[Videos, owl_night_call.3gp, robin_song.mp4, Images, Red rose.jpg, Cat on sofa.jpg, Music, sunny_day_song.mp3, "
                + "spring_violin.mp3, Archives, cat_wallpapers.zip, Apk, flashlight_pro.apk, Documents, party_guest_list.txt, "
                + "readme_first.txt, beach_checklist.txt, Others, party_guest_list.txt, readme_first.txt, Red rose.jpg, Cat on sofa.jpg, "
                + "sunny_day_song.mp3, owl_night_call.3gp, robin_song.mp4, cat_wallpapers.zip, flashlight_pro.apk, "
                + "beach_checklist.txt, spring_violin.mp3]", shown.toString());
        activity.findViewById(R.id.radio_download).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_currentdownload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rel_downloaed).getVisibility());
    }

    @Test
    public void fileListPopupMenuPlaysSharesDeletesAndRefusesRingtone() throws Exception {
        openFull();
        FileFragment f = files(R.id.ll_archives, new ArrayList<>());
        popupItem(f, "cat_wallpapers.zip", 0);
        assertEquals("android.intent.action.VIEW application/zip cat_wallpapers.zip", started(false));
        f.getView().findViewById(R.id.iv_back).performClick();
        idleUntil("the file list closed", () -> activity.getSupportFragmentManager().findFragmentByTag("FileFragment") == null);
        f = files(R.id.ll_documents, new ArrayList<>());
        popupItem(f, "readme_first.txt", 0);
        assertEquals("android.intent.action.VIEW text/plain readme_first.txt", started(false));
        popupItem(f, "readme_first.txt", 1);
        assertEquals("android.intent.action.SEND text/plain readme_first.txt", started(true));
        // In this popup the ringtone item is index 3 and delete is index 2, unlike the swipe menu.
        popupItem(f, "readme_first.txt", 3);
        assertEquals("Set only audio file as ringtone", ShadowToast.getTextOfLatestToast());
        popupItem(f, "readme_first.txt", 2);
        confirmDelete(true);
        // Deleting readme_first.txt together with its file rebinds the list to the two remaining
        // documents.
        assertEquals("[party_guest_list.txt, 4.10 kB, beach_checklist.txt, 3.07 kB]", texts(f.file_list).toString());
        assertFalse(downloaded("readme_first.txt").exists());
        popupItem(f, "beach_checklist.txt", 2); // bound as the third row, now the second
        confirmDelete(false);
        assertEquals("[party_guest_list.txt, 4.10 kB]", texts(f.file_list).toString());
    }
}
