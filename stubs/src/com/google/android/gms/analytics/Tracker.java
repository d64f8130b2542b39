// Stand-in for Google Analytics' Tracker (not served here): keeps the parameters set on it (e.g.
// the screen "&cd" and custom dimensions "&cd1".."&cd3") and logs each hit sent with them under
// the tag "AnalyticsStandIn".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {

    private final Map<String, String> parameters = new LinkedHashMap<>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        parameters.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new LinkedHashMap<>(parameters);
        merged.putAll(hit);
        // Only logged here; the real Tracker sends the hit to Google Analytics.
        Log.i("AnalyticsStandIn", "hit " + merged);
    }
}
