/*
 * Exercises MaterialCueOverlayService end to end through main-screen tile taps, notification
 * action intents, memory and configuration callbacks, and a ServiceNotifier fed states directly.
 * Device supplies the service, and settle() drains pending work after each step. tapTile launches
 * the activity controller lazily, and the controller is paused and stopped whenever the
 * notification must appear. What is drawn is read by reflection from the service's mOverlayWindow
 * and its background's overlay field. The notification is always looked up under id 1.
 */
package com.lorlatia.materialcue.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class OverlayServiceTest {

    private Device device;
    private MaterialCueOverlayService service;
    /**
     * Null until launch. tapTile launches on first use, so tests that only send intents never
     * start the activity.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void grantPermission() {
        // Runs before each test, so every test starts with the draw-over-apps permission granted
        // and a fresh Device whose overlayService all the helpers use.
        ShadowSettings.setCanDrawOverlays(true);
        device = new Device();
        service = device.overlayService;
    }

    @Test
    public void tappingATileDrawsItOverTheScreenAndPostsItsNotification() throws Exception {
        tapTile("Typography");
        OverlayWindow window = window();
        assertTrue(window.overlayAttached);
        assertNotNull(drawn());
        assertNull("no notification while the app is on screen", notification());

        // The notification is only expected once the activity has left the screen; settle lets the
        // service react before the check.
        main.pause().stop();
        device.settle();
        // Typography is the second of the eight looped tiles, which gives this sub text.
        assertNotification("Typography", "Overlay 2 of 8", "Hide", "Next");
    }

    @Test
    public void notificationActionsHideShowLoopPinnedGoBackAndStop() throws Exception {
        launch();
        // Unpinning Avatar takes it out of the loop, so the count drops from 8 to 7 and Split
        // becomes position 7.
        tile("Avatar").findViewById(R.id.toggle_active).performClick(); // unpin: out of the loop
        device.settle();
        tapTile("Split");
        main.pause().stop();
        device.settle();
        assertNotification("Split", "Overlay 7 of 7", "Hide", "Next");

        press("Hide");
        assertNull(drawn());
        // While the overlay is hidden, the notification has no sub text and offers only Show.
        assertNotification("Overlay hidden", null, "Show");
        press("Show");
        assertNotNull(drawn());
        assertNotification("Split", "Overlay 7 of 7", "Hide", "Next");
        press("Next");
        // Next wraps from position 7 back to 1.
        assertNotification("Standard", "Overlay 1 of 7", "Hide", "Next");
        press("Next");
        assertNotification("Typography", "Overlay 2 of 7", "Hide", "Next");

        main.restart().resume();
        tapTile("Avatar"); // not pinned: shown outside the loop
        main.pause().stop();
        device.settle();
        // An overlay outside the loop shows no position and offers Back to loop in place of Next.
        assertNotification("Avatar", null, "Hide", "Back to loop");
        press("Back to loop");
        // Back to loop returns to the loop position that was left, Typography at 2 of 7, not to
        // the first item.
        assertNotification("Typography", "Overlay 2 of 7", "Hide", "Next");

        // Delivers the notification's deleteIntent, as dismissing it would, and the service must
        // then stop itself.
        service.startService(shadowOf(notification().deleteIntent).getSavedIntent());
        device.settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // the system destroys the stopped, unbound service
        // Destruction must detach the overlay window and remove the notification.
        assertFalse(window().overlayAttached);
        assertNull(notification());
    }

    @Test
    public void trimMemoryAndDensityChangeReinflate() throws Exception {
        tapTile("Standard"); // drawn before the loop has loaded: not cached
        // This second tap, made after the loop has loaded, is the one that caches, so the third
        // tap must return the same drawn object.
        tapTile("Standard");
        Object standard = drawn();
        tapTile("Standard");
        assertSame("cached while memory lasts", standard, drawn());

        // RUNNING_LOW drops the cache, so the next tap inflates a new object.
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        tapTile("Standard");
        Object afterTrim = drawn();
        assertNotSame(standard, afterTrim);

        Configuration configuration = new Configuration(service.getResources().getConfiguration());
        // Only densityDpi differs from the current configuration, so the redraw checked below
        // comes from the density change alone, without another tap.
        configuration.densityDpi = 480;
        service.onConfigurationChanged(configuration);
        assertNotSame("redrawn at once for the new density", afterTrim, drawn());
    }

    @Test
    public void actionsFromAnOldNotificationWaitForTheLoopToLoad() throws Exception {
        // After the system killed the service, a fresh controller gets the notification's intents.
        send("com.lorlatia.materialcue.action.NEXT_OVERLAY", null);
        // The service starts cold from an intent; NEXT with nothing shown yet lands on the first
        // loop item once the loop loads.
        assertNotification("Standard", "Overlay 1 of 8", "Hide", "Next");

        // Stopping between cases makes each following action reach a service that was just told to
        // stop.
        send("com.lorlatia.materialcue.action.STOP_SERVICE", null);
        Overlay avatar = new Overlay();
        avatar.id = 3;
        avatar.title = "Avatar";
        avatar.config = "keyline distance=16dp from=left";
        avatar.flags = 1;
        send("com.lorlatia.materialcue.action.SHOW_OVERLAY", avatar);
        assertNotification("Avatar", "Overlay 3 of 8", "Hide", "Next");

        send("com.lorlatia.materialcue.action.STOP_SERVICE", null);
        send("com.lorlatia.materialcue.action.RESTORE_OVERLAY", null);
        // RESTORE without an overlay extra also comes back to Standard, the first loop item.
        assertNotification("Standard", "Overlay 1 of 8", "Hide", "Next");

        send("com.lorlatia.materialcue.action.STOP_SERVICE", null);
        send("com.lorlatia.materialcue.action.HIDE_OVERLAY", avatar);
        // HIDE sent to a stopped service with this overlay ends with an action-less notification,
        // and the service stops itself.
        assertNotification("The overlay could not be drawn", null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notifierShowsSelectedAndPreviewStatesAndStaysQuietWhileSuppressed() {
        // Built directly on the service, so it posts under the same id 1 that notification()
        // reads.
        ServiceNotifier notifier = new ServiceNotifier(service);
        Overlay overlay = new Overlay();
        overlay.title = "";
        // The tests show the mode set by the number: with an overlay, 2 shows its title with Hide,
        // 5 shows Previewing plus the title with Hide preview, and 0 removes the notification.
        ServiceState selected = new ServiceState(2);
        selected.overlay = overlay;
        notifier.onStateChanged(selected);
        // An empty title is shown as Untitled overlay.
        assertNotification("Untitled overlay", null, "Hide");

        overlay.title = "Draft";
        ServiceState preview = new ServiceState(5);
        preview.overlay = overlay;
        notifier.onStateChanged(preview);
        assertNotification("Previewing Draft", null, "Hide preview");
        Intent hidePreview = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        assertEquals("com.lorlatia.materialcue.action.SET_OVERLAY", hidePreview.getAction());
        // Hide preview sends SET_OVERLAY with no extras at all.
        assertNull(hidePreview.getExtras());

        // suppressed is a plain field. While it is true, even state 0 leaves the earlier
        // notification posted; once it is false, the same state removes it.
        notifier.suppressed = true;
        notifier.onStateChanged(new ServiceState(0));
        assertNotNull("suppressed: left as it was", notification());
        notifier.suppressed = false;
        notifier.onStateChanged(new ServiceState(0));
        assertNull(notification());
    }

    // Helpers

    private void launch() {
        main = device.launch(MainActivity.class, device.launcherIntent());
    }

    private View tile(String title) {
        RecyclerView list = main.get().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.overlay_title);
            // Tiles without an overlay_title view, such as special tiles, are skipped, and
            // contentEquals compares against the view's CharSequence.
            if (view != null && title.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + title);
    }

    private void tapTile(String title) {
        // The first tapTile in a test also launches the activity, so that tap can happen before
        // the service's loop has loaded.
        if (main == null) {
            launch();
        }
        tile(title).performClick();
        device.settle();
    }

    private void send(String action, Overlay overlay) {
        // The extra is put even when overlay is null, so every intent carries the key, possibly
        // with a null value.
        service.startService(new Intent(service, MaterialCueOverlayService.class).setAction(action)
                .putExtra("com.lorlatia.materialcue.extra.OVERLAY", overlay));
        device.settle();
    }

    private void press(String label) {
        for (Notification.Action action : notification().actions) {
            if (label.contentEquals(action.title)) {
                // The action's saved intent is delivered straight to the service, as the system
                // would do on a press.
                service.startService(shadowOf(action.actionIntent).getSavedIntent());
                device.settle();
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    private Notification notification() {
        // Id 1 is where the service's notification is expected; null means none is showing.
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void assertNotification(String text, String subText, String... actions) {
        Notification notification = notification();
        assertNotNull(notification);
        assertEquals(text, String.valueOf(shadowOf(notification).getContentText()));
        // Sub text is compared as a String or null, so callers pass null when no sub text may be
        // present.
        assertEquals(subText, notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) == null
                ? null : notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // A null actions array counts as zero actions, and titles must match in order.
        int count = notification.actions == null ? 0 : notification.actions.length;
        assertEquals(actions.length, count);
        for (int i = 0; i < count; i++) {
            assertEquals(actions[i], notification.actions[i].title.toString());
        }
    }

    private OverlayWindow window() throws Exception {
        return (OverlayWindow) field(service, "mOverlayWindow");
    }

    /** The rhythm the overlay window's drawable draws, or null. */
    private Object drawn() throws Exception {
        return field(window().background, "overlay");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared by that
        // exact class and not by a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
