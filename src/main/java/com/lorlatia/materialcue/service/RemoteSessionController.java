/*
 * Syncs the overlay with a Firebase realtime database session under the signed-in user's uid. Each
 * child added to the queue carries a list of SyncOperation edits that change commandBuffer. The
 * buffer is then inflated into a RhythmOverlay through the registered layer factories and passed
 * to callback.onRhythmChanged. A local overlay selection goes the other way: it is pushed to
 * upstream as a replace-all operation. lastProcessedCmd is stored in private preferences so that
 * snapshot saves are not repeated when the queue is read again. lastSnapshot keeps the last config
 * so that preference and density changes can re-inflate it. The CONNECT_REMOTE action registers
 * the queue listener and stopService removes it.
 */
package com.lorlatia.materialcue.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.lorlatia.materialcue.MaterialCueApplication;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.dto.SyncOperation;
import com.lorlatia.materialcue.ui.common.UiHelper;
import com.lorlatia.rhythm.RhythmInflationException;
import com.lorlatia.rhythm.RhythmOverlay;
import com.lorlatia.rhythm.RhythmOverlayInflater;
import com.lorlatia.rhythm.layer.Columns;
import com.lorlatia.rhythm.layer.Fill;
import com.lorlatia.rhythm.layer.GridLines;
import com.lorlatia.rhythm.layer.Inset;
import com.lorlatia.rhythm.layer.Keyline;
import com.lorlatia.rhythm.layer.RatioKeyline;
import com.google.android.gms.internal.Priority;
import com.google.android.gms.internal.ValueConverter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;

import java.util.List;
import java.util.Random;

public final class RemoteSessionController
        extends BaseOverlayController
        implements ChildEventListener {

    private SharedPreferences preferences;
    private DatabaseReference queueRef;
    private DatabaseReference upstreamRef;

    /**
     * Zero means no connected session. It is set on connect and cleared in stopService, so the
     * duration event is sent once per session.
     */
    private long sessionStartMillis;

    /**
     * The config text that queue operations edit in place. It starts empty for each controller.
     */
    private StringBuilder commandBuffer;
    /**
     * Key of the last queue child whose non-edit operation was handled. New keys are compared with
     * it as strings.
     */
    private String lastProcessedCmd;

    /**
     * Config of the overlay most recently selected or inflated from the buffer, used to re-inflate
     * it.
     */
    private String lastSnapshot;
    private RhythmOverlayInflater rhythmInflater;
    private RhythmOverlay rhythm;

    public RemoteSessionController(Context context, OverlayServiceApi.ServiceCallback callback) {
        super(context, callback);
        rhythmInflater = new RhythmOverlayInflater(context)
                .registerFactory("grid-lines", new GridLines.Factory())
                .registerFactory("keyline", new Keyline.Factory())
                .registerFactory("ratio-keyline", new RatioKeyline.Factory())
                .registerFactory("fill", new Fill.Factory())
                .registerFactory("inset", new Inset.Factory())
                .registerFactory("columns", new Columns.Factory())
                .withMagicVariables();

        commandBuffer = new StringBuilder(256);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        preferences = this.context.getSharedPreferences("com.lorlatia.materialcue.remote", Context.MODE_PRIVATE);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Without a user, queueRef and upstreamRef are never set and the controller asks to stop;
        // connecting and stopping then leave them alone.
        if (user == null) {
            // No signed-in Firebase user
            Toast.makeText(context, R.string.n_remote_connect_failed, Toast.LENGTH_LONG).show();
            Analytics.from(context).sendEvent("Heartbeat", "Couldn't authenticate to Firebase within the service");
            this.callback.onStop();
            return;
        }
        // The default is an empty string, so any non-empty key compares greater and is handled.
        lastProcessedCmd = preferences.getString("last_processed_cmd_key", "");
        queueRef = database.getReference("/sessions-v1/" + user.getUid() + "/queue");
        upstreamRef = database.getReference("/sessions-v1/" + user.getUid() + "/upstream");
    }

    @Override
    public final void onOverlaySelected(String command, Overlay overlay) {
        if ("com.lorlatia.materialcue.action.SET_OVERLAY".equals(command)) {
            // Notify the controller by pushing a clear command with the overlay's config upstream
            SyncOperation clearCommand = new SyncOperation();
            // A replace-all operation sends the whole selected config upstream. A null overlay
            // sends empty data.
            clearCommand.opcode = SyncOperation.OPCODE_REPLACE_ALL;
            clearCommand.data = overlay != null ? overlay.config : "";
            upstreamRef.push().setValue(clearCommand, Priority.parse(null));

            lastSnapshot = overlay == null ? null : overlay.config;
            // inflateRhythm returns null when inflation fails, and the callback receives that
            // null.
            rhythm = overlay == null ? null : inflateRhythm(overlay.config);
            callback.onRhythmChanged(rhythm);

        } else if ("com.lorlatia.materialcue.action.CONNECT_REMOTE".equals(command) && queueRef != null) {
            ((MaterialCueApplication) context.getApplicationContext()).setRemoteFlag(true);
            // Begin listening to controller's commands, then send status update
            queueRef.addChildEventListener(this);
            // Type 7 is the notifier's remote-connected state. forceRefresh makes the notifier
            // show it even while suppressed.
            ServiceState state = new ServiceState(7);
            state.forceRefresh = true;
            callback.onStateChanged(state);
            // Session time is counted from the connection, not from construction.
            sessionStartMillis = System.currentTimeMillis();
        }
    }

    @Override
    public final void onLevel(int trimLevel) {
        // This controller does not support low memory optimizations
    }

    @Override
    public final void stopService() {
        if (sessionStartMillis != 0) {
            long currentTimeMillis = System.currentTimeMillis();
            Analytics.from(context).sendEventWithValue("Heartbeat",
                    "Successful Remote session with duration (sec)",
                    null,
                    (currentTimeMillis - sessionStartMillis) / 1000);
            sessionStartMillis = 0;
        }

        // The listener can only have been added when queueRef was set, which needs a signed-in
        // user.
        if (queueRef != null) {
            queueRef.removeChildEventListener(this);
        }
        // Clears the displayed rhythm before the base class stops the service.
        callback.onRhythmChanged(null);
        rhythmInflater = null;
        ((MaterialCueApplication) context.getApplicationContext()).setRemoteFlag(false);
        super.stopService();
    }

    @Override
    public final void onChildAdded(DataSnapshot snapshot) {
        String commandKey = snapshot.reference.getKey();
        GenericTypeIndicator<List<SyncOperation>> indicator = SyncOperation.LIST_GENERIC_TYPE_INDICATOR;
        // Reads the raw node value of the child and converts it into a list of SyncOperation.
        List<SyncOperation> opList = ValueConverter.convert(snapshot.indexedNode.node.getValue(), indicator);
        for (SyncOperation op : opList) {
            // A non-negative opcode is an edit. opcode is the start offset, sequence is the number
            // of characters to replace, and data is the text to insert.
            if (op.opcode >= 0) {
                int length = commandBuffer.length();
                if (op.opcode <= length && op.sequence >= 0) {
                    // The end is clamped to the buffer length. Example: buffer "abcdef", opcode 2,
                    // sequence 10, data "X": end = 2 + min(10, 4) = 6, so the buffer becomes
                    // "abX".
                    int end = op.opcode + Math.min(op.sequence, length - op.opcode);
                    commandBuffer.replace(op.opcode, end, op.data != null ? op.data : "");
                }
            } else if (op.opcode == SyncOperation.OPCODE_REPLACE_ALL) {
                // Replaces the whole buffer, with null data treated as empty.
                commandBuffer.replace(0, commandBuffer.length(), op.data != null ? op.data : "");
            }
            // Other commands are handled only if their key is greater than the last processed command's key
            else if (commandKey.compareTo(lastProcessedCmd) > 0) {
                // This is a snapshot. Create a new DB record with current commandBuffer state
                if (op.opcode == SyncOperation.OPCODE_SAVE_SNAPSHOT) {
                    // Saves the buffer as it stands after the earlier operations in the same list.
                    Overlay newOverlay = new Overlay();
                    newOverlay.title = context.getString(R.string.remote_snapshot_title);
                    newOverlay.subtitle = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                    // Picks a random index into UiHelper.tileColors.
                    newOverlay.tileColor = new Random().nextInt(UiHelper.tileColors.length);
                    newOverlay.flags = 10;
                    newOverlay.config = commandBuffer.toString();

                    CueDatabaseService.startCreate(context, newOverlay);
                    Analytics.from(context).sendEvent("Remote control", "Saved remote snapshot");
                }
                // Even commands ignored from snapshot creation must affect the last processed command's key
                lastProcessedCmd = commandKey;
                // The key is stored in preferences so that a new controller reading the same queue
                // does not save the same snapshot again.
                preferences.edit().putString("last_processed_cmd_key", commandKey).apply();
            }
        }

        // Runs after every added child, even if no operation changed the buffer. If inflation
        // fails, rhythm and lastSnapshot keep their old values and the callback is not called.
        String inflatedConfig = commandBuffer.toString();
        try {
            rhythm = rhythmInflater.inflate(inflatedConfig, defaults);
            lastSnapshot = inflatedConfig;
            callback.onRhythmChanged(rhythm);
        } catch (RhythmInflationException ignored) {
            // This is not fatal
        }
    }

    /**
     * Swallows any exception and returns null instead.
     */
    private RhythmOverlay inflateRhythm(String config) {
        RhythmOverlay rhythm = null;
        try {
            rhythm = rhythmInflater.inflate(config, defaults);
        } catch (Exception e) {
            // This is non fatal, inflation errors are ignored
        }
        return rhythm;
    }

    @Override
    protected final void onPreferencesChanged() {
        // Re-inflates the last config against the current defaults and publishes the result, even
        // when it is null.
        rhythm = inflateRhythm(lastSnapshot);
        callback.onRhythmChanged(rhythm);
    }

    @Override
    protected final void onDensityChanged() {
        // Re-inflates for the new density in the same way as for a preference change.
        rhythm = inflateRhythm(lastSnapshot);
        callback.onRhythmChanged(rhythm);
    }

}
