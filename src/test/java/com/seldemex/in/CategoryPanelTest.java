/*
 * Checks the right-side category panel that the Setting screen's menu button opens. A row with
 * children opens a SubChooseCategoryFragment on the back stack. A leaf hides the panel, removes
 * the Setting screen and loads that category's files into HomeFragment's list.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.galrotor.in.R;
import com.seldemex.in.datacontainer.SecurePreferences;

import org.junit.Test;

import java.util.Arrays;

/** The right-side category panel. */
public class CategoryPanelTest extends AppTest {

    /** Waits for the categories the Category tab asks for at start, then opens the panel from the Setting screen. */
    private ListView openPanel() {
        launch();
        // The panel's rows are asserted against the stored category reply, so the test waits for
        // this preference to be saved before it opens the Setting screen.
        idleUntil("the categories", () -> !SecurePreferences.getPreference("52", "", app()).isEmpty());
        clickDrawerItem("Setting");
        fragment("DownloadSettingFragment").getView().findViewById(R.id.iv_menu).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_right_side).getVisibility());
        ListView panel = (ListView) activity.findViewById(R.id.lv_right_side);
        idleUntil("the panel rows", () -> panel.getChildCount() > 0);
        return panel;
    }

    @Test
    public void panelListsCategoriesAndALeafOpensItsFiles() {
        ListView panel = openPanel();
        // Each name here is followed by a bare count, while the Category tab shows the same counts
        // in brackets.
        assertEquals(Arrays.asList("Videos", "16", "Apps", "4", "Music", "9", "Pictures", "7", "Documents", "9"), texts(panel));
        click(panel, "Apps");
        assertEquals(View.GONE, activity.findViewById(R.id.rel_right_side).getVisibility());
        RecyclerView files = (RecyclerView) ((HomeFragment) fragment("HomeFragment")).file_list;
        idleUntil("the files", () -> files.getChildCount() == 4);
        assertEquals(Arrays.asList("night_mode.apk", "song_finder.apk", "party_planner.apk", "flashlight_pro.apk"), rowTitles(files));
        // Opening a leaf's files replaces the Setting screen, so its tag no longer finds a
        // fragment.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("DownloadSettingFragment"));
    }

    @Test
    public void aRowWithChildrenOpensThem() {
        click(openPanel(), "Videos");
        View sub = fragment("SubChooseCategoryFragment").getView();
        RecyclerView list = (RecyclerView) sub.findViewById(R.id.choose_category_list);
        idleUntil("the children", () -> list.getChildCount() == 2);
        // The sub screen's texts start with the parent's name, followed by each child's name and
        // its bracketed count.
        assertEquals(Arrays.asList("Videos", "Funny", "[6]", "Nature", "[10]"), texts(sub));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
