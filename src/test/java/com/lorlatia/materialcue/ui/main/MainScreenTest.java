/*
 * Checks the main screen's overlay list: the tiles a first start shows, what the special first
 * tile offers in each state, and how tiles stop and pin overlays. It also checks how a
 * configuration that fails to build is shown. Each test builds a new Device, launches the main
 * activity with its launcher intent, and keeps the list so tiles can be found by child index. The
 * tall screen qualifier keeps every tile laid out as a child. State held outside views, such as
 * the overlay window's drawing and tile thumbnails, is read from private fields by reflection, and
 * flags are read from the content provider.
 */
package com.lorlatia.materialcue.ui.main;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.rhythm.OverlayRhythmCache;
import com.lorlatia.materialcue.service.CueDatabaseService;
import com.lorlatia.materialcue.service.MaterialCueOverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class MainScreenTest {

    private Device device;
    private MainActivity activity;
    private RecyclerView list;

    private void start() {
        device = new Device();
        activity = device.launch(MainActivity.class, device.launcherIntent()).get();
        list = activity.findViewById(R.id.recycler);
    }

    @Test
    public void firstStartListsTheEightDefaultOverlaysWithThumbnails() throws Exception {
        start();
        // The titles array holds title and subtitle pairs, so system tile i uses entries 2i and
        // 2i+1. For example, i = 0 at child 2 reads entries 0 and 1.
        String[] titles = activity.getResources().getStringArray(R.array.system_overlays_titles_subtitles);
        // There are eleven children: the permission primer at 0, No overlay at 1, the eight system
        // tiles at 2 to 9 and Add overlay at 10.
        assertEquals(11, list.getChildCount());
        assertNotNull("permission primer", list.getChildAt(0).findViewById(R.id.action_button));
        assertEquals("No overlay", title(1));
        for (int i = 0; i < 8; i++) {
            View tile = list.getChildAt(2 + i);
            assertEquals(titles[2 * i], title(2 + i));
            assertEquals(titles[2 * i + 1], ((TextView) tile.findViewById(R.id.overlay_subtitle)).getText().toString());
            assertNotNull("thumbnail", thumbnail(tile));
        }
        assertEquals("Add overlay", title(10));
    }

    @Test
    public void primerTileOpensTheOverlayPermissionScreen() {
        start();
        list.getChildAt(0).findViewById(R.id.action_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The permission screen is opened for this package through a package: data URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void noOverlayStopsTheServiceAndSevenTapsBringBackThePreviewOffer() throws Exception {
        // The permission is granted first, so the special first tile starts in the state the loop
        // expects.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        list.getChildAt(1).performClick(); // Standard
        device.settle();
        // Each of seven taps on the first child stops the overlay service, and position 0 keeps
        // view type -2 before every tap. Only after the seventh tap does it become -6, the
        // try-remote offer.
        for (int tap = 1; tap <= 7; tap++) {
            assertEquals("offer hidden before the seventh tap", -2, list.getAdapter().getItemViewType(0));
            list.getChildAt(0).performClick();
            device.settle();
            Intent stopped = shadowOf(activity).getNextStoppedService();
            assertEquals(MaterialCueOverlayService.class.getName(), stopped.getComponent().getClassName());
        }
        // The service's private window and its background are read by reflection; a null overlay
        // there means nothing is drawn after the stops.
        Field window = MaterialCueOverlayService.class.getDeclaredField("mOverlayWindow");
        window.setAccessible(true);
        Object background = field(window.get(device.overlayService), "background");
        assertNull("nothing drawn", field(background, "overlay"));

        assertEquals("try remote", -6, list.getAdapter().getItemViewType(0));
        assertEquals(activity.getString(R.string.try_remote_action),
                ((TextView) list.getChildAt(0).findViewById(R.id.action_button)).getText().toString());
    }

    @Test
    public void toggleButtonPinsAndUnpinsAndLongPressExplainsIt() throws Exception {
        start();
        // The fourth child's toggle starts fully opaque. A tap makes it 0x4D and clears bit 0 of
        // the Typography row's flags, and a second tap sets the bit again.
        ImageButton toggle = list.getChildAt(3).findViewById(R.id.toggle_active);
        assertEquals(0xFF, toggle.getImageAlpha());
        toggle.performClick();
        device.settle();
        assertEquals(0, flags("Typography") & 1);
        toggle = list.getChildAt(3).findViewById(R.id.toggle_active);
        assertEquals(0x4D, toggle.getImageAlpha());
        toggle.performClick();
        device.settle();
        assertEquals(1, flags("Typography") & 1);

        // A long press explains the toggle with the pin toast.
        toggle.performLongClick();
        assertEquals(activity.getString(R.string.pin_to_loop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void specialTileGoesToPermissionThenInstructionsThenConnectedThenTryRemote() {
        start();
        Preferences.dismissAnnouncementFor(activity, "remote_instructions", 0);
        device.app.setRemoteFlag(true);
        // The special tile's view type follows a fixed precedence: missing permission (-1) wins
        // even while the remote flag is on.
        assertEquals("no permission comes first", -1, list.getAdapter().getItemViewType(0));

        ShadowSettings.setCanDrawOverlays(true);
        // After the permission is granted and the flag is set again, the instructions tile (-5)
        // shows until its dismiss button is tapped. The connected tile (-4) then takes its place.
        device.app.setRemoteFlag(true);
        assertEquals("instructions", -5, list.getAdapter().getItemViewType(0));
        device.settle();
        list.getChildAt(0).findViewById(R.id.dismiss_button).performClick();
        assertEquals("connected", -4, list.getAdapter().getItemViewType(0));

        // With the flag off the offer is put off (-2) until the try_preview announcement is
        // dismissed. Then try remote (-6) appears, and dismissing it returns to -2.
        device.app.setRemoteFlag(false);
        assertEquals("offer put off on first start", -2, list.getAdapter().getItemViewType(0));
        Preferences.dismissAnnouncementFor(activity, "try_preview", 0);
        device.app.setRemoteFlag(false);
        assertEquals("try remote", -6, list.getAdapter().getItemViewType(0));
        device.settle();
        list.getChildAt(0).findViewById(R.id.dismiss_button).performClick();
        assertEquals(-2, list.getAdapter().getItemViewType(0));
    }

    @Test
    public void aConfigThatFailsShowsTheFallbackMarkOnItsTileAndTheServiceErrorToast() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        // An overlay configured as wobble is created through the database service and, once
        // settled, shows as child 9.
        Overlay broken = new Overlay();
        broken.title = "Broken";
        broken.config = "wobble";
        broken.flags = 3;
        CueDatabaseService.startCreate(activity, broken);
        device.settle();

        View tile = list.getChildAt(9);
        assertEquals("Broken", title(9));
        // A different overlay, with its own id and config, is asked for its rhythm. assertSame
        // shows the broken tile's thumbnail is that very object, the shared fallback mark, not one
        // built for this overlay.
        Overlay other = new Overlay();
        other.id = 99;
        other.config = "keyline";
        assertSame("fallback mark", OverlayRhythmCache.getInstance(activity).getRhythm(other, 0), thumbnail(tile));

        // Tapping the broken tile shows the custom inflation error toast and leaves the overlay
        // window with nothing drawn.
        tile.performClick();
        device.settle();
        assertEquals(activity.getString(R.string.inflation_error_custom), ShadowToast.getTextOfLatestToast());
        Field window = MaterialCueOverlayService.class.getDeclaredField("mOverlayWindow");
        window.setAccessible(true);
        assertNull("nothing drawn", field(field(window.get(device.overlayService), "background"), "overlay"));
    }

    private String title(int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.overlay_title)).getText().toString();
    }

    /**
     * System rows store the title as the pair index, so the array position is halved: a title at
     * array index 4 is queried as title "2". A title missing from the array gives -1 / 2, which is
     * 0 in integer division, so row "0" is queried. The cursor is closed by try-with-resources.
     */
    private int flags(String title) {
        String[] titles = activity.getResources().getStringArray(R.array.system_overlays_titles_subtitles);
        int index = java.util.Arrays.asList(titles).indexOf(title) / 2;
        try (android.database.Cursor cursor = activity.getContentResolver().query(
                com.lorlatia.materialcue.data.MaterialCueContract.Overlays.CONTENT_URI,
                new String[] {"flags"}, "title = ?", new String[] {Integer.toString(index)}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * A tile's thumbnail is the private rhythmOverlay field of its preview view.
     */
    private static Object thumbnail(View tile) throws Exception {
        return field(tile.findViewById(R.id.overlay_preview), "rhythmOverlay");
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
