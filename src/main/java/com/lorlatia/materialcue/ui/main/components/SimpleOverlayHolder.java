package com.lorlatia.materialcue.ui.main.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorlatia.materialcue.R;
import com.lorlatia.rhythm.RhythmOverlay;

/**
 * View holder for system tiles for main screen.
 *
 */
public final class SimpleOverlayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView titleView;
    private final OverlayThumbnail thumbnailView;
    /**
     * The view type (-2 or -3) that bind receives, handed to the click listener.
     */
    int tileType;
    private OnTileClickListener listener;

    public SimpleOverlayHolder(View view, OnTileClickListener listener) {
        super(view);
        this.listener = listener;
        titleView = (TextView) view.findViewById(R.id.overlay_title);
        // This tile shares the regular tile layout, so the parts it does not use are hidden.
        view.findViewById(R.id.overlay_subtitle).setVisibility(View.GONE);
        // No menu button for this type of tile
        view.findViewById(R.id.menu_button).setVisibility(View.GONE);
        // And neither is the toggle button
        view.findViewById(R.id.toggle_active).setVisibility(View.GONE);
        thumbnailView = (OverlayThumbnail) view.findViewById(R.id.overlay_preview);

        view.setOnClickListener(this);
    }

    /**
     * A null rhythm leaves the thumbnail with only its outline.
     */
    public void bind(int tileType, String title, RhythmOverlay rhythm, int color) {
        this.tileType = tileType;
        itemView.setBackgroundColor(color);
        titleView.setText(title);
        thumbnailView.setRhythmOverlay(rhythm);
    }

    @Override
    public void onClick(View v) {
        listener.onTileClick(tileType);
    }

    public interface OnTileClickListener {
        void onTileClick(int tileType);
    }
}
