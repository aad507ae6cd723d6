/*
 * Walks the Category tab's tree from the top level down to a leaf's file list against the test
 * server. openCategoryTab launches and selects page 0. open clicks a row and waits for the
 * fragment with the given tag to have a view and rows. last picks the newest request sent to an
 * endpoint, so a leaf's category id can be checked. The cache test launches twice, the second time
 * offline, and checks the tree still draws with no new request.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.galrotor.in.R;
import com.seldemex.in.datacontainer.SecurePreferences;

import org.junit.Test;

import java.util.Arrays;

/** The Category tab, its levels and the files of a leaf. */
public class CategoryTest extends AppTest {

    private RecyclerView openCategoryTab() {
        launch();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        RecyclerView top = (RecyclerView) activity.findViewById(R.id.choose_category_list);
        // Five rows is the whole top level, so the assertions below see the full list rather than
        // part of it.
        idleUntil("the categories", () -> top.getChildCount() == 5);
        return top;
    }

    /** Clicks the row, then returns the list of the screen it opened: a level, or files. */
    private RecyclerView open(RecyclerView list, String row, String tag) {
        click(list, row);
        FragmentManager fm = activity.getSupportFragmentManager();
        // A fragment can be found by tag before its view exists, so both are checked before a list
        // is read out of it.
        idleUntil(row + " opened", () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        RecyclerView rows = (RecyclerView) fm.findFragmentByTag(tag).getView()
                .findViewById(tag.equals("HomeFragment") ? R.id.file_list : R.id.choose_category_list);
        idleUntil(row + "'s rows", () -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void categoriesByOrdThenChildrenByNameThenLeafFiles() {
        RecyclerView top = openCategoryTab();
        // "Coming Soon" has no files; the top level runs by ord, highest first.
        assertEquals(Arrays.asList("Videos", "[16]", "Apps", "[4]", "Music", "[9]", "Pictures", "[7]", "Documents", "[9]"), texts(top));

        RecyclerView music = open(top, "Music", "SubChooseCategoryFragment");
        assertEquals(Arrays.asList("Classical", "[4]", "Pop Hits", "[5]"), texts(music));

        RecyclerView files = open(music, "Pop Hits", "HomeFragment");
        assertEquals("/music_app/services/files_data.php?data=0&category=11", last("files_data"));
        assertEquals(Arrays.asList("summer_dance_remix.mp3", "night_drive_song.mp3", "party_anthem.mp3"), rowTitles(files).subList(0, 3));
        // Only three titles are compared, while the adapter count confirms that all five files
        // bracketed beside Pop Hits were bound.
        assertEquals(5, files.getAdapter().getItemCount());
    }

    @Test
    public void thirdLevelIsALeaf() {
        RecyclerView nature = open(open(openCategoryTab(), "Videos", "SubChooseCategoryFragment"),
                "Nature", "SubChooseCategoryFragment");
        assertEquals(Arrays.asList("Birds", "[6]", "Sea Life", "[4]"), texts(nature));
        // Birds' own child, Parrots, would be a fourth level: Birds opens its files instead.
        open(nature, "Birds", "HomeFragment");
        assertEquals("/music_app/services/files_data.php?data=0&category=221", last("files_data"));
    }

    @Test
    public void cachedReplyDrawsTheTreeWithoutNetwork() {
        openCategoryTab();
        assertTrue(SecurePreferences.getPreference("52", "", app()).contains("\"category_name\":\"Parrots\""));
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int sent = server.requests().size();
        RecyclerView top = openCategoryTab();
        assertEquals("Videos", texts(top).get(0));
        // An unchanged request count shows the second launch drew the tree from the cached
        // preference alone.
        assertEquals(sent, server.requests().size());
    }

    private static String last(String endpoint) {
        // reduce((a, b) -> b) keeps the last matching request, and get throws if none matched,
        // which fails the test.
        return server.requests().stream().filter(r -> r.contains(endpoint)).reduce((a, b) -> b).get();
    }
}
