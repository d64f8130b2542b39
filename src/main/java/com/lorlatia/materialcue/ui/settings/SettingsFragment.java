/*
 * Shows the app's preference list from an XML resource and keeps each preference's summary in step
 * with its stored value. The lifecycle methods tie this together. onCreate fills the summaries by
 * calling the change handler directly for each key that has a summary. onStart and onStop register
 * and unregister for preference changes, so edits made while the screen is visible refresh
 * summaries and send analytics events. onResume and onPause mark the screen as foreground or
 * background for analytics.
 */
package com.lorlatia.materialcue.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;

/**
 * The SettingsFragment shows the preferences menu
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays null until the end of onCreate, and the change handler checks for null, so the initial
     * summary pass in onCreate sends no events.
     */
    private Analytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Update summaries with the saved values
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // The draw_over keys are left out here because they set no summary and their events would
        // be skipped at this point anyway.
        onSharedPreferenceChanged(sharedPreferences, "default_grid_color");
        onSharedPreferenceChanged(sharedPreferences, "default_keyline_color");
        onSharedPreferenceChanged(sharedPreferences, "default_ratio_color");
        onSharedPreferenceChanged(sharedPreferences, "default_fill_color");
        onSharedPreferenceChanged(sharedPreferences, "use_tablet_keylines");

        // Initialise analytics
        analytics = Analytics.from(getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Add horizontal padding to the preference list
        int spacing = getResources().getDimensionPixelOffset(R.dimen.preferencePadding);
        // Guarded in case the superclass gives no view; the padding goes on the inner list only,
        // not on the whole container.
        if (null != result) {
            result.findViewById(android.R.id.list).setPadding(spacing, 0, spacing, 0);
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so the shared preferences stop calling back into a
        // fragment that is no longer visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name on every resume, balanced by enterBackground in onPause.
        analytics.enterForeground("Settings");
    }

    @Override
    public void onPause() {
        super.onPause();
        analytics.enterBackground();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The preference is only used in the cases that set a summary; the draw_over cases and the
        // default case never touch it.
        Preference preference = findPreference(key);

        switch (key) {
            case "use_tablet_keylines":
                // True gives the summary "@edge_margin=24dp, @content_margin=80dp"; false or unset
                // gives 16dp and 72dp.
                boolean wasSwitchedToTabletKeylines = sharedPreferences.getBoolean(key, false);
                preference.setSummary(String.format("%s=%s, %s=%s",
                        "@edge_margin", wasSwitchedToTabletKeylines ? "24dp" : "16dp",
                        "@content_margin", wasSwitchedToTabletKeylines ? "80dp" : "72dp"));
                if (analytics != null) {
                    analytics.sendEvent("Settings", wasSwitchedToTabletKeylines ? "Switched to tablet keylines" : "Switched to phone keylines");
                }
                break;
            case "draw_over_status_bar":
                if (analytics != null) {
                    boolean fullscreenEnabled = sharedPreferences.getBoolean(key, false);
                    analytics.sendEvent("Settings", fullscreenEnabled ? "Fullscreen grid turned on" : "Fullscreen grid turned off");
                }
                break;
            case "draw_over_notification_shade":
                if (analytics != null) {
                    boolean showAboveNotifications = sharedPreferences.getBoolean(key, false);
                    analytics.sendEvent("Settings", showAboveNotifications ? "Grid brought forward over notifications" : "Grid brought back behind notifications");
                }
                break;
            case "default_grid_color":
                // The fallback is used when no color has been saved yet, for example giving
                // "@grid_lines_color=#800091EA", and the same string becomes the event label.
                String gridLinesColor = sharedPreferences.getString(key, "#800091EA");
                preference.setSummary("@grid_lines_color=" + gridLinesColor);
                if (analytics != null) {
                    analytics.sendEventWithLabel("Settings", "Grid color changed", gridLinesColor);
                }
                break;
            case "default_keyline_color":
                String keylineColor = sharedPreferences.getString(key, "#60F50057");
                preference.setSummary("@keyline_color=" + keylineColor);
                if (analytics != null) {
                    analytics.sendEventWithLabel("Settings", "Keyline color changed", keylineColor);
                }
                break;
            case "default_ratio_color":
                String ratioKeylineColor = sharedPreferences.getString(key, "#B03F51B5");
                preference.setSummary("@ratio_keyline_color=" + ratioKeylineColor);
                if (analytics != null) {
                    analytics.sendEventWithLabel("Settings", "Ratio keyline color changed", ratioKeylineColor);
                }
                break;
            case "default_fill_color":
                String fillColor = sharedPreferences.getString(key, "#400091EA");
                preference.setSummary("@fill_color=" + fillColor);
                if (analytics != null) {
                    analytics.sendEventWithLabel("Settings", "Fill color changed", fillColor);
                }
                break;
            // Keys not listed above are ignored, so they produce neither a summary update nor an
            // analytics event.
            default:
                break;
        }

    }
}
