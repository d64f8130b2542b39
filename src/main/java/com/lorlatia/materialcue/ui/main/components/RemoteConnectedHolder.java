/*
 * Binds the remote-connected tile, whose disconnect button is its only click source and calls
 * RemoteConnectedListener.onDisconnect.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorlatia.materialcue.R;

/**
 * View holder for "remote connected" tile for main screen.
 *
 */
public final class RemoteConnectedHolder  extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RemoteConnectedListener listener;

    public RemoteConnectedHolder(View view, RemoteConnectedListener listener) {
        super(view);
        this.listener = listener;
        view.findViewById(R.id.disconnect_button).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        listener.onDisconnect();
    }

    public interface RemoteConnectedListener {

        void onDisconnect();
    }
}
