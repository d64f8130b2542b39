/*
 * Binds the try-remote tile: the action button, the action_primer view and the dismiss button
 * share one click handler. Dismiss clicks go to onActionRequested with the try_preview id, and all
 * other clicks go to onMainAction.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.lorlatia.materialcue.R;

/**
 * View holder for "try remote" tile for main screen.
 *
 */
public final class TryRemoteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TryRemoteListener listener;
    private final Button dismissButton;

    public TryRemoteHolder(View view, TryRemoteListener listener) {
        super(view);
        this.listener = listener;

        Button actionButton = (Button) view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        dismissButton = (Button) view.findViewById(R.id.dismiss_button);
        dismissButton.setOnClickListener(this);
        view.findViewById(R.id.action_primer).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // Anything but the dismiss button triggers the main action
        if (v == dismissButton) {
            // try_preview is the announcement id that TileAdapter.refreshSpecialTile checks before
            // offering the -6 tile.
            listener.onActionRequested("try_preview");
        } else {
            listener.onMainAction();
        }
    }

    public interface TryRemoteListener {

        void onMainAction();

        void onActionRequested(String announcementId);
    }
}
