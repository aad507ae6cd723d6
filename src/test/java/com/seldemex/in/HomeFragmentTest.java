/*
 * Opens the Pictures category from the first tab, then checks HomeFragment's rows and the request
 * path sent for each search, type filter and refresh, and finally its back button. go stores the
 * request count before clicking, so asked reads the first request sent after that click. The home
 * field is set during the first wait and used by every helper after it.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.galrotor.in.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A category's file list, its own search, refresh and back. */
@Config(qualifiers = "h1000dp")
public class HomeFragmentTest extends AppTest {

    private Fragment home;
    /**
     * Index in server.requests() of the first request made after the latest click.
     */
    private int from;

    /** Runs the fragment's search with the given text and type, and returns the rows it then shows. */
    private List<String> search(String text, int type) {
        // The search button shows the text field and type spinner. Type 0 adds no file parameter,
        // 1 adds file=mp3 and 2 adds file=mp4, as the asserted paths show.
        home.getView().findViewById(R.id.iv_search).performClick();
        ((EditText) home.getView().findViewById(R.id.et_search)).setText(text);
        ((Spinner) home.getView().findViewById(R.id.filetype)).setSelection(type);
        return go(R.id.iv_search_go);
    }

    /** Clicks the button and waits for the reply: a new first page, or the message when none came. */
    private List<String> go(int button) {
        from = server.requests().size();
        RecyclerView list = (RecyclerView) home.getView().findViewById(R.id.file_list);
        View message = home.getView().findViewById(R.id.text_message);
        Object before = list.getAdapter();
        // The reply counts once the message appears where it was hidden, or once a new adapter has
        // all its rows laid out. If the message was already showing, only a new adapter ends the
        // wait, and a visible message yields an empty list.
        boolean shown = message.getVisibility() == View.VISIBLE;
        home.getView().findViewById(button).performClick();
        idleUntil("the reply", () -> !shown && message.getVisibility() == View.VISIBLE
                || list.getAdapter() != before && list.getChildCount() == list.getAdapter().getItemCount());
        return message.getVisibility() == View.VISIBLE ? Collections.<String>emptyList() : rowTitles(list);
    }

    private String asked() {
        // Strips the service prefix so the assertions compare only the script name and query.
        return server.requests().get(from).replace("/music_app/services/", "");
    }

    @Test
    public void categoryFilesSearchRefreshAndBack() {
        launch();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        RecyclerView top = (RecyclerView) activity.findViewById(R.id.choose_category_list);
        idleUntil("the categories", () -> top.getChildCount() > 0);
        from = server.requests().size();
        click(top, "Pictures");
        FragmentManager fm = activity.getSupportFragmentManager();
        idleUntil("the pictures", () -> (home = fm.findFragmentByTag("HomeFragment")) != null && home.getView() != null
                && ((RecyclerView) home.getView().findViewById(R.id.file_list)).getChildCount() > 0);
        List<String> all = Arrays.asList("Snowy forest.jpg", "Red rose.jpg", "Beach party.jpg", "Night city lights.jpg",
                "Mountain lake.jpg", "Cat on sofa.jpg", "Sunset beach.jpg");
        assertEquals(all, rowTitles((RecyclerView) home.getView().findViewById(R.id.file_list)));
        assertEquals("files_data.php?data=0&category=3", asked());

        assertEquals(Arrays.asList("Beach party.jpg", "Sunset beach.jpg"), search("beach", 0));
        assertEquals("files_data.php?data=0&category=3&search=beach", asked());
        assertEquals(Collections.emptyList(), search("beach", 2));
        assertEquals("files_data.php?data=0&category=3&search=beach&file=mp4", asked());
        assertEquals(all, go(R.id.iv_refresh));
        assertEquals("files_data.php?data=0&category=3", asked());
        // Empty search text sends no search parameter, only the file filter.
        assertEquals(Collections.emptyList(), search("", 1));
        assertEquals("files_data.php?data=0&category=3&file=mp3", asked());
        assertEquals(all, search("", 0));
        assertEquals("files_data.php?data=0&category=3", asked());
        assertEquals(Collections.emptyList(), search("sunset & beach", 0));
        // The query is percent-encoded: the space becomes %20 and & becomes %26, so the text
        // cannot split into separate parameters.
        assertEquals("files_data.php?data=0&category=3&search=sunset%20%26%20beach", asked());
        assertEquals(all, go(R.id.iv_refresh));
        // Checked on the full refreshed list, with the rows read back from the fragment's
        // arrayList_final.
        rowsWithoutPreviewShowThePlaceholder((RecyclerView) home.getView().findViewById(R.id.file_list), () -> ((HomeFragment) home).arrayList_final);

        home.getView().findViewById(R.id.iv_back).performClick();
        // Back removes HomeFragment and empties the back stack.
        idleUntil("back at the tabs", () -> fm.findFragmentByTag("HomeFragment") == null && fm.getBackStackEntryCount() == 0);
    }
}
