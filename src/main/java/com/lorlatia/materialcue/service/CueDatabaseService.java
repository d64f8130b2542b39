package com.lorlatia.materialcue.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlatia.materialcue.data.BatchWriter;
import com.lorlatia.materialcue.data.MaterialCueContract;
import com.lorlatia.materialcue.data.OverlayDatabaseHelper;
import com.lorlatia.materialcue.dto.Overlay;

/**
 * Intent service to do all data updates
 */
public class CueDatabaseService extends IntentService {

    /**
     * Intents are handled one at a time on the IntentService worker thread, so these writes never
     * run concurrently.
     */
    private static final String ACTION_CREATE_OVERLAY = "com.lorlatia.materialcue.intent.action.CREATE_OVERLAY";
    private static final String ACTION_UPDATE_OVERLAY = "com.lorlatia.materialcue.intent.action.UPDATE_OVERLAY";
    private static final String ACTION_TOGGLE_OVERLAY = "com.lorlatia.materialcue.intent.action.TOGGLE_OVERLAY";
    private static final String ACTION_DELETE_OVERLAY = "com.lorlatia.materialcue.intent.action.DELETE_OVERLAY";
    private static final String ACTION_RESTORE_OVERLAY = "com.lorlatia.materialcue.intent.action.RESTORE_OVERLAY";

    private static final String EXTRA_OVERLAY = "com.lorlatia.materialcue.intent.extra.OVERLAY";
    private static final String EXTRA_OVERLAY_ID = "com.lorlatia.materialcue.intent.extra.OVERLAY_ID";
    private static final String EXTRA_OVERLAY_FLAGS = "com.lorlatia.materialcue.intent.extra.OVERLAY_FLAGS";

    /**
     * Start the service to create a new overlay
     *
     * @param context Context to start the service from
     * @param overlay An {@link Overlay} object with all the data to insert
     */
    public static void startCreate(Context context, Overlay overlay) {
        Intent intent = new Intent(context, CueDatabaseService.class);
        intent.setAction(ACTION_CREATE_OVERLAY);
        intent.putExtra(EXTRA_OVERLAY, overlay);
        context.startService(intent);
    }

    /**
     * Start the service to update the provided overlay.
     *
     * @param context Context to start the service from
     * @param overlay An {@link Overlay} object with all the data to update (with __existing__ id)
     */
    public static void startUpdate(Context context, Overlay overlay) {
        Intent intent = new Intent(context, CueDatabaseService.class);
        intent.setAction(ACTION_UPDATE_OVERLAY);
        intent.putExtra(EXTRA_OVERLAY, overlay);
        context.startService(intent);
    }

    /**
     * Start the service to set new flags for the overlay.
     *
     * @param context    Context to start the service from
     * @param overlayId  Id of the overlay to change flags for
     * @param flagsToSet New flags value for the overlay
     */
    public static void startToggle(Context context, long overlayId, int flagsToSet) {
        Intent intent = new Intent(context, CueDatabaseService.class);
        intent.setAction(ACTION_TOGGLE_OVERLAY);
        intent.putExtra(EXTRA_OVERLAY_ID, overlayId);
        intent.putExtra(EXTRA_OVERLAY_FLAGS, flagsToSet);
        context.startService(intent);
    }

    /**
     * Start the service to delete the provided overlay.
     *
     * @param context   Context to start the service from
     * @param overlayId Id of the overlay to be deleted
     */
    public static void startDelete(Context context, long overlayId) {
        Intent intent = new Intent(context, CueDatabaseService.class);
        intent.setAction(ACTION_DELETE_OVERLAY);
        intent.putExtra(EXTRA_OVERLAY_ID, overlayId);
        context.startService(intent);
    }

    /**
     * Start the service to reinsert a deleted overlay.
     * Same as normal creation, but keeps the overlay's display order
     *
     * @param context Context to start the service from
     * @param overlay An {@link Overlay} object with all the data to insert
     */
    public static void startRestore(Context context, Overlay overlay) {
        Intent intent = new Intent(context, CueDatabaseService.class);
        intent.setAction(ACTION_RESTORE_OVERLAY);
        intent.putExtra(EXTRA_OVERLAY, overlay);
        context.startService(intent);
    }

    public CueDatabaseService() {
        super("CueDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_TOGGLE_OVERLAY.equals(action)) {
            final long overlayId = intent.getLongExtra(EXTRA_OVERLAY_ID, 0);
            final int overlayFlags = intent.getIntExtra(EXTRA_OVERLAY_FLAGS, -1);
            // 0 and -1 stand for a missing extra, so an overlay with id 0 or flags -1 cannot be
            // toggled this way.
            if (overlayId == 0 || overlayFlags == -1) {
                throw new IllegalArgumentException("overlayId or flags are invalid");
            }
            BatchWriter.Session session = BatchWriter.begin(OverlayDatabaseHelper.getInstance(this).getWritableDatabase());
            // Nothing is written unless the session began successfully.
            if (session.successful) {
                final ContentValues cv = new ContentValues(1);
                cv.put("flags", overlayFlags);
                // Anything other than exactly one matched row marks the session failed and ends
                // the transaction before finish() runs.
                if (1 != session.database.update("overlays", cv, "_id = ?", new String[] { Long.toString(overlayId) })) {
                    session.successful = false;
                    session.database.endTransaction();
                }
            }
            // Observers of the overlays URI are notified only when finish() returns true.
            if (session.finish()) {
                getContentResolver().notifyChange(MaterialCueContract.Overlays.CONTENT_URI, null);
            }
        } else if (ACTION_CREATE_OVERLAY.equals(action)) {
            final Overlay overlay = intent.getParcelableExtra(EXTRA_OVERLAY);
            insertOverlay(overlay, false);

        } else if (ACTION_UPDATE_OVERLAY.equals(action)) {
            final Overlay overlay = intent.getParcelableExtra(EXTRA_OVERLAY);
            // Id 0 is rejected here as well, since the row is matched by id.
            if (overlay.id == 0) {
                throw new IllegalArgumentException("The overlay must have ID field set");
            }

            BatchWriter.Session session = BatchWriter.begin(OverlayDatabaseHelper.getInstance(this).getWritableDatabase());
            if (session.update(overlay).finish()) {
                getContentResolver().notifyChange(MaterialCueContract.Overlays.CONTENT_URI, null);
            }

        } else if (ACTION_DELETE_OVERLAY.equals(action)) {
            // A missing id falls back to -1 instead of throwing, and the number of deleted rows is
            // not checked.
            final long overlayId = intent.getLongExtra(EXTRA_OVERLAY_ID, -1);
            final BatchWriter.Session session = BatchWriter.begin(OverlayDatabaseHelper.getInstance(this).getWritableDatabase());
            if (session.successful) {
                session.database.delete("overlays", "_id = ?", new String[] { Long.toString(overlayId) });
            }
            if (session.finish()) {
                getContentResolver().notifyChange(MaterialCueContract.Overlays.CONTENT_URI, null);
            }
        } else if (ACTION_RESTORE_OVERLAY.equals(action)) {
            final Overlay overlay = intent.getParcelableExtra(EXTRA_OVERLAY);
            insertOverlay(overlay, true);
        }
    }

    /**
     * Actually do the insertion, whether that is restore or normal creation
     *
     * @param overlay     Overlay to insert
     * @param isRestoring true if we are restoring previously deleted overlay, false if it's a new
     *                    one
     */
    private void insertOverlay(Overlay overlay, boolean isRestoring) {
        SQLiteDatabase db = OverlayDatabaseHelper.getInstance(this).getWritableDatabase();
        BatchWriter.Session session = BatchWriter.begin(db);

        // The max query runs after the session begins, so it reads inside the same transaction as
        // the insert.
        if (!isRestoring) {
            // first we get max ordinal
            final Cursor c = db.query("overlays", MaterialCueContract.OverlayColumns.MAX_ORDER_COLUMNS, null, null, null, null, null);
            c.moveToFirst();
            // A NULL maximum, meaning no rows, counts as 0. The first overlay gets order 1, and a
            // maximum of 5 gives 6.
            int ordinal = c.isNull(0) ? 0 : c.getInt(0);
            c.close();

            // then we set current displayOrder to be current max + '1' and we are good to go
            overlay.displayOrder = ordinal + 1;
        }
        if (session.insert(overlay).finish()) {
            getContentResolver().notifyChange(MaterialCueContract.Overlays.CONTENT_URI, null);
        }
    }
}
