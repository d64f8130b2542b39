/*
 * Keeps one translucent full-screen View, painted by a RhythmDrawable, in the window manager above
 * other windows. It never takes focus or touches. attach() builds the window flags and type from
 * two stored preferences, adds the view the first time and only updates its layout after that.
 * detach() removes the view. The overlayAttached field decides between adding, updating and
 * removing. Both methods do nothing unless overlay permission is granted, and preference changes
 * re-run them so the new settings take effect.
 */
package com.lorlatia.materialcue.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lorlatia.materialcue.common.Preferences;

/**
 * Full-screen view that draws the overlay on top of other windows
 */
public final class OverlayWindow implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * True only between a successful addView and removeView, so attach never adds the same view
     * twice and detach never removes a view that was not added.
     */
    boolean overlayAttached = false;

    private boolean drawOverStatusBar;
    private boolean drawOverNotificationShade;

    final Context context;
    private WindowManager windowManager;
    com.lorlatia.rhythm.RhythmDrawable background;
    private View overlayView;

    public OverlayWindow(Context context) {
        this.context = context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        drawOverStatusBar = preferences.getBoolean("draw_over_status_bar", false);
        drawOverNotificationShade = preferences.getBoolean("draw_over_notification_shade", false);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        background = new com.lorlatia.rhythm.RhythmDrawable();
        overlayView = new View(context);
        overlayView.setBackground(background);
    }

    public final void detach() {
        // If permission is revoked while attached, the view is not removed and overlayAttached
        // stays true.
        if (overlayAttached && overlayView != null && Preferences.hasOverlayPermission(context)) {
            windowManager.removeView(overlayView);
            overlayAttached = false;
        }

    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("draw_over_status_bar".equals(key)) {
            // Update status bar flag and update/attach
            drawOverStatusBar = prefs.getBoolean("draw_over_status_bar", false);
            // This also attaches a view that was detached, so changing this preference shows the
            // overlay.
            attach();

        } else if ("draw_over_notification_shade".equals(key)) {
            // Update notification shade flag and detach/attach to apply the changes
            drawOverNotificationShade = prefs.getBoolean("draw_over_notification_shade", false);
            // The window type changes here, so the view is removed and added again instead of just
            // getting a layout update.
            detach();
            attach();
        }
    }

    /**
     * Returns false only when overlay permission is missing; otherwise true after either adding or
     * updating the view.
     */
    final boolean attach() {
        if (!Preferences.hasOverlayPermission(context)) {
            return false;
        }
        WindowManager.LayoutParams params;
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Example: with both preferences true, flags are NOT_FOCUSABLE | NOT_TOUCHABLE |
        // LAYOUT_IN_SCREEN and the type is TYPE_SYSTEM_OVERLAY.
        if (drawOverStatusBar) {
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        if (drawOverNotificationShade) {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                flags,
                PixelFormat.TRANSLUCENT);

        if (overlayAttached) {
            windowManager.updateViewLayout(overlayView, params);
        } else {
            windowManager.addView(overlayView, params);
            overlayAttached = true;
        }
        return true;
    }
}
