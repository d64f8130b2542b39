/*
 * Feeds the main screen's grid: overlays from a cursor shown between a fixed no-overlay tile and a
 * fixed add-overlay tile, optionally preceded by one special tile chosen by refreshSpecialTile.
 * getItemViewType maps positions to types, onCreateViewHolder picks a holder per type, and
 * onBindViewHolder fills overlay and simple tiles. Overlay rows are reached by moving the shared
 * cursor in getItemId, and onBindViewHolder then reads that row. cursorCount and the rhythm cache
 * are reset whenever the cursor or the special tile changes. One TileListener receives the
 * callbacks of every holder type.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlatia.materialcue.MaterialCueApplication;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.rhythm.OverlayRhythmCache;
import com.lorlatia.materialcue.ui.common.UiHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * View types: 0 - overlay, -1 - primer, -2 - no overlay, -3 - add overlay, -4 - remote connected,
 * -5 - remote instructions, -6 - try remote.
 */
public final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Dependencies
    private Context context;
    private LayoutInflater inflater;
    private TileListener listener;
    private OverlayRhythmCache rhythmCache;
    /**
     * Receives the item view at adapter position 0 as its anchorView while that view is attached.
     */
    private UiHelper.ToolbarElevationListener attachListener;

    private Cursor cursor;
    /**
     * Row count snapshot taken by resetCursorState; positions are computed from it, not from the
     * cursor.
     */
    private int cursorCount;
    private String[] titlesAndSubtitles;
    /**
     * 0 means no special tile; otherwise it holds the negative view type shown at position 0.
     */
    int specialTileType;

    /**
     * Span lookup for a GridLayoutManager; its spanSize field is set from outside this class.
     */
    public TileSpanSizeLookup spanSizeLookup;

    public TileAdapter(Context context, TileListener listener, OverlayRhythmCache rhythmCache,
            UiHelper.ToolbarElevationListener attachListener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.listener = listener;
        this.rhythmCache = rhythmCache;
        this.attachListener = attachListener;
        spanSizeLookup = new TileSpanSizeLookup();
        titlesAndSubtitles = context.getResources().getStringArray(R.array.system_overlays_titles_subtitles);
        // Stable ids come from getItemId: the cursor's first column for overlays and the view type
        // for other tiles. RecyclerView asks for an item's id just before binding it, which leaves
        // the cursor on the row onBindViewHolder reads.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View tileView;
        if (viewType == 0) {
            tileView = inflater.inflate(R.layout.item_tile, parent, false);
            vh = new OverlayTileHolder(tileView, listener, context, rhythmCache, titlesAndSubtitles);
        } else if (viewType == -4) {
            tileView = inflater.inflate(R.layout.item_remoteconnected_tile, parent, false);
            vh = new RemoteConnectedHolder(tileView, listener);
        } else if (viewType == -6) {
            tileView = inflater.inflate(R.layout.item_tryremote_tile, parent, false);
            vh = new TryRemoteHolder(tileView, listener);
        } else if (viewType == -5) {
            tileView = inflater.inflate(R.layout.item_remote_instructions_tile, parent, false);
            vh = new RemoteInstructionsHolder(tileView, listener, context);
        } else if (viewType == -1) {
            tileView = inflater.inflate(R.layout.item_primer_tile, parent, false);
            vh = new PrimerHolder(tileView, listener, context);
        } else {
            tileView = inflater.inflate(R.layout.item_tile, parent, false);
            vh = new SimpleOverlayHolder(tileView, listener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only types 0, -2 and -3 are bound here; the primer and remote tiles are fully set up
        // when their holders are created.
        int type = getItemViewType(position);
        if (type == 0) {
            OverlayTileHolder tileHolder = (OverlayTileHolder) holder;

            // Update the dto with new data, then get rhythm and preview color
            // readFrom uses the cursor wherever it currently sits. The only move in this class is
            // in getItemId.
            tileHolder.overlay.readFrom(cursor);
            if (!tileHolder.overlay.isCustom()) {
                // When isCustom() is false, title holds a number indexing the title/subtitle
                // pairs. For example, "3" selects entries 6 and 7. A non-numeric title throws
                // NumberFormatException.
                int index = Integer.parseInt(tileHolder.overlay.title) * 2;
                tileHolder.overlay.title = tileHolder.titlesAndSubtitles[index];
                tileHolder.overlay.subtitle = tileHolder.titlesAndSubtitles[index + 1];
            }

            // Handle subtitle: whether or not to show, and offset the title to align with it
            if (tileHolder.overlay.subtitle == null) {
                tileHolder.subtitleView.setVisibility(View.GONE);
                // Without a subtitle the title may take two lines; with one, the title is limited
                // to one line.
                tileHolder.titleView.setMaxLines(2);
            } else {
                tileHolder.subtitleView.setVisibility(View.VISIBLE);
                tileHolder.subtitleView.setText(tileHolder.overlay.subtitle);
                tileHolder.titleView.setMaxLines(1);
            }

            tileHolder.titleView.setText(tileHolder.overlay.title);

            // Make toggle opaque or dimmed depending on state
            tileHolder.toggleButton.setImageAlpha(tileHolder.overlay.isPinned() ? 0xFF : 0x4D);

            // Render thumbnail
            int color = UiHelper.getTileColor(tileHolder.context, tileHolder.overlay.tileColor);
            // The same tile color drives the thumbnail rhythm and, below, the tile background.
            tileHolder.thumbnailView.setRhythmOverlay(tileHolder.rhythms.getRhythm(tileHolder.overlay, color));

            tileHolder.itemView.setBackgroundColor(color);
        } else if (type == -2) {
            SimpleOverlayHolder tileHolder = (SimpleOverlayHolder) holder;
            // Passing null as the rhythm leaves the thumbnail showing only its outline.
            tileHolder.bind(type, context.getString(R.string.no_overlay), null,
                    context.getResources().getColor(R.color.tile3));
        } else if (type == -3) {
            SimpleOverlayHolder tileHolder = (SimpleOverlayHolder) holder;
            String title = context.getString(R.string.action_add_overlay);
            // Lazily build the "add" plus sign overlay
            OverlayRhythmCache cache = rhythmCache;
            // addRhythm is stored on the shared cache, so it is inflated once and reused by every
            // add tile; resetCursorState replaces only rhythmsById.
            if (cache.addRhythm == null) {
                cache.addRhythm = cache.rhythmInflater.inflate("inset left=10dp width=28dp top=22dp height=4dp\n fill color=#C0FFFFFF\ninset left=22dp width=4dp top=10dp height=12dp\n fill color=#C0FFFFFF\ninset left=22dp width=4dp top=26dp height=12dp\n fill color=#C0FFFFFF");
            }
            tileHolder.bind(type, title, cache.addRhythm,
                    context.getResources().getColor(R.color.tile9));
        }
    }

    @Override
    public int getItemCount() {
        int count;
        if (cursor == null) {
            count = 0;
        } else {
            // Two fixed tiles plus one per row, plus the special tile if any; with 3 rows and a
            // special tile that is 6.
            count = 2 + cursorCount;
            if (specialTileType != 0) { // has special tile
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a special tile and cursorCount 3: position 0 is the special type, 1 becomes
        // 0 and gives -2, 2 to 4 give overlays, and 5 becomes 4, equal to cursorCount + 1, giving
        // -3.
        if (specialTileType != 0) {
            if (position == 0) {
                return specialTileType;
            } else {
                --position;
            }
        }

        if (position == 0) {
            return -2;
        } else if (position == cursorCount + 1) {
            return -3;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        long id;
        int type = getItemViewType(position);
        if (type == 0) {
            // We have a valid overlay entry at this position
            if (cursor != null) {
                // Skips the no-overlay tile and, if present, the special tile: with a special
                // tile, position 2 maps to cursor row 0.
                int offset = position - 1;
                if (specialTileType != 0) {
                    --offset;
                }
                cursor.moveToPosition(offset);
            }
            // Column 0 of the current row serves as the overlay's id.
            id = cursor.getLong(0);
        } else {
            // Just return the item type for other entries
            id = type;
        }
        return id;
    }

    /**
     * Returns the replaced cursor without closing it, or null when c is already current; with a
     * null c, getItemCount reports 0.
     */
    public Cursor swapCursor(Cursor c) {
        if (c == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = c;
        if (c != null) {
            resetCursorState();
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Also checks whether there's something special to offer the user
     *
     * @param isConnected Whether there is any remote connected
     */
    public void refreshSpecialTile(boolean isConnected) {
        // Checks run in priority order and the first match wins: missing overlay permission, then
        // due remote instructions, then an active connection, then the try_preview announcement
        // gated by remote config.
        int type = 0;
        if (!Preferences.hasOverlayPermission(context)) {
            type = -1;
        } else if (Preferences.isAnnouncementDue(context, "remote_instructions", true)) {
            type = -5;
        } else if (isConnected) {
            type = -4;
        } else if (Preferences.isAnnouncementDue(context, "try_preview", false)) {
            FirebaseRemoteConfig fc = FirebaseRemoteConfig.getInstance();
            // The -6 tile appears when the beta invitation flag is on, or when the fallback flag
            // is on and the billing state is fallback-eligible; otherwise type stays 0.
            if (fc.getBoolean("display_beta_invitation", "configns:firebase")) {
                type = -6;
            } else if (fc.getBoolean("display_beta_iab_fallback", "configns:firebase")) {
                MaterialCueApplication app = (MaterialCueApplication) context.getApplicationContext();
                if (app.getBillingState().fallbackEligible) {
                    type = -6;
                }
            }
        }

        // A change of type shifts every later position by one, so counts and cached rhythms are
        // reset and the whole list redrawn; an unchanged type triggers nothing.
        if (type != specialTileType) {
            specialTileType = type;
            resetCursorState();
            notifyDataSetChanged();
        }
    }

    /**
     * Captures the row count and replaces the per-id rhythm map with an empty one sized to that
     * count, dropping rhythms built for earlier data.
     */
    private void resetCursorState() {
        if (cursor != null) {
            cursorCount = cursor.getCount();
        } else {
            cursorCount = 0;
        }
        // Drop previously loaded rhythms
        rhythmCache.rhythmsById = new LongSparseArray<>(cursorCount);
    }

    /**
     * Hands the item view of a matching holder to the elevation listener
     *
     * @param holder Holder to check
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Position 0 holds the special tile if one exists, otherwise the no-overlay tile.
        if (holder.getAdapterPosition() == 0) {
            attachListener.anchorView = holder.itemView;
        }
    }

    /**
     * Clears the elevation listener's view for a matching holder
     *
     * @param holder Holder to check
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder.getAdapterPosition() == 0) {
            attachListener.anchorView = null;
        }
    }

    /**
     * A span lookup that will give the first element double span width if top tile exists.
     */
    public final class TileSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int position) {
            // Only the special tile at position 0 takes spanSize columns; every other tile takes
            // one.
            return specialTileType != 0 && position == 0 ? spanSize : 1;
        }

        public int spanSize;
    }

    /**
     * One object implements every holder's callbacks, so the adapter hands the same listener to
     * each holder type.
     */
    public interface TileListener extends
            OverlayTileHolder.OverlayActionListener,
            SimpleOverlayHolder.OnTileClickListener,
            PrimerHolder.PrimerListener,
            TryRemoteHolder.TryRemoteListener,
            RemoteConnectedHolder.RemoteConnectedListener,
            RemoteInstructionsHolder.RemoteInstructionsListener
    {
    }
}
