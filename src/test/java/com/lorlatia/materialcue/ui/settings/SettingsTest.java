/*
 * Checks, under Robolectric with native drawing on a 720x1280 px screen, how settings reach the
 * running overlay and what becomes of stored colour text. The first test opens the Cards overlay
 * from the main screen's tiles, then opens SettingsActivity from the menu. After each tapped
 * setting it redraws the overlay window's RhythmDrawable into a bitmap or reads that window's
 * layout params. The second test writes raw colour text to default shared preferences and reads
 * back what Preferences.putDesignSettings makes of it.
 */
package com.lorlatia.materialcue.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.ui.main.MainActivity;
import com.lorlatia.rhythm.RhythmDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each setting changes what the overlay service draws, and the colour rule behind them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    private Device device;
    /**
     * Set only in eachSettingRedrawsTheShownOverlay, from the intent that the main screen's
     * settings menu starts; tap needs it.
     */
    private SettingsActivity settings;

    private View overlayView() {
        // Searched anew on every call among all views the shadow window manager holds, so it finds
        // whichever overlay window is current after a setting has changed it.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(device.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getBackground() instanceof RhythmDrawable) return view;
        }
        throw new AssertionError("no overlay window");
    }

    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Bounds are set to the bitmap's size so the drawable covers all of it, whatever bounds
        // the window gave it.
        overlayView().getBackground().setBounds(0, 0, 720, 1280);
        overlayView().getBackground().draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** Taps the setting; for a colour, types the text into its dialog and confirms. */
    private Preference tap(String key, String colour) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settings");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        // Clicks the row whose adapter item is this very Preference object, as a user's tap would;
        // an unknown key matches no row and nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
        }
        device.settle();
        if (colour != null) {
            // The colour dialog is taken to be the latest one shown, an AlertDialog with an
            // android.R.id.edit text field.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(android.R.id.edit)).setText(colour);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            device.settle();
        }
        return preference;
    }

    @Test
    public void eachSettingRedrawsTheShownOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        device = new Device();
        MainActivity main = device.launch(MainActivity.class, device.launcherIntent()).get();
        RecyclerView tiles = main.findViewById(R.id.recycler);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView title = tiles.getChildAt(i).findViewById(R.id.overlay_title);
            if (title != null && title.getText().toString().equals("Cards")) tiles.getChildAt(i).performClick();
        }
        device.settle();
        // Cards fills an inset 16dp (32 px) in from the left with @fill_color.
        assertEquals(0x40008feb, pixel(200, 200));
        assertEquals(0x40008feb, pixel(40, 200));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = device.launch(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).get();

        assertEquals("@fill_color=#FFFF0000", tap("default_fill_color", "#FFFF0000").getSummary());
        assertEquals(0xFFFF0000, pixel(200, 200));
        // Text that is not a colour is replaced by the default and a toast is shown, so the
        // overlay returns to its starting colour.
        assertEquals("@fill_color=#400091EA", tap("default_fill_color", "reddish").getSummary());
        assertEquals(settings.getString(R.string.invalid_color_resetting), ShadowToast.getTextOfLatestToast());
        assertEquals(0x40008feb, pixel(200, 200));

        // Tablet keylines widen the edge margin to 24dp (48 px), so x=40, which was inside the
        // fill before, now lies left of it and is transparent.
        assertEquals("@edge_margin=24dp, @content_margin=80dp", tap("use_tablet_keylines", null).getSummary());
        assertEquals(0, pixel(40, 200));

        tap("draw_over_status_bar", null);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlayView().getLayoutParams();
        // Drawing over the status bar must lay the window out in screen coordinates as a
        // system-alert window.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        tap("draw_over_notification_shade", null);
        params = (WindowManager.LayoutParams) overlayView().getLayoutParams();
        // Turning on the notification-shade setting switches the window type to system overlay.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, params.type);
    }

    @Test
    public void defaultColoursTakeHexOrNamesAndResetAnythingElse() {
        device = new Device();
        // Pairs of stored text and expected result: #AARRGGBB, #RRGGBB and colour names in either
        // case stay as typed, while other text falls back to #B03F51B5.
        String[][] cases = {
                {"#80ff00AA", "#80ff00AA"}, {"#FF0000", "#FF0000"}, {"DarkGrey", "DarkGrey"}, {"lightgray", "lightgray"},
                {"fuchsia", "fuchsia"}, {"#FFF", "#B03F51B5"}, {"#GG0000", "#B03F51B5"}, {" red", "#B03F51B5"},
                {"#FF00000", "#B03F51B5"}, {"greyish", "#B03F51B5"}};
        for (String[] colour : cases) {
            PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("default_ratio_color", colour[0]).commit();
            Map<String, String> variables = new HashMap<>();
            Preferences.putDesignSettings(device.app, variables);
            assertEquals(colour[0], colour[1], variables.get("@ratio_keyline_color"));
            // The fallback is also written back to preferences, not only put in the map; the input
            // text serves as the assertion message.
            assertEquals(colour[0], colour[1], PreferenceManager.getDefaultSharedPreferences(device.app).getString("default_ratio_color", null));
        }
    }
}
