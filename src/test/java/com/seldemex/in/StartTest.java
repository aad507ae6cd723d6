/*
 * Launches the app and checks the titles of the tab strip and which tab is selected, then opens
 * the drawer and checks its entries, and finally waits for the version check request.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;

import com.galrotor.in.R;

import org.junit.Test;

import java.util.Arrays;

/** The app starts from MyTabActivity. */
public class StartTest extends AppTest {

    @Test
    public void startShowsTabsDrawerAndChecksVersion() {
        launch();
        // The tab layout's first child is the strip that holds one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(Arrays.asList("Category", "Latest Update", "Today", "Yesterday", "Week", "Month", "Popular",
                "Most Downloaded"), texts(strip));
        // Index 1 is "Latest Update", the second title in the list above.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        activity.findViewById(R.id.iv_drawer).performClick();
        // The drawer opens with an animation, so the test waits instead of asserting at once.
        idleUntil("the drawer", () -> ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.left_drawer);
        assertEquals(Arrays.asList("MediaFiles", "Home", "Downloads", "My favorite", "Upload video", "Notifications",
                "Check Update", "Invite friends", "Feedback", "Setting", "Clear Cache", "About", "Exit"), texts(drawer));

        // The version check runs in the background, so the test waits for any request ending in
        // getversion.php.
        idleUntil("the version check", () -> server.requests().stream().anyMatch(r -> r.endsWith("getversion.php")));
    }
}
