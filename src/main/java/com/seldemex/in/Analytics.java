package com.seldemex.in;

import android.app.Application;

import com.galrotor.in.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application object. Every screen casts getApplication() to this class to reach the one
 * Analytics tracker.
 */
public class Analytics extends Application {
    private Tracker mTracker;

    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
