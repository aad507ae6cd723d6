/*
 * Favours two files through the Recent tab's detail screen, going back after each, then opens My
 * favorite. It expects exactly those two rows, in the order they were favoured, and checks that
 * the second opens a detail screen whose data id is 43.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.galrotor.in.R;

import org.junit.Test;

import java.util.Arrays;

/** The Favourites screen lists the files favoured on their detail screen. */
public class FavoritesTest extends AppTest {

    @Test
    public void favouredFilesAreListedAndOpen() {
        launch();
        RecyclerView recent = null;
        // The Recent tab's list is taken from whichever attached fragment is a RecentFragment;
        // latest copies it into an effectively final local for the lambdas.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecentFragment) {
                recent = ((RecentFragment) f).file_list;
            }
        }
        RecyclerView latest = recent;
        idleUntil("the latest files", () -> rowTitles(latest).contains("ringtones_pack.zip"));
        for (String name : new String[] {"Snowy forest.jpg", "ringtones_pack.zip"}) {
            click(latest, name);
            HomeDetailFragment detail = fragment("HomeDetailFragment");
            idleUntil("the favourite button", () -> detail.getView().findViewById(R.id.iv_favorite) != null);
            detail.getView().findViewById(R.id.iv_favorite).performClick();
            activity.onBackPressed();
            // The wait for the detail's removal lets the next click land on the list, not on the
            // detail screen.
            idleUntil("the list", () -> !detail.isAdded());
        }

        clickDrawerItem("My favorite");
        RecyclerView list = (RecyclerView) fragment("MyFavoriteFragment").getView().findViewById(R.id.file_list);
        idleUntil("the rows", () -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Snowy forest.jpg", "ringtones_pack.zip"), rowTitles(list));
        click(list, "ringtones_pack.zip");
        assertEquals("43", ((HomeDetailFragment) fragment("HomeDetailFragment")).data_final.id);
    }
}
