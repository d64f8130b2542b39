/*
 * Creates and migrates the overlays SQLite database at schema version 2 behind a lazily built
 * singleton. onCreate runs the schema script from a raw resource, then inserts the default
 * templates in one BatchWriter session. onUpgrade rereads every non-custom overlay and rewrites
 * its config with the current defaults. Both rely on loadDefaultOverlays and on default rows being
 * ordered by numeric title.
 */
package com.lorlatia.materialcue.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.dto.Overlay;

public class OverlayDatabaseHelper extends SQLiteOpenHelper {

    @SuppressLint("StaticFieldLeak")
    private static volatile OverlayDatabaseHelper instance;
    private Context context;

    private OverlayDatabaseHelper(Context context) {
        // An existing file at a lower version makes SQLiteOpenHelper call onUpgrade; a new file
        // goes to onCreate only.
        super(context, "app.db", null, 2);
        this.context = context;
    }

    public static OverlayDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (OverlayDatabaseHelper.class) {
                if (instance == null) {
                    // The application context is kept, so the static instance holds no activity.
                    instance = new OverlayDatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create tables
        String createSqlFull = TextUtils.join("", com.lorlatia.rhythm.internal.RawResources.readLines(context, R.raw.sql_create_v1));
        // Lines are joined with no separator and then split at every semicolon, so the script may
        // use semicolons only to end statements.
        String[] sqlStatements = createSqlFull.split(";");
        for (String sqlStatement : sqlStatements) {
            db.execSQL(sqlStatement);
        }

        // Insert default templates in a single transaction
        String[] defaultOverlayConfigs = loadDefaultOverlays();
        // Indexed in step with the configs; more than eight default configs would run past this
        // array.
        int[] defaultOverlayColors = new int[] {1, 8, 5, 0, 4, 10, 11, 7};

        BatchWriter.Session writer = BatchWriter.begin(db);
        // One object is reused for every insert; each row is built from its values at that moment.
        // Titles become "0", "1", … so onUpgrade can sort them numerically.
        Overlay emptyTemplate = new Overlay();
        // Pinned
        emptyTemplate.flags = 1;
        for (int index = 0, defaultOverlayConfigsLength = defaultOverlayConfigs.length; index < defaultOverlayConfigsLength; index++) {
            emptyTemplate.config = defaultOverlayConfigs[index];
            emptyTemplate.tileColor = defaultOverlayColors[index];
            emptyTemplate.title = Integer.toString(index);
            emptyTemplate.subtitle = emptyTemplate.title;
            emptyTemplate.displayOrder = index;
            writer.insert(emptyTemplate);
        }

        writer.finish();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade all built-in templates to DSL version 2
        Cursor defaultMigrationTemplates = db.query("overlays", MaterialCueContract.OverlayColumns.ALL_COLUMNS,
                "~flags & 2", null, null, null, "CAST(title AS INT) ASC");
        // "~flags & 2" keeps rows whose custom bit is clear: flags 1 gives ~1 & 2 = 2, kept; flags
        // 3 gives 0, dropped.
        int count = defaultMigrationTemplates.getCount();
        Overlay[] overlays = new Overlay[count];
        for (int i = 0; i < count; i++) {
            defaultMigrationTemplates.moveToPosition(i);
            overlays[i] = new Overlay().readFrom(defaultMigrationTemplates);
        }
        defaultMigrationTemplates.close();

        // Load up a new list
        String[] newConfigs = loadDefaultOverlays();
        // Configs are matched to rows by position, so the counts must agree.
        if (overlays.length != newConfigs.length) {
            // Cannot upgrade if the number of default templates has changed
            Toast.makeText(context, R.string.upgrade_error, Toast.LENGTH_LONG).show();
            // Returning normally lets the version change stand, so rows keep their old configs and
            // this upgrade is not attempted again.
            return;
        }
        BatchWriter.Session writer = BatchWriter.begin(db);
        for (int i = 0; i < overlays.length; i++) {
            overlays[i].config = newConfigs[i];
            // Set explicitly, because readFrom loaded the stored older version.
            overlays[i].dslVersion = 2;
            writer.update(overlays[i]);
        }
        writer.finish();
    }

    private String[] loadDefaultOverlays() {
        // Lines are rejoined with newlines and split at blank lines, so each config is one block
        // separated from the next by an empty line.
        return TextUtils.join("\n", com.lorlatia.rhythm.internal.RawResources.readLines(context, R.raw.default_overlays_v2)).split("\n\n");
    }
}
