package com.seldemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.galrotor.in.R;
import com.seldemex.in.datacontainer.SecurePreferences;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A random file from either random button, and from a shake when the setting allows. */
public class RandomTest extends AppTest {

    /** Searches "song" from the activity's bar and returns the list it opens. */
    private Fragment searchSongs() {
        FragmentManager fm = activity.getSupportFragmentManager();
        activity.findViewById(R.id.iv_search).performClick();
        ((EditText) activity.findViewById(R.id.et_search)).setText("song");
        activity.findViewById(R.id.iv_search_go).performClick();
        idleUntil("the results", () -> fm.findFragmentByTag("HomeFragment") != null && fm.findFragmentByTag("HomeFragment").getView() != null
                && ((RecyclerView) fm.findFragmentByTag("HomeFragment").getView().findViewById(R.id.file_list)).getChildCount() > 0);
        return fm.findFragmentByTag("HomeFragment");
    }

    @Test
    public void bothRandomButtonsOpenARandomFile() {
        launch();
        FragmentManager fm = activity.getSupportFragmentManager();
        int from = server.requests().size();
        activity.findViewById(R.id.iv_random).performClick();
        detailTitle();
        assertEquals(1, sent(from, "random_data.php"));
        activity.onBackPressed();
        idleUntil("the detail closed", () -> fm.findFragmentByTag("HomeDetailFragment") == null);

        searchSongs().getView().findViewById(R.id.iv_random).performClick();
        detailTitle();
        assertEquals(2, sent(from, "random_data.php"));
        // The search list is dropped from under the file.
        assertNull(fm.findFragmentByTag("HomeFragment"));
        assertEquals(1, fm.getBackStackEntryCount());
    }

    @Test
    public void shakeOpensARandomFileOnlyWhenTheSettingIsOn() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer);
        launch();
        FragmentManager fm = activity.getSupportFragmentManager();
        int from = server.requests().size();
        Runnable shake = () -> {
            for (float z : new float[] {9.8f, 60}) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, z}).build());
            }
        };
        shake.run();
        settle(300);
        assertEquals(0, sent(from, "random_data.php"));
        // The shake is heard only while the app is in front.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));

        // As the Setting screen's Shake switch stores it.
        SecurePreferences.setPreferenceBoolean("Shake", true, activity);

        // A file of a search list is open when the phone is shaken.
        ((RecyclerView) searchSongs().getView().findViewById(R.id.file_list)).getChildAt(0).performClick();
        detailTitle();
        shake.run();
        shake.run();
        idleUntil("the random file in place of the list and its file", () -> fm.findFragmentByTag("HomeFragment") == null
                && fm.findFragmentByTag("HomeDetailFragment") != null && fm.getBackStackEntryCount() == 1);
        detailTitle();
        // The second shake, while the first is under way, asks for nothing more.
        assertEquals(1, sent(from, "random_data.php"));
    }
}
