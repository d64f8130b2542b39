/*
 * Defines the provider's authority URI, the overlays content URI and the column lists that readers
 * pass to queries. ALL_COLUMNS fixes the column order that Overlay.readFrom depends on.
 */
package com.lorlatia.materialcue.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract with the Material Cue data
 */
public final class MaterialCueContract {

    public static final Uri AUTHORITY_URI = Uri.parse("content://com.lorlatia.materialcue.provider");

    public interface OverlayColumns {
        /**
         * Order matters: Overlay.readFrom reads by position, _id at 0 through dsl_version at 7.
         */
        final String[] ALL_COLUMNS = {
                BaseColumns._ID,
                "title",
                "subtitle",
                "config",
                "display_order",
                "flags",
                "tile_color",
                "dsl_version"
        };
        /**
         * A single aggregate column giving the highest display_order; SQL MAX yields NULL when the
         * table is empty.
         */
        final String[] MAX_ORDER_COLUMNS = {"MAX(display_order)"};
    }

    public static final class Overlays implements BaseColumns {
        public static final Uri CONTENT_URI = AUTHORITY_URI.buildUpon()
                .appendPath("overlays")
                .build();
    }
}
