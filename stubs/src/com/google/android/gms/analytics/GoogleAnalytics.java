// Stand-in for Google Analytics' GoogleAnalytics (not served here): gives the app's one tracker,
// which logs its hits.
package com.google.android.gms.analytics;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Tracker tracker = new Tracker();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Preconditions.checkNotNull(context);
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The default tracker. */
    public Tracker getDefaultTracker() {
        return tracker;
    }
}
