/*
 * Shares the state and callbacks common to overlay controllers: the service callback, the context,
 * and a defaults map filled by Preferences.putDesignSettings. When one of five design preference
 * keys changes, it refills that map and then calls onPreferencesChanged. On API 17 and later it
 * tracks the screen density and calls onDensityChanged, after an analytics event, when the density
 * changes. stopService clears context and callback, so subclasses must not touch either after it
 * runs.
 */
package com.lorlatia.materialcue.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.common.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Base controller methods and fields
 */
public abstract class BaseOverlayController implements OverlayServiceApi {

    protected OverlayServiceApi.ServiceCallback callback;
    protected Context context;
    protected Map<String, String> defaults;

    /**
     * Stays 0 below API 17, where onConfigurationChanged never reports a change.
     */
    private int densityDpi;

    public BaseOverlayController(Context context, OverlayServiceApi.ServiceCallback callback) {
        this.callback = callback;
        this.context = context;
        defaults = new HashMap<>();

        Preferences.putDesignSettings(context, defaults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            densityDpi = context.getResources().getConfiguration().densityDpi;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "use_tablet_keylines":
            case "default_grid_color":
            case "default_keyline_color":
            case "default_ratio_color":
            case "default_fill_color":
                // The same map instance is refilled, so code holding the defaults reference sees
                // the new values. The refill happens before the subclass hook so that the hook
                // reads fresh values.
                Preferences.putDesignSettings(context, defaults);
                onPreferencesChanged();
                break;
            default:
                break;
        }
    }

    protected abstract void onPreferencesChanged();

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Only a density difference triggers the hook; other configuration changes are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && newConfig.densityDpi != densityDpi) {
            densityDpi = newConfig.densityDpi;
            Analytics.from(context).sendEventWithLabel("Heartbeat", "Device DPI changed", Integer.toString(densityDpi));
            onDensityChanged();
        }
    }

    protected abstract void onDensityChanged();

    @Override
    public void stopService() {
        // After this, onSharedPreferenceChanged for the listed keys would pass a null context to
        // Preferences.
        context = null;
        callback = null;
    }
}
