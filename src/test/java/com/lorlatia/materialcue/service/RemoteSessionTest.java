/*
 * Runs a remote session through FirebaseAuth and FirebaseDatabase. A Google sign-in sets the user,
 * the main screen's FAB connects, and commands pushed under /sessions-v1/<uid>/queue reach the
 * overlay service. Each SyncOperation has an opcode, a sequence and data. In these cases -1 sets
 * the whole buffer, a non-negative opcode splices at that offset with the sequence as the count to
 * replace, and -6 saves the buffer as a Remote snapshot row. Results are read from the service's
 * drawn overlay and from those rows.
 */
package com.lorlatia.materialcue.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.data.MaterialCueContract;
import com.lorlatia.materialcue.dto.SyncOperation;
import com.lorlatia.materialcue.ui.main.MainActivity;
import com.lorlatia.rhythm.RhythmDrawable;
import com.google.android.gms.internal.AuthApi;
import com.google.android.gms.internal.Priority;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthCredential;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A remote session started from the main screen's FAB, edited live by the controller's
 * queue commands, saved by a snapshot command and disconnected from the tile or the notification.
 */
@RunWith(RobolectricTestRunner.class)
public final class RemoteSessionTest {

    private Device device;
    private MainActivity main;
    /**
     * Set at sign-in and used to build the queue path, so push only works after signInAndOpenMain.
     */
    private String uid;

    /** Signs in with a Google account and opens the main screen. */
    private void signInAndOpenMain(String googleToken) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Executes a Google sign-in request directly on authApi with a UserChangedCallback, and
        // the looper idle after it delivers the user before getCurrentUser is read.
        auth.authApi.execute(1, auth.authApi.validate(new AuthApi.SignInRequest(new GoogleAuthCredential(googleToken))
                .setApp(auth.app).setCallback(auth.new UserChangedCallback())));
        shadowOf(Looper.getMainLooper()).idle();
        uid = auth.getCurrentUser().getUid();
        device = new Device();
        ShadowSettings.setCanDrawOverlays(true);
        main = device.launch(MainActivity.class, device.launcherIntent()).get();
    }

    private void connect() {
        FloatingActionButton fab = main.findViewById(R.id.fab_start_remote);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The visibility check comes first because the FAB is shown only while no session is
        // connected, as the later asserts expect.
        fab.performClick();
        device.settle();
    }

    private static SyncOperation op(int opcode, int sequence, String data) {
        SyncOperation op = new SyncOperation();
        op.opcode = opcode;
        op.sequence = sequence;
        op.data = data;
        return op;
    }

    /** Pushes commands as the remote controller does. */
    private void push(SyncOperation... ops) {
        // Each push adds one new child under the queue holding the whole list, applied in list
        // order, as the splice test relies on. settle lets the service finish before returning.
        FirebaseDatabase.getInstance().getReference("/sessions-v1/" + uid + "/queue").push()
                .setValue(new ArrayList<>(Arrays.asList(ops)), Priority.parse(null));
        device.settle();
    }

    private Object drawnOverlay() {
        OverlayWindow window = ReflectionHelpers.getField(device.overlayService, "mOverlayWindow");
        return ReflectionHelpers.getField(window.background, "overlay");
    }

    private List<String> snapshotConfigs() {
        List<String> configs = new ArrayList<>();
        try (Cursor c = device.app.getContentResolver().query(MaterialCueContract.Overlays.CONTENT_URI,
                new String[] {"config"}, "title = ?", new String[] {"Remote snapshot"}, null)) {
            while (c.moveToNext()) {
                configs.add(c.getString(0));
            }
        }
        return configs;
    }

    private View specialTile() {
        RecyclerView list = main.findViewById(R.id.recycler);
        // Child 0 is taken as the remote-connected tile, so this relies on that tile being laid
        // out first.
        return list.getChildAt(0);
    }

    @Test
    public void queueEditsOverlayLiveAndSnapshotSavesIt() {
        signInAndOpenMain("remote-token-live");
        connect();
        assertEquals(View.GONE, main.findViewById(R.id.fab_start_remote).getVisibility());
        // Connected but with nothing pushed yet, so nothing is drawn.
        assertNull(drawnOverlay());

        push(op(-1, 0, "fill color=#ff0000"));
        Object first = drawnOverlay();
        assertNotNull(first);
        // Offset 18 with count 0 inserts at the end of the 18-character buffer "fill
        // color=#ff0000", giving two lines and a new drawable.
        push(op(18, 0, "\nkeyline distance=16dp"));
        assertNotNull(drawnOverlay());
        assertNotSame(first, drawnOverlay());
        // A config that does not inflate keeps the last one drawn.
        Object good = drawnOverlay();
        // Replacing 4 characters at 0 gives "bogus color=#ff0000…", which does not inflate.
        push(op(0, 4, "bogus"));
        assertSame(good, drawnOverlay());
        // Replacing the 5 characters of "bogus" with "fill" restores the two-line text, and -6
        // then stores it as exactly one snapshot row.
        push(op(0, 5, "fill"), op(-6, 0, null));
        assertEquals(Arrays.asList("fill color=#ff0000\nkeyline distance=16dp"), snapshotConfigs());

        // Disconnect from the remote-connected tile.
        specialTile().findViewById(R.id.disconnect_button).performClick();
        device.settle();
        // Disconnecting removes the overlay and brings the FAB back.
        assertNull(drawnOverlay());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_start_remote).getVisibility());

        // Reconnecting replays the queue, but the snapshot command was already handled.
        connect();
        // The queue still holds the pushed commands, so reconnecting rebuilds the overlay from
        // them while the snapshot count stays at 1.
        assertNotNull(drawnOverlay());
        assertEquals(1, snapshotConfigs().size());

        // Disconnect from the notification.
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The session notification is expected to list Disconnect as its first action.
        Notification.Action disconnect = notification.actions[0];
        assertEquals(device.app.getString(R.string.n_disconnect), disconnect.title.toString());
        device.app.startService(shadowOf(disconnect.actionIntent).getSavedIntent());
        device.settle();
        assertNull(drawnOverlay());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_start_remote).getVisibility());
    }

    @Test
    public void connectingWithoutAUserStopsWithAToast() {
        device = new Device();
        // No sign-in precedes this call, so connecting fails: a toast is shown and the service
        // stops itself.
        MaterialCueOverlayService.connectRemote(device.app);
        device.settle();
        assertEquals(device.app.getString(R.string.n_remote_connect_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(device.overlayService).isStoppedBySelf());
        // The system then ends the service that stopped itself.
        device.overlayService.onDestroy();
    }

    @Test
    public void spliceIsClampedToTheBuffer() {
        signInAndOpenMain("remote-token-splice");
        connect();
        // Worked trace: "fill color=#" is 12 characters, so offset 12 with count 100 replaces
        // "ff0000" with "00ff00". Offset 40 and count -1 change nothing, and offset 0 with count 5
        // and null data deletes "fill ".
        push(op(-1, 0, "fill color=#ff0000"),
                // Count past the end: replaces to the end.
                op(12, 100, "00ff00"),
                // Start past the end, and a negative count: ignored.
                op(40, 0, "x"), op(0, -1, "x"),
                // Null data deletes.
                op(0, 5, null),
                op(-6, 0, null));
        // This leaves exactly the spliced buffer, saved once by the final -6.
        assertEquals(Arrays.asList("color=#00ff00"), snapshotConfigs());
    }
}
