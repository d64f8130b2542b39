/*
 * Static helpers over the default SharedPreferences, plus a check for the permission to draw
 * overlays. They store an app version marker and a per-announcement dismissal timestamp. They also
 * fill a caller's metadata map with design values such as margins and colors. Stored colors are
 * checked against a pattern, and an invalid one is reset to its default with a toast.
 */
package com.lorlatia.materialcue.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.lorlatia.materialcue.R;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helper class that provides access to Material Cue's app state data
 */
public final class Preferences {

    /**
     * Accepts #AARRGGBB or #RRGGBB hex, or a listed color name, ignoring case. gr[ae]y matches
     * gray or grey with an optional light or dark prefix, and matches() requires the whole string
     * to fit.
     */
    private static final Pattern colorPattern = Pattern.compile(
        "#[0-9A-F]{8}|" +
            "#[0-9A-F]{6}|" +
            "black|(?:light|dark)?gr[ae]y|white|red|green|blue|" +
            "yellow|cyan|magenta|aqua|fuchsia|" +
            "lime|maroon|navy|olive|purple|silver|teal",
        Pattern.CASE_INSENSITIVE);

    /*
     * SYSTEM PERMISSION AND FEATURE CONTROLS
     */

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasOverlayPermission(Context context) {
        boolean hasPermission;
        // Below Android M, no runtime check is made and the permission is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.canDrawOverlays(context);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /*
     * APP UPGRADE DATA CONTROLS
     */

    public static int getLastVersion(Context context) {
        int lastVersion = PreferenceManager.getDefaultSharedPreferences(context).getInt("last_version", -1);
        // A missing key gives -1. A stored 12, which is what saveLastVersion writes, comes back as
        // 0, and any other stored value is returned unchanged.
        return lastVersion == 12 ? 0 : lastVersion;
    }

    public static void saveLastVersion(Context context) {
        // Always stores 12, and apply() writes it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("last_version", 12)
            .apply();
    }

    /*
     * ANNOUNCEMENT CONTROLS
     */

    public static boolean isAnnouncementDue(Context context, String announcementId, boolean dismissedByDefault) {
        // Keys are the prefix plus the announcement id. With no record, dismissedByDefault picks
        // Long.MAX_VALUE (never due) or 0 (due at once).
        long dismissedUntil = PreferenceManager.getDefaultSharedPreferences(context).getLong("annc_dism_until." +
            announcementId, dismissedByDefault ? Long.MAX_VALUE : 0L);
        // Due once the stored moment has passed; an exact match also counts as due.
        return dismissedUntil <= System.currentTimeMillis();
    }

    public static void dismissAnnouncement(Context context, String announcementId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("annc_dism_until." + announcementId, Long.MAX_VALUE).apply();
    }

    public static void dismissAnnouncementFor(Context context, String announcementId, int minutes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("annc_dism_until." + announcementId, System.currentTimeMillis() + minutes * 60000L)
            .apply();
    }

    /*
     * DESIGN SETTINGS CONTROLS
     */

    public static void putDesignSettings(Context context, Map<String, String> metadata) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Tablet keylines widen the margins from 16dp/72dp to 24dp/80dp.
        boolean tablet = prefs.getBoolean("use_tablet_keylines", false);
        metadata.put("@edge_margin", tablet ? "24dp" : "16dp");
        metadata.put("@content_margin", tablet ? "80dp" : "72dp");
        metadata.put("@keyline_thickness", "1dp");

        String gridColor = prefs.getString("default_grid_color", "#800091EA");
        // A valid stored color is copied as it is. Otherwise a warning is logged, a toast is
        // shown, the preference is overwritten with the default so the next call does not warn
        // again, and the default is put.
        if (colorPattern.matcher(gridColor).matches()) {
            metadata.put("@grid_lines_color", gridColor);
        } else {
            Log.w("MaterialCuePreferences", "Invalid grid color setting, using default");
            Toast.makeText(context, R.string.invalid_color_resetting, Toast.LENGTH_SHORT).show();
            prefs.edit().putString("default_grid_color", "#800091EA").apply();
            metadata.put("@grid_lines_color", "#800091EA");
        }

        String keyColor = prefs.getString("default_keyline_color", "#60F50057");
        // Same check and reset as the grid color, applied to the keyline color.
        if (colorPattern.matcher(keyColor).matches()) {
            metadata.put("@keyline_color", keyColor);
        } else {
            Log.w("MaterialCuePreferences", "Invalid keyline color setting, using default");
            Toast.makeText(context, R.string.invalid_color_resetting, Toast.LENGTH_SHORT).show();
            prefs.edit().putString("default_keyline_color", "#60F50057").apply();
            metadata.put("@keyline_color", "#60F50057");
        }

        String ratioColor = prefs.getString("default_ratio_color", "#B03F51B5");
        // Same check and reset, applied to the ratio keyline color.
        if (colorPattern.matcher(ratioColor).matches()) {
            metadata.put("@ratio_keyline_color", ratioColor);
        } else {
            Log.w("MaterialCuePreferences", "Invalid ratio color setting, using default");
            Toast.makeText(context, R.string.invalid_color_resetting, Toast.LENGTH_SHORT).show();
            prefs.edit().putString("default_ratio_color", "#B03F51B5").apply();
            metadata.put("@ratio_keyline_color", "#B03F51B5");
        }

        String fillColor = prefs.getString("default_fill_color", "#400091EA");
        // Same check and reset, applied to the fill color.
        if (colorPattern.matcher(fillColor).matches()) {
            metadata.put("@fill_color", fillColor);
        } else {
            Log.w("MaterialCuePreferences", "Invalid fill color setting, using default");
            Toast.makeText(context, R.string.invalid_color_resetting, Toast.LENGTH_SHORT).show();
            prefs.edit().putString("default_fill_color", "#400091EA").apply();
            metadata.put("@fill_color", "#400091EA");
        }
    }
}
