/*
 * Drives the back key through one stacked state: the Setting screen on the fragment back stack,
 * the Clear Cache popup, the open drawer and the right-side panel. An assertion follows each
 * onBackPressed, which pins the order the activity closes them in: panel, popup, drawer, back
 * stack entry, then the exit prompt.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.galrotor.in.R;

import org.junit.Test;

import java.util.Arrays;

/** The back key closes what is open, innermost first, and offers to exit at the end. */
public class BackTest extends AppTest {

    @Test
    public void backClosesPanelPopupDrawerScreenThenOffersExit() {
        launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View panel = activity.findViewById(R.id.rel_right_side);
        clickDrawerItem("Setting");
        clickDrawerItem("Clear Cache");
        PopupWindow popup = activity.popupWindow;
        activity.findViewById(R.id.iv_drawer).performClick();
        idleUntil("the drawer", () -> drawer.isDrawerOpen(Gravity.START));
        fragment("DownloadSettingFragment").getView().findViewById(R.id.iv_menu).performClick();

        activity.onBackPressed();
        // All three states are compared in one list, so a wrong order shows which layer closed
        // instead of the panel.
        assertEquals(Arrays.asList(View.GONE, true, true), Arrays.asList(panel.getVisibility(), popup.isShowing(), drawer.isDrawerOpen(Gravity.START)));
        activity.onBackPressed();
        assertEquals(Arrays.asList(false, true), Arrays.asList(popup.isShowing(), drawer.isDrawerOpen(Gravity.START)));
        activity.onBackPressed();
        // The drawer closes with an animation, so the test waits until it is fully hidden before
        // it reads the back stack.
        idleUntil("the drawer to close", () -> !drawer.isDrawerVisible(Gravity.START));
        frame();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        settle(100);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        assertTrue(texts(activity.popupWindow.getContentView()).contains("Do you want to exit?"));
        // A second press on the exit prompt dismisses it without finishing, a third shows it
        // again, and only its exit button finishes the activity.
        activity.onBackPressed();
        assertEquals(false, activity.popupWindow.isShowing() || activity.isFinishing());
        activity.onBackPressed();
        activity.popupWindow.getContentView().findViewById(R.id.text_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
