package com.lorlatia.materialcue.service;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.lorlatia.materialcue.dto.Overlay;

/**
 * API of a controller that drives the overlay service
 */
public interface OverlayServiceApi extends SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Listener for changes reported by a controller
     */
    interface ServiceCallback {
        /**
         * Triggered when the state of the overlay changed
         *
         * @param serviceState the new state
         */
        void onStateChanged(ServiceState serviceState);

        /**
         * Triggered when a new rhythm should be displayed
         *
         * @param newRhythm new Rhythm to display
         */

        void onRhythmChanged(com.lorlatia.rhythm.RhythmOverlay newRhythm);

        /**
         * Triggered when the service must be stopped
         */
        void onStop();
    }

    /**
     * Receives a memory trim level; a controller may ignore it, as RemoteSessionController does.
     */
    void onLevel(int trimLevel);

    void onConfigurationChanged(Configuration configuration);

    /**
     * action is a service action string such as SET_OVERLAY or CONNECT_REMOTE; overlay may be
     * null.
     */
    void onOverlaySelected(String action, Overlay overlay);

    void stopService();
}
