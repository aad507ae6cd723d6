/*
 * Tests the activity's search bar. search() types the text, picks a file type by spinner position
 * and taps go. It then waits until HomeFragment's list has rows, checks that the bar has been
 * hidden, and returns the row titles. The tests check the request URL for a chosen type, refusal
 * of blank text, the encoding of spaces, loading the next page only once, and refresh resending
 * the same query.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.galrotor.in.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The search bar of the activity. */
public class SearchTest extends AppTest {

    /** Searches from the open search bar and returns the rows of the list it opens. */
    private List<String> search(String text, int type) {
        ((EditText) activity.findViewById(R.id.et_search)).setText(text);
        ((Spinner) activity.findViewById(R.id.filetype)).setSelection(type);
        activity.findViewById(R.id.iv_search_go).performClick();
        // HomeFragment and its view are created asynchronously, so every step is checked for null
        // before the row count is read.
        idleUntil("the results", () -> {
            Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeFragment");
            return home != null && home.getView() != null && ((RecyclerView) home.getView().findViewById(R.id.file_list)).getChildCount() > 0;
        });
        assertEquals(View.GONE, activity.findViewById(R.id.rel_search_view).getVisibility());
        return rowTitles((RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("HomeFragment").getView().findViewById(R.id.file_list));
    }

    @Test
    public void searchBarListsMatchingFilesOfTheChosenType() {
        launch();
        activity.findViewById(R.id.iv_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_search_view).getVisibility());
        int from = server.requests().size();
        // Spinner position 2 adds file=mp4 to the request, while position 0 adds no file
        // parameter, as the next test shows.
        assertEquals(Arrays.asList("cat_vs_cucumber.mp4", "cat_jumps_fail.mp4"), search("cat", 2));
        // get(from) is the first request sent after the go click.
        assertEquals("/music_app/services/global_search.php?data=0&search=cat&file=mp4", server.requests().get(from));
    }

    @Test
    public void emptyTextIsRefusedAndSpacesAreSent() {
        launch();
        activity.findViewById(R.id.iv_search).performClick();
        ((EditText) activity.findViewById(R.id.et_search)).setText("  ");
        // Two spaces count as empty text, so a toast is shown and no HomeFragment is added.
        activity.findViewById(R.id.iv_search_go).performClick();
        assertEquals("search text must not empty", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HomeFragment"));

        int from = server.requests().size();
        assertEquals(Arrays.asList("Night city lights.jpg"), search("night city", 0));
        // The space between the two words is sent as %20.
        assertEquals("/music_app/services/global_search.php?data=0&search=night%20city", server.requests().get(from));
    }

    @Test
    public void resultsPageOnceAndRefreshKeepsTheQuery() {
        launch();
        activity.findViewById(R.id.iv_search).performClick();
        search(".", 0);
        View home = activity.getSupportFragmentManager().findFragmentByTag("HomeFragment").getView();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.file_list);
        // Waits until the adapter holds 40 items, which this test takes as two loaded pages.
        idleUntil("two pages", () -> list.getAdapter().getItemCount() == 40);
        // Binding the row that asks for more twice must send only one data=2 request.
        assertEquals(1, bindTriggerRowTwice(list, "global_search.php?data=2&search=."));

        int from = server.requests().size();
        home.findViewById(R.id.iv_refresh).performClick();
        // Refresh asks for the first page again (data=0) with the same search text.
        idleUntil("the refreshed results", () -> sent(from, "global_search.php?data=0&search=.") == 1);
    }
}
