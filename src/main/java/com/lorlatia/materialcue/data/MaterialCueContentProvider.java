/*
 * Serves read-only queries over the overlays table through one content URI, which a static
 * UriMatcher maps to a single code. onCreate takes the process-wide OverlayDatabaseHelper
 * singleton, and query opens its readable database for each call. Insert, delete and update always
 * throw, so this provider never changes data.
 */
package com.lorlatia.materialcue.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider for the overlays.
 * <p/>
 * This provider exposes data as read-only; writes go through {@link BatchWriter}.
 */
public class MaterialCueContentProvider extends ContentProvider {

    /**
     * Code the matcher returns for the overlays path; any other URI yields UriMatcher.NO_MATCH and
     * lands in the throwing default branches.
     */
    private static final int MATCH_OVERLAYS = 0;
    private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("com.lorlatia.materialcue.provider", "overlays", MATCH_OVERLAYS);
    }

    private OverlayDatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // The singleton is shared with other callers of getInstance, so the provider and those
        // callers use the same open database.
        databaseHelper = OverlayDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case MATCH_OVERLAYS:
                // A dir MIME type, since the one URI stands for a set of rows rather than a single
                // row.
                return "vnd.android.cursor.dir/com.lorlatia.materialcue.provider.overlays";

            default:
                throw new IllegalArgumentException("Cannot resolve given URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case MATCH_OVERLAYS:
                SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();
                // The caller's projection, selection, arguments and sort order pass straight
                // through; grouping and having are never applied.
                Cursor cursor = readableDatabase.query("overlays", projection, selection, selectionArgs, null, null, sortOrder);
                // Registering CONTENT_URI lets the cursor's observers hear any notifyChange on
                // that URI, whatever the URI passed to this call was.
                cursor.setNotificationUri(getContext().getContentResolver(), MaterialCueContract.Overlays.CONTENT_URI);
                return cursor;

            default:
                throw new IllegalArgumentException("Cannot resolve given URI: " + uri);
        }
    }

    /**
     * Insert operations are not supported
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Thrown for every URI, matched or not.
        throw new IllegalArgumentException("Insert operations not supported - use CueDatabaseService");
    }

    /**
     * Delete operations are not supported
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Delete operations not supported - use CueDatabaseService");
    }

    /**
     * Update operations are not supported
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Update operations not supported - use CueDatabaseService");
    }
}
