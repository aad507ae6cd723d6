/*
 * Checks the seven pager tabs that list files: paging as a list scrolls, opening a row's detail,
 * the empty message, a single request for a pending page, and placeholders for rows without a
 * preview. tab selects a page, waits a frame and finds the fragment by the pager's tag, so each
 * test works on the attached fragment. sent(from, path) counts only requests made after the
 * recorded count from.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrotor.in.R;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.webapihelper.Constant;

import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/** The seven list tabs. */
public class ListsTest extends AppTest {

    private Fragment tab(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        frame();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static RecyclerView list(Fragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.file_list);
    }

    private static int rows(RecyclerView list) {
        // A list with no adapter yet counts as zero rows, so the waits can poll before the first
        // reply.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    @Test
    public void latestUpdatePagesAsItScrollsAndOpensTheDetail() {
        int from = server.requests().size();
        launch();
        RecyclerView list = list(tab(1));
        // Forty rows are two pages of 20, the second asked with data=1. The data=2 page has five
        // rows, which brings the list to 45.
        idleUntil("two pages", () -> rows(list) == 40);
        assertEquals(Arrays.asList("readme_first.txt", "Snowy forest.jpg", "ringtones_pack.zip"), rowTitles(list).subList(0, 3));
        assertTrue(sent(from, "recent_videos.php?data=1") > 0);
        assertEquals(0, sent(from, "recent_videos.php?data=2"));

        // Scrolls 200 pixels per poll until the last page's rows arrive, which also sends the
        // data=2 request.
        idleUntil("the third page", () -> {
            list.scrollBy(0, 200);
            return rows(list) == 45;
        });
        assertTrue(sent(from, "recent_videos.php?data=2") > 0);

        // Back at the top, so the Snowy forest row is laid out before the click.
        list.scrollToPosition(0);
        frame();
        click(list, "Snowy forest.jpg");
        assertEquals("Snowy forest.jpg", detailTitle());
    }

    @Test
    public void otherListsPageWhenFullAndOpenTheirRows() throws Exception {
        // Sixteen more files downloaded today, by others, fill more than a page of the today,
        // week and month tops.
        for (String file : ("22/dance_pack.zip 23/night_sonata.mp3 24/song_finder.apk 25/sea_turtle.mp4 28/beach_checklist.txt"
                + " 29/night_drive_song.mp3 30/parrot_dance.mp4 31/robin_song.mp4 32/beach_photos.zip 34/cello_song_no2.mp3"
                + " 35/party_prank.3gp 36/night_mode.apk 37/coral_reef_night.mp4 38/recipe_notes.txt"
                + " 41/hummingbird_slowmo.3gp 43/ringtones_pack.zip").split(" ")) {
            // Each stream is read to its end before the app starts.
            try (InputStream in = new URL(server.baseUrl() + "files/" + file).openStream()) {
                while (in.read(new byte[8192]) > 0) {
                }
            }
        }
        int from = server.requests().size();
        launch();
        String[] endpoints = {"todays_most", "yesterday_top", "weeks_top", "months_top", "popular_videos", "most_downloaded_videos"};
        for (int tab = 2; tab <= 7; tab++) {
            RecyclerView list = list(tab(tab));
            // Tab 2 pairs with todays_most, and so on up to tab 7 with most_downloaded_videos.
            String next = endpoints[tab - 2] + ".php?data=1";
            boolean yesterday = tab == 3;
            // Yesterday has five files: none is 20 from the end.
            idleUntil(next, () -> yesterday ? rows(list) == 5 : rows(list) > 20 && sent(from, next) > 0);
            // Of these tabs, only yesterday's sends no data=1 request.
            assertEquals(yesterday, sent(from, next) == 0);

            String title = rowTitles(list).get(0);
            list.getChildAt(0).performClick();
            assertEquals(title, detailTitle());
            activity.onBackPressed();
            idleUntil("the detail closed", () -> activity.getSupportFragmentManager().findFragmentByTag("HomeDetailFragment") == null);
        }
        // The stand-in has too few of yesterday's downloads for a second page: one is handed in
        // as WebAPIHelper would, and the list is scrolled through.
        ((YesterdayTopFragment) tab(3)).setResponse(Constant.LoadYesterdayFile, ((TodayTopFragment) tab(2)).arrayList_final);
        RecyclerView list = list(tab(3));
        // Keeps scrolling until yesterday's data=2 request is seen.
        idleUntil("yesterday_top.php?data=2", () -> {
            list.scrollBy(0, 200);
            return sent(from, "yesterday_top.php?data=2") > 0;
        });
    }

    @Test
    public void emptyFirstReplyShowsTheMessageAndALaterOneKeepsTheRows() throws Exception {
        // Offline no reply comes: only the replies handed in below, as WebAPIHelper would.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        FileDataContainer row = new FileDataContainer();
        row.file_name = "one.mp4";
        for (int tab = 1; tab <= 7; tab++) {
            Fragment f = tab(tab);
            View message = f.getView().findViewById(R.id.text_message);
            // Looked up by reflection, so one loop can call setResponse on each tab's own fragment
            // class.
            Method setResponse = f.getClass().getMethod("setResponse", int.class, ArrayList.class);
            setResponse.invoke(f, 0, new ArrayList<FileDataContainer>());
            assertEquals(f + " shows the message", View.VISIBLE, message.getVisibility());
            // After a non-empty reply, an empty one keeps the earlier row and hides the message.
            setResponse.invoke(f, 0, new ArrayList<FileDataContainer>(Arrays.asList(row)));
            setResponse.invoke(f, 0, new ArrayList<FileDataContainer>());
            assertEquals(f + " hides the message", View.GONE, message.getVisibility());
            frame();
            assertEquals(Arrays.asList("one.mp4"), rowTitles(list(f)));
        }
    }

    @Test
    public void aPendingPageIsAskedForOnce() {
        launch();
        int[] tabs = {1, 6, 7};
        String[] endpoints = {"recent_videos", "popular_videos", "most_downloaded_videos"};
        for (int i = 0; i < tabs.length; i++) {
            RecyclerView list = list(tab(tabs[i]));
            idleUntil("two pages", () -> rows(list) == 40);
            // Expects one data=2 request from bindTriggerRowTwice, and then 45 rows: 40 plus the
            // five of the third page.
            assertEquals(1, bindTriggerRowTwice(list, endpoints[i] + ".php?data=2"));
            assertEquals(45, rows(list));
        }
    }

    @Test
    public void topListRowsWithoutPreviewShowThePlaceholder() {
        launch();
        for (int tab = 3; tab <= 5; tab++) {
            Fragment f = tab(tab);
            boolean yesterday = tab == 3, week = tab == 4;
            // Tabs 3 to 5 are yesterday, week and month, and each supplies its own arrayList_final
            // for the placeholder check.
            rowsWithoutPreviewShowThePlaceholder(list(f), () -> yesterday ? ((YesterdayTopFragment) f).arrayList_final
                    : week ? ((WeekTopFragment) f).arrayList_final : ((MonthTopFragment) f).arrayList_final);
        }
    }
}
