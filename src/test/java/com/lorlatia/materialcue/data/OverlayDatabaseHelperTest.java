/*
 * Checks three parts of the data layer against a real SQLite file under Robolectric: the helper's
 * upgrade of a version-1 database, BatchWriter's all-or-nothing transaction, and Overlay's Parcel
 * round trip. The upgrade test writes the old file itself under the name app.db. It therefore
 * relies on the helper opening that same file and finding version 1 there. The row helper builds
 * every old row it inserts.
 */
package com.lorlatia.materialcue.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.lorlatia.materialcue.dto.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OverlayDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void upgradeFromVersionOneGivesTheTemplatesTheVersionTwoConfigs() {
        // A version-1 database: the same table, the eight templates (title = template index) with
        // version-1 configs, stored out of title order, and one custom overlay (flag 2).
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("app.db"), null);
        old.execSQL("CREATE TABLE overlays (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, subtitle TEXT, config TEXT, display_order INTEGER, flags INTEGER, tile_color INTEGER, dsl_version INTEGER)");
        // Inserting from 7 down to 0 gives title 7 the first _id and title 0 the last, so
        // templates cannot be matched by _id or insertion order. i % 2 makes the flags alternate
        // 1, 0, 1, … so the test can check that each row keeps its own flags.
        for (int i = 7; i >= 0; i--) {
            old.insert("overlays", null, row(Integer.toString(i), "old " + i, i % 2));
        }
        // This custom row has flags 3 and must come through the upgrade with its config unchanged
        // and dsl_version still 1.
        old.insert("overlays", null, row("Mine", "keyline distance=16dp from=left", 3));
        old.setVersion(1);
        old.close();

        // Opening through the helper runs its upgrade, because the stored version is 1.
        SQLiteDatabase db = OverlayDatabaseHelper.getInstance(context).getReadableDatabase();
        String[] configs = new String[8];
        Cursor cursor = db.query("overlays", MaterialCueContract.OverlayColumns.ALL_COLUMNS, null, null, null, null, "_id");
        assertEquals(9, cursor.getCount());
        while (cursor.moveToNext()) {
            Overlay overlay = new Overlay().readFrom(cursor);
            if (overlay.title.equals("Mine")) {
                assertEquals("keyline distance=16dp from=left", overlay.config);
                assertEquals(1, overlay.dslVersion);
            } else {
                // Template titles are their indexes, so parseInt puts each config in its own slot
                // whatever the _id order. For example, title 7, stored first, lands in configs[7].
                int index = Integer.parseInt(overlay.title);
                assertEquals(2, overlay.dslVersion);
                assertEquals(index % 2, overlay.flags);
                configs[index] = overlay.config;
            }
        }
        cursor.close();
        // Only prefixes are checked, so these templates may carry more lines after the checked
        // text. The other slots are filled but never inspected.
        assertTrue(configs[0].startsWith("grid-lines step=8dp from=top\ngrid-lines step=8dp from=left"));
        assertTrue(configs[4].startsWith("ratio-keyline ratio=16:9"));
        assertTrue(configs[7].startsWith("inset width=180dp"));
    }

    @Test
    public void batchWriterRollsBackTheWholeBatchWhenAWriteFails() {
        SQLiteDatabase db = OverlayDatabaseHelper.getInstance(context).getWritableDatabase();
        Overlay added = new Overlay();
        added.title = "Added";
        added.config = "fill";
        Overlay unknown = new Overlay();
        unknown.id = 999;
        unknown.title = "Unknown";
        unknown.config = "fill";

        // The update targets id 999, which no row has, and finish reports false. The Added insert
        // queued before it must then be absent too, which proves the whole transaction was rolled
        // back.
        BatchWriter.Session session = BatchWriter.begin(db).insert(added).update(unknown).insert(added);
        assertFalse(session.finish());
        // The transaction must be closed even on failure; otherwise the shared helper's connection
        // would stay inside it for later code.
        assertFalse(db.inTransaction());
        Cursor cursor = db.query("overlays", null, "title = 'Added'", null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
        // A second finish on the same session also returns false rather than committing or
        // throwing.
        assertFalse("finished once only", session.finish());
    }

    @Test
    public void overlayCrossesAParcelWhole() {
        Overlay overlay = new Overlay();
        overlay.id = 5;
        overlay.title = "Mine";
        overlay.config = "fill";
        overlay.displayOrder = 9;
        overlay.flags = 3;
        overlay.tileColor = 4;
        overlay.dslVersion = 1;
        Parcel parcel = Parcel.obtain();
        overlay.writeToParcel(parcel, 0);
        // CREATOR reads from the current position, so without this rewind it would start after the
        // written data.
        parcel.setDataPosition(0);
        Overlay copy = Overlay.CREATOR.createFromParcel(parcel);
        // The asserts that follow check displayOrder, tileColor and dslVersion directly, whatever
        // equals compares.
        assertEquals(overlay, copy);
        assertEquals(9, copy.displayOrder);
        assertEquals(4, copy.tileColor);
        assertEquals(1, copy.dslVersion);
    }

    /**
     * Builds a version-1 row: subtitle repeats the title, display_order and tile_color are 0, and
     * dsl_version is always 1.
     */
    private static ContentValues row(String title, String config, int flags) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("subtitle", title);
        values.put("config", config);
        values.put("display_order", 0);
        values.put("flags", flags);
        values.put("tile_color", 0);
        values.put("dsl_version", 1);
        return values;
    }
}
