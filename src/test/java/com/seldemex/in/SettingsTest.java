/*
 * Tests the Setting screen. Each of its three toggles is clicked once, two popup menus set the
 * maximum number of downloads and the new-task behaviour, and the folder chooser dialog creates
 * and picks a folder. The screen's texts and the stored PATH are checked, and a second launch must
 * read them all back, MAX_COUNT included. Cancelling the chooser or pressing back in it must leave
 * the shown path and the stored preference untouched.
 */
package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrotor.in.R;
import com.seldemex.in.providers.downloads.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** The settings screen saves its choices and shows them again. */
public class SettingsTest extends AppTest {

    private View openSettings() {
        clickDrawerItem("Setting");
        return fragment("DownloadSettingFragment").getView();
    }

    /** Opens the row's popup menu and picks the entry with the title. */
    private void pick(View screen, int row, String title) {
        // Opens the popup, whose content view is read as a ListView of menu items.
        screen.findViewById(row).performClick();
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Clicks every entry whose title matches; if none matches, nothing is clicked and the
            // assertions that follow fail.
            if (title.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** The folder chooser's dialog, opened from the folder row. */
    private View openChooser(View screen) {
        screen.findViewById(R.id.rel_defaultpath).performClick();
        // Gives the dialog time to open before it is read as the latest one.
        settle(100);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void choicesAreSavedShownAndReadAtStart() {
        launch();
        View screen = openSettings();
        for (int id : new int[] {R.id.toogle_auto_reconnect, R.id.toogle_notification, R.id.toogle_shake}) {
            screen.findViewById(id).performClick();
        }
        pick(screen, R.id.rel_maxdownload, "3");
        // Picking "3" changes Constants.MAX_COUNT at once, not only at the next start.
        assertEquals(3, Constants.MAX_COUNT);
        pick(screen, R.id.rel_newtask, "Download directly");

        View chooser = openChooser(screen);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // New folder and then Up leave the chooser on the root folder, whose list shows the new
        // folder, MediaFiles.
        click(chooser, "New folder");
        click(chooser, "Up");
        // The folder list is the second child of the parent of the view that shows the root path.
        ListView folders = (ListView) ((ViewGroup) withText(chooser, root).getParent()).getChildAt(1);
        assertEquals("MediaFiles", folders.getItemAtPosition(0));
        folders.performItemClick(null, 0, 0);
        click(chooser, "Choose");
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        // After one click each, Auto reconnect and Notification read OFF and Shake reads ON.
        assertEquals(Arrays.asList("Setting", "Download folder", root + "/MediaFiles", "Maximum downloads at once", "3", "New task",
                "Download directly", "Auto reconnect", "OFF", "Notification", "OFF", "Shake for random", "ON"), texts(screen));
        assertEquals(root + "/MediaFiles", PreferenceManager.getDefaultSharedPreferences(app()).getString("PATH", null));

        activity.finish();
        // MAX_COUNT is changed before the relaunch, so reading 3 afterwards shows that the launch
        // reloads it from storage.
        Constants.MAX_COUNT = 6;
        launch();
        assertEquals(3, Constants.MAX_COUNT);
        // screen is still the first Setting view, so its texts are compared with those of the
        // newly opened screen.
        assertEquals(texts(screen), texts(openSettings()));
    }

    @Test
    public void cancelOrBackLeavesTheFolder() {
        launch();
        View screen = openSettings();
        String before = ((TextView) screen.findViewById(R.id.current_path)).getText().toString();
        View chooser = openChooser(screen);
        click(chooser, "New folder");
        click(chooser, "Cancel");
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        click(openChooser(screen), "Up");
        // A cancel is what the back key does to the dialog.
        ShadowDialog.getLatestDialog().cancel(); // the back key on the dialog
        settle(100);
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, ((TextView) screen.findViewById(R.id.current_path)).getText().toString());
        // A null PATH shows that nothing was stored.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app()).getString("PATH", null));
    }
}
