// Stand-in for Google Analytics' GoogleAnalytics (not served here): gives the app's one tracker,
// which logs its hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Tracker tracker = new Tracker();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        com.google.android.gms.common.internal.b.a(context);
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The default tracker. */
    public Tracker b() {
        return tracker;
    }
}
