package com.seldemex.in;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrotor.in.R;

/**
 * Shows the app's name and what it does. Back removes it like any other screen.
 */
public class AboutAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_app_fragment, container, false);
    }
}
