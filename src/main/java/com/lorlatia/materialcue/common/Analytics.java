/*
 * Wraps a Google Analytics Tracker behind chainable methods that return this. Foreground and
 * background calls set the screen name on the tracker, and a screen-view hit goes out only when
 * the screen changes. Event helpers send events with an optional label or value. Custom dimensions
 * 1 to 3 follow billing state and flag changes delivered through the listener callbacks. from()
 * expects the application context to implement AnalyticsProvider.
 */
package com.lorlatia.materialcue.common;

import android.content.Context;
import android.util.Log;

import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.iab.BillingState;
import com.lorlatia.materialcue.iab.BillingStateListener;
import com.lorlatia.materialcue.service.FlagListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The comprehensive analytics facade for Material Cue. All the high-level analytics events are performed from here.
 */
public final class Analytics implements BillingStateListener, FlagListener {

    /**
     * Index i names the overlay whose id is i+1, as overlayLabel uses it; id 1 gives "Standard".
     */
    public static final String[] screenNames = {
        "Standard",
        "Typography",
        "Avatar",
        "Cards",
        "Ratio",
        "Columns",
        "Hybrid",
        "Split"
    };

    /**
     * Indexed by tier+1, so tier -1 gives "Unknown", 0 gives "Free" and 2 gives "Pro".
     */
    public static final String[] tierNames = {
        "Unknown",
        "Free",
        "Indie",
        "Pro"
    };

    private Tracker tracker;
    /**
     * Zero means no overlay is selected, and selectOverlay maps a null overlay to zero.
     */
    public long overlayId;
    /**
     * The screen of the last screen-view hit; it is null until the first enterForeground.
     */
    private String currentScreen;

    public static Analytics from(Context context) {
        // The cast throws ClassCastException when the application context does not implement
        // AnalyticsProvider.
        return ((AnalyticsProvider) context.getApplicationContext()).getAnalytics();
    }

    public Analytics(Tracker tracker) {
        this.tracker = tracker;
        Log.d("MaterialCueAnalytics", "Initialized analytics facade.");
    }

    public final Analytics enterForeground(String screenName) {
        // The screen name is set on every call so that later hits carry it, even when no new
        // screen view is sent.
        tracker.set("&cd", screenName);
        Log.d("MaterialCueAnalytics", "Gone foreground at " + screenName);
        // Entering the same screen again sends no second screen view.
        if (!screenName.equals(currentScreen)) {
            currentScreen = screenName;
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            Log.d("MaterialCueAnalytics", "Sent screen hit: " + screenName);
        }
        return this;
    }

    public final Analytics enterBackground() {
        // currentScreen is left as it is, so coming back to the same screen after the background
        // sends no new screen view.
        tracker.set("&cd", "In background");
        Log.d("MaterialCueAnalytics", "Gone background");
        return this;
    }

    public final Analytics sendEvent(String category, String action) {
        tracker.send(new HitBuilders.EventBuilder(category, action).build());
        return this;
    }

    public final Analytics sendEventWithLabel(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
        return this;
    }

    public final Analytics sendEventWithValue(String category, String action, String label, long value) {
        // The value goes out as the event-value parameter, written as a decimal string.
        tracker.send(
            new HitBuilders.EventBuilder(category, action).setLabel(label).set("&ev", Long.toString(value)).build());
        return this;
    }

    public final Analytics sendOverlayEvent(String category, String action, Overlay overlay) {
        tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(overlayLabel(overlay)).build());
        return this;
    }

    public final Analytics selectOverlay(Overlay overlay) {
        long newOverlayId = overlay != null ? overlay.id : 0L;
        // An event is sent only when the id changes, so selecting the same overlay again is not
        // counted.
        if (overlayId != newOverlayId) {
            overlayId = newOverlayId;
            sendEventWithLabel("In-app overlay management", "Overlay selected", overlayLabel(overlay));
        }
        return this;
    }

    public static String overlayLabel(Overlay overlay) {
        // A non-custom overlay's id maps to index id-1 in screenNames; id 3 gives "Avatar".
        return overlay == null ? "No overlay" :
            overlay.isCustom() ? "Custom" : screenNames[(int) (overlay.id - 1L)];
    }

    @Override
    public final void onBillingStateChanged(BillingState newBillingState) {
        // An unverified state still sets the dimensions, after a failure event labelled with the
        // state's string form.
        if (!newBillingState.verified) {
            sendEventWithLabel("Heartbeat", "Premium check failure", "Assuming " + newBillingState);
        }
        Log.d("MaterialCueAnalytics", "Premium status set: " + newBillingState);
        // Custom dimensions 1 (tier) and 2 (status label) are attached to the hits sent
        // afterwards.
        tracker.set("&cd1", tierNames[newBillingState.tier + 1]);
        tracker.set("&cd2", newBillingState.statusLabel);
    }

    @Override
    public final void onToggle(boolean newStatus) {
        // Custom dimension 3 records whether the flag is on ("Remote") or off ("Local").
        tracker.set("&cd3", newStatus ? "Remote" : "Local");
    }

    /**
     * Enables access to the Analytics object without exposing the whole application
     */
    public interface AnalyticsProvider {
        /**
         * Lets callers reach the analytics object through this interface rather than the concrete
         * application class.
         */
        Analytics getAnalytics();
    }
}
