/*
 * Shows the download settings screen, loading stored values from SecurePreferences into three
 * toggles and three labels, and shows a banner ad. Tapping a row changes one setting: the path row
 * opens a DirectoryChooserFragment, and the max-download and new-task rows open popup menus. Each
 * choice writes the new value back under the same key it was read from and refreshes the label.
 * Toggle changes all go through onCheckedChanged. The chooser reports back through
 * onSelectDirectory or onCancelChooser, and both dismiss mDialog, so the path row must have been
 * tapped first.
 */
package com.seldemex.in;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrotor.in.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.seldemex.in.datacontainer.SecurePreferences;
import com.seldemex.in.option.DirectoryChooserFragment;
import com.seldemex.in.providers.downloads.Constants;

public class DownloadSettingFragment extends Fragment implements DirectoryChooserFragment.OnFragmentInteractionListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These view references are assigned in onCreateView and are only usable after it has run.
     */
    TextView current_path, current_max_count, current_newtask;
    ToggleButton toogle_auto_reconnect, toogle_notification, toogle_shake;
    /**
     * Replaced with a new dialog on each tap of the path row, then dismissed by whichever chooser
     * callback fires.
     */
    private DirectoryChooserFragment mDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.downloaded_setting, container, false);

        AdView adViewtop = (AdView) v.findViewById(R.id.adViewtop);
        AdRequest adRequesttop = new AdRequest.Builder().build();
        adViewtop.loadAd(adRequesttop);
        // The host activity must be a MyTabActivity; the reference is final so the delayed
        // Runnable can capture it.
        final MyTabActivity activity = (MyTabActivity) getActivity();
        Handler handler = new Handler();
        // Posts to the main thread and runs once, 1 * 1000 = 1000 ms after the view is created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.mInterstitialAd.isLoaded();
            }
        }, 1 * 1000);
        v.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes the instance registered under the tag "DownloadSettingFragment"
                // with the reverse slide animation, then pops the back stack; the cast needs the
                // fragment to have been added with that tag.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.back_slide_in, R.anim.back_slide_out);
                DownloadSettingFragment oldTestFragment = (DownloadSettingFragment) getFragmentManager().findFragmentByTag("DownloadSettingFragment");
                transaction.remove(oldTestFragment);
                transaction.commit();

                getFragmentManager().popBackStack();
            }
        });
        v.findViewById(R.id.iv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyTabActivity) getActivity()).callRightSide();
            }
        });
        current_path = (TextView) v.findViewById(R.id.current_path);
        toogle_auto_reconnect = (ToggleButton) v.findViewById(R.id.toogle_auto_reconnect);
        toogle_notification = (ToggleButton) v.findViewById(R.id.toogle_notification);
        toogle_shake = (ToggleButton) v.findViewById(R.id.toogle_shake);
        // When nothing is stored yet, auto reconnect and notification default to on and shake
        // defaults to off.
        toogle_auto_reconnect.setChecked(SecurePreferences.getPreferenceBoolean("AutoReConnect", true, getActivity()));
        toogle_notification.setChecked(SecurePreferences.getPreferenceBoolean("Notification", true, getActivity()));
        toogle_shake.setChecked(SecurePreferences.getPreferenceBoolean("Shake", false, getActivity()));
        // Listeners are attached only after the initial setChecked calls, so loading the stored
        // state does not fire onCheckedChanged and rewrite the preferences.
        toogle_auto_reconnect.setOnCheckedChangeListener(this);
        toogle_notification.setOnCheckedChangeListener(this);
        toogle_shake.setOnCheckedChangeListener(this);
        current_max_count = (TextView) v.findViewById(R.id.current_max_count);
        current_newtask = (TextView) v.findViewById(R.id.current_newtask);
        // The stored count is an int and is shown as text; 6 is the default when unset, the
        // largest value the popup offers.
        current_max_count.setText(String.valueOf(SecurePreferences.getPreferenceInt("Max_Count", 6, getActivity())));
        // The stored value is the localized display text itself, so the label shows exactly what
        // was saved.
        current_newtask.setText(SecurePreferences.getPreference("New_Task", getString(R.string.always_ask), getActivity()));
        // The default path is the external storage root plus "/whatsappvideos", the same default
        // used in onSelectDirectory.
        current_path.setText(SecurePreferences.getPreference("PATH", Environment.getExternalStorageDirectory().getAbsolutePath() + "/whatsappvideos", getActivity()));
        v.findViewById(R.id.rel_defaultpath).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is created with the app name and a null second argument, and this
                // fragment is set as its listener.
                mDialog = DirectoryChooserFragment.newInstance(getString(R.string.app_name), null);
                mDialog.setDirectoryChooserListener(DownloadSettingFragment.this);
                // ......show dialog .....
                mDialog.show(getFragmentManager(), null);
            }
        });
        v.findViewById(R.id.rel_maxdownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show popup
                PopupMenu popup = new PopupMenu(getActivity(), current_max_count);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.max_download_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each menu id maps to a count from 1 to 6; any other id changes nothing,
                        // yet the click is still reported as handled.
                        switch (item.getItemId()) {
                            case R.id.action_one:
                                setMaxItem(1);
                                break;
                            case R.id.action_two:
                                setMaxItem(2);
                                break;
                            case R.id.action_three:
                                setMaxItem(3);
                                break;
                            case R.id.action_four:
                                setMaxItem(4);
                                break;
                            case R.id.action_five:
                                setMaxItem(5);
                                break;
                            case R.id.action_six:
                                setMaxItem(6);
                                break;
                        }
                        return true;
                    }

                    // update data
                    public void setMaxItem(int count) {
                        SecurePreferences.setPreferenceInt("Max_Count", count, getActivity());
                        Constants.MAX_COUNT = count;
                        current_max_count.setText(String.valueOf(count));
                    }
                });
                popup.show();

            }
        });
        v.findViewById(R.id.rel_newtask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show popup
                PopupMenu popup = new PopupMenu(getActivity(), current_newtask);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.new_task_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The three options store their localized strings, for example the
                        // play_directly string, rather than an id or code.
                        switch (item.getItemId()) {
                            case R.id.action_always_ask:
                                setNewTask(getString(R.string.always_ask));
                                break;
                            case R.id.action_download_diretly:
                                setNewTask(getString(R.string.download_directly));
                                break;
                            case R.id.action_play_directly:
                                setNewTask(getString(R.string.play_directly));
                                break;
                        }
                        return true;
                    }

                    // update data
                    public void setNewTask(String current) {
                        SecurePreferences.setPreference("New_Task", current, getActivity());
                        current_newtask.setText(current);
                    }
                });
                popup.show();
            }
        });


        // Send data to Analytics Tracker
        Tracker t = ((Analytics) getActivity().getApplication()).getTracker();
        t.setScreenName("Setting Screen");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        return v;
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        SecurePreferences.setPreference("PATH", path, getActivity());
        current_path.setText(SecurePreferences.getPreference("PATH", Environment.getExternalStorageDirectory().getAbsolutePath() + "/whatsappvideos", getActivity()));
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        // Cancelling only closes the dialog; the stored path and the label stay unchanged.
        mDialog.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.toogle_auto_reconnect) {
            SecurePreferences.setPreferenceBoolean("AutoReConnect", isChecked, getActivity());
            toogle_auto_reconnect.setChecked(isChecked);
        } else if (buttonView.getId() == R.id.toogle_notification) {
            SecurePreferences.setPreferenceBoolean("Notification", isChecked, getActivity());
            toogle_notification.setChecked(isChecked);
        } else if (buttonView.getId() == R.id.toogle_shake) {
            SecurePreferences.setPreferenceBoolean("Shake", isChecked, getActivity());
            toogle_shake.setChecked(isChecked);
        }
    }
}
