/*
 * Drives overlay selection from the service's intent actions, using the overlays loaded through a
 * CursorLoader (rows whose flags have bit 1 set, ordered by display_order). Actions that need the
 * list call ensureLoaded. When the list is not ready, they record a pendingAction, and
 * onLoadComplete replays it each time the loader delivers a cursor. setSelectedOverlay is the
 * central path: it resolves the overlay against the list, gets or inflates its rhythm, and pushes
 * the rhythm plus a ServiceState from buildStatus to the callback. Preference, density and memory
 * changes clear the rhythm cache, and the first two re-select the current overlay so it is
 * redrawn.
 */
package com.lorlatia.materialcue.service;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.widget.Toast;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.data.MaterialCueContract;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.rhythm.RhythmOverlay;
import com.lorlatia.rhythm.RhythmOverlayInflater;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for local and system overlays (reads them through the cursor)
 */
public final class CursorOverlayController extends BaseOverlayController implements Loader.OnLoadCompleteListener<Cursor> {

    // Actions postponed until the overlays are loaded
    private static final int SERVICE_CUE_ACTION_IDLE = 0;
    private static final int SERVICE_CUE_ACTION_NEXT_OVERLAY = 1;
    private static final int SERVICE_CUE_ACTION_SHOW_OVERLAY = 2;
    private static final int SERVICE_CUE_ACTION_RESTORE_OVERLAY = 3;

    /**
     * Moves from IDLE to LOADING in ensureLoaded and to READY in onLoadComplete. No code here sets
     * it back, so once READY the loaded list is reused and refreshed only by later loader
     * deliveries.
     */
    private static final int LOADER_STATE_IDLE = 0;
    private static final int LOADER_STATE_LOADING = 1;
    private static final int LOADER_STATE_READY = 2;

    private RhythmOverlayInflater inflater;
    /**
     * Can hold an overlay that is not in the loaded list, in which case selectedIndex is -1. It is
     * kept when the overlay is hidden, so that restore and buildStatus still see it.
     */
    private Overlay selectedOverlay;

    /**
     * Only one postponed action is remembered; a later request made while loading overwrites an
     * earlier one.
     */
    private int pendingAction = SERVICE_CUE_ACTION_IDLE;
    private List<Overlay> overlays;
    private int loaderState = LOADER_STATE_IDLE;
    private CursorLoader cursorLoader;
    /**
     * Keyed by overlay id and filled only for overlays found in the loaded list.
     */
    private LongSparseArray<RhythmOverlay> rhythmCache;
    /**
     * selectedIndex is the list position of selectedOverlay, or -1. shownIndex remembers the last
     * list overlay that was selected and survives selecting an overlay outside the list, so
     * restoreOverlay can return to it.
     */
    private int selectedIndex = -1;
    private int shownIndex = -1;
    /**
     * Stored as consecutive title, subtitle pairs indexed by the number that system overlays keep
     * in their title.
     */
    private final String[] systemTitles;
    private boolean visible;

    public CursorOverlayController(Context context, OverlayServiceApi.ServiceCallback callback) {
        super(context, callback);
        this.inflater = RhythmOverlayInflater.createDefault(context).withMagicVariables();
        this.rhythmCache = new LongSparseArray<>(16);

        // Pre-read system overlay titles and subtitles to be able to quickly replace their ids
        systemTitles = this.context.getResources().getStringArray(R.array.system_overlays_titles_subtitles);
    }

    /**
     * Action strings not matched below are ignored.
     */
    @Override
    public final void onOverlaySelected(String action, Overlay overlay) {
        if ("com.lorlatia.materialcue.action.SET_OVERLAY".equals(action)) {
            setSelectedOverlay(overlay);
        } else if ("com.lorlatia.materialcue.action.NEXT_OVERLAY".equals(action)) {
            showNext();
        } else if ("com.lorlatia.materialcue.action.HIDE_OVERLAY".equals(action)) {
            // Hiding with nothing selected reports state -1 and stops the service instead of
            // sending a null rhythm.
            if (selectedOverlay == null) {
                // Should never happen, but just in case, make sure we're not running a service
                callback.onStateChanged(new ServiceState(-1));
                Analytics.from(context).sendEventWithLabel("Heartbeat", "Service was killed by the system", "Hide overlay");
                callback.onStop();
            } else {
                // selectedOverlay is kept, so buildStatus reports state 4 and a later restore or
                // show can bring it back.
                visible = false;
                callback.onRhythmChanged(null);
                callback.onStateChanged(buildStatus()); // Need to update the state
                Analytics.from(context).sendOverlayEvent("Notification operations", "Overlay hidden", selectedOverlay);
            }
        } else if ("com.lorlatia.materialcue.action.SHOW_OVERLAY".equals(action)) {
            showOverlay(overlay);
        } else if ("com.lorlatia.materialcue.action.RESTORE_OVERLAY".equals(action)) {
            restoreOverlay();
        }
    }

    /**
     * Passing null clears the selection but leaves shownIndex untouched. A non-null overlay is
     * looked up through indexOfOverlay, which starts loading and returns -1 if the list is not
     * ready yet. In that case the overlay is treated as outside the list and inflated without
     * caching.
     */
    private void setSelectedOverlay(Overlay overlay) {
        RhythmOverlay rhythm = null;

        if (overlay == null) {
            if (selectedOverlay == null) {
                // Already hidden
                return;
            }
            visible = false;
            selectedIndex = -1;
            selectedOverlay = null;
        } else {
            selectedIndex = indexOfOverlay(overlay.id);
            if (selectedIndex != -1) {
                selectedOverlay = overlays.get(selectedIndex);
                shownIndex = selectedIndex;
                // The list's copy replaces the passed object, so system titles already resolved by
                // readOverlays are used.
                overlay = selectedOverlay;
            } else {
                selectedOverlay = overlay;
            }
            visible = true;

            if (selectedIndex == -1) {
                // Not cached, since rhythmCache only holds overlays that are in the list.
                rhythm = inflateRhythm(overlay);
            } else {
                rhythm = rhythmCache.get(overlay.id);
                if (rhythm == null) {
                    rhythm = inflateRhythm(overlay);
                    rhythmCache.put(overlay.id, rhythm);
                }
            }
        }

        // The rhythm may be null, either after clearing the selection or when inflation failed; it
        // is still sent so the window is updated.
        callback.onRhythmChanged(rhythm);
        callback.onStateChanged(buildStatus());
    }

    /**
     * Wraps around the loaded list. With selectedIndex -1 it picks index 0; with selectedIndex 2
     * of 3 it gives (2 + 1) % 3 = 0.
     */
    private void showNext() {
        if (!ensureLoaded()) {
            pendingAction = SERVICE_CUE_ACTION_NEXT_OVERLAY;
            return;
        }

        final int size = overlays.size();
        if (size <= 1) {
            // We can't possibly do anything just by calling "next"
            return;
        }
        int index = (selectedIndex + 1) % size;
        setSelectedOverlay(overlays.get(index));

        // Report the selection only when it has changed
        Analytics analytics = Analytics.from(context);
        Overlay overlay = selectedOverlay;
        // 0 stands for no selection when comparing against the id kept on the Analytics object, so
        // a repeated selection of the same overlay sends no event.
        long selectedId = overlay != null ? overlay.id : 0L;
        if (analytics.overlayId != selectedId) {
            analytics.overlayId = selectedId;
            analytics.sendEventWithLabel("Notification operations", "Overlay selected", Analytics.overlayLabel(overlay));
        }
    }

    private void showOverlay(Overlay overlay) {
        if (!ensureLoaded()) {
            // Remember the requested overlay and show it once the overlays are loaded
            selectedOverlay = overlay;
            pendingAction = SERVICE_CUE_ACTION_SHOW_OVERLAY;
            Analytics.from(context).sendEventWithLabel("Heartbeat", "Service was killed by the system", "Show overlay");
        } else {
            setSelectedOverlay(overlay);
            Analytics.from(context).sendOverlayEvent("Notification operations", "Overlay shown", selectedOverlay);
        }
    }

    /**
     * Returns to the overlay at shownIndex. When nothing was shown yet it falls back to the first
     * overlay, and with an empty list it stops the service.
     */
    private void restoreOverlay() {
        if (!ensureLoaded()) {
            pendingAction = SERVICE_CUE_ACTION_RESTORE_OVERLAY;
            Analytics.from(context).sendEventWithLabel("Heartbeat", "Service was killed by the system", "Back to active");
        } else {
            if (shownIndex == -1) {
                if (overlays.isEmpty()) {
                    // Should never happen, but just in case, make sure we're not running a service
                    callback.onStateChanged(new ServiceState(-1));
                    Analytics.from(context).sendEventWithLabel("Heartbeat", "Abnormal behavior", "When clicked Back in notification");
                    callback.onStop();
                    return;
                } else {
                    shownIndex = 0;
                }
            }

            setSelectedOverlay(overlays.get(shownIndex));
            Analytics.from(context).sendEvent("Notification operations", "Back to loop pressed");
        }
    }

    @Override
    protected final void onPreferencesChanged() {
        // Cached rhythms were inflated with the old defaults. Re-selecting redraws the current
        // overlay, and does nothing when none is selected.
        rhythmCache.clear();
        setSelectedOverlay(selectedOverlay);
    }

    @Override
    protected final void onDensityChanged() {
        // The inflater is rebuilt from the context so it is created again after the density
        // change, and every cached rhythm is dropped before the redraw.
        inflater = RhythmOverlayInflater.createDefault(context).withMagicVariables();
        rhythmCache.clear();
        setSelectedOverlay(selectedOverlay);
    }

    @Override
    public final void onLevel(int level) {
        // Covers TRIM_MEMORY_RUNNING_MODERATE and every higher level. The rhythm already handed to
        // the window is not re-sent here.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            // When memory gets low, need to drop off rhythms
            inflater = RhythmOverlayInflater.createDefault(context).withMagicVariables();
            rhythmCache.clear();
        }
    }

    @Override
    public final void stopService() {
        super.stopService();
        // Unregistering the loader keeps onLoadComplete from running after context and callback
        // are cleared; resetting it closes its cursor.
        inflater = null;
        // The null check covers the case where no action ever required loading.
        if (cursorLoader != null) {
            cursorLoader.unregisterListener(this);
            cursorLoader.reset();
            cursorLoader = null;
        }
    }

    @Override
    public final void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // Mark as loaded first so that index lookups below work on the new list
        loaderState = LOADER_STATE_READY;
        // For example, with an overlay outside the list selected (selectedIndex -1) while
        // shownIndex is 2, the shown overlay's id is read from the old list before it is replaced,
        // then located again in the new one.
        if (selectedIndex != shownIndex && shownIndex != -1) {
            // The list was updated while the shown overlay differs from the selected one,
            // so find both of them again in the new list by their ids
            long shownId = overlays.get(shownIndex).id;
            overlays = readOverlays(cursor);
            selectedIndex = selectedOverlay != null ? indexOfOverlay(selectedOverlay.id) : -1;
            shownIndex = indexOfOverlay(shownId);
        } else {
            // Here shownIndex simply follows the new position of the selection, which is -1 when
            // the selection is gone from the list.
            overlays = readOverlays(cursor);
            selectedIndex = selectedOverlay != null ? indexOfOverlay(selectedOverlay.id) : -1;
            shownIndex = selectedIndex;
        }
        // Rows may have changed, so every cached rhythm is dropped and inflated again on demand.
        rhythmCache.clear();

        // Replayed actions find loaderState READY, so they run immediately instead of postponing
        // again. With no pending action, only the state is refreshed.
        switch (pendingAction) {
            case SERVICE_CUE_ACTION_NEXT_OVERLAY:
                showNext();
                break;
            case SERVICE_CUE_ACTION_SHOW_OVERLAY:
                showOverlay(selectedOverlay);
                break;
            case SERVICE_CUE_ACTION_RESTORE_OVERLAY:
                restoreOverlay();
                break;
            default:
                callback.onStateChanged(buildStatus());
                break;
        }

        pendingAction = SERVICE_CUE_ACTION_IDLE;
    }

    // Utility methods

    private boolean ensureLoaded() {
        // Creates and starts the loader lazily on the first call that needs the list. It reports
        // false until onLoadComplete has run at least once.
        if (loaderState == LOADER_STATE_READY) {
            return true;
        }
        if (loaderState == LOADER_STATE_LOADING) {
            return false;
        }

        if (cursorLoader == null) {
            cursorLoader = new CursorLoader(context, MaterialCueContract.Overlays.CONTENT_URI, MaterialCueContract.OverlayColumns.ALL_COLUMNS, "flags & 1", null, "display_order ASC");
            // Listener id 0; results arrive in onLoadComplete until stopService unregisters this
            // controller.
            cursorLoader.registerListener(0, this);
        }
        cursorLoader.startLoading();
        loaderState = LOADER_STATE_LOADING;
        return false;
    }

    /**
     * Returns -1 both when the id is absent and when the list is not loaded yet; in the second
     * case the load is started as a side effect.
     */
    private int indexOfOverlay(long overlayId) {
        if (ensureLoaded()) {
            for (int i = 0, size = overlays.size(); i < size; i++) {
                if (overlayId == overlays.get(i).id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Conditions are checked in order: no selection gives 0, hidden gives 4, no list or an empty
     * list gives 2, and an overlay in the list gives 1. Otherwise it gives 5 if flags bit 4 is
     * set, else 3. For state 1 the index is 1-based, so the third of five overlays reports 3 of 5.
     */
    private ServiceState buildStatus() {
        ServiceState state;
        if (selectedOverlay == null) {
            state = new ServiceState(0);
        } else if (!visible) {
            state = new ServiceState(4);
        } else if (overlays == null || overlays.isEmpty()) {
            state = new ServiceState(2);
        } else if (selectedIndex != -1) {
            state = new ServiceState(1);
            state.overlayIndex = selectedIndex + 1;
            state.overlayCount = overlays.size();
        } else {
            state = new ServiceState((selectedOverlay.flags & 4) != 0 ? 5 : 3);
        }
        state.overlay = selectedOverlay;
        return state;
    }

    /**
     * Translate the cursor with Overlay projection into an array of {@link Overlay}s, replacing
     * system ids with actual titles and subtitles
     */
    private ArrayList<Overlay> readOverlays(Cursor cursor) {
        // For a system overlay whose title is "3", the title becomes systemTitles[6] and the
        // subtitle systemTitles[7].
        ArrayList<Overlay> overlays = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            Overlay item = new Overlay().readFrom(cursor);
            if (!item.isCustom()) {
                final int i = Integer.parseInt(item.title) * 2;
                item.title = systemTitles[i];
                item.subtitle = systemTitles[i + 1];
            }
            overlays.add(item);
        }
        return overlays;
    }

    /**
     * Returns null after showing a toast and reporting the error. dslVersion above 2 is checked
     * before isCustom.
     */
    private RhythmOverlay inflateRhythm(Overlay overlay) {
        // Uses the controller's own inflater and the defaults map from the base class as
        // variables.
        RhythmOverlay rhythm = null;
        try {
            rhythm = inflater.inflate(overlay.config, defaults);
        } catch (Exception e) {
            int message = overlay.dslVersion > 2
                    ? R.string.inflation_error_update : overlay.isCustom()
                    ? R.string.inflation_error_custom : R.string.inflation_error_out_of_box;
            Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show();
            Analytics.from(context).sendEventWithLabel("Heartbeat", "Uncaught Rhythm inflation error", e.getMessage());
            Crashlytics.logException(e);
        }
        return rhythm;
    }
}
