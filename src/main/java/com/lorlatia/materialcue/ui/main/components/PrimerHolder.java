/*
 * Binds the permission primer tile: the primary-tinted action button and the action_primer view
 * both report to PrimerListener.onPrimerAction.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.lorlatia.materialcue.R;

/**
 * View holder for permission primer tile for main screen.
 *
 */
public final class PrimerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private PrimerListener listener;

    public PrimerHolder(View view, PrimerListener listener, Context context) {
        super(view);
        this.listener = listener;
        Button actionButton = (Button) view.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        ViewCompat.setBackgroundTintList(actionButton,
                ColorStateList.valueOf(context.getResources().getColor(R.color.primary)));

        view.findViewById(R.id.action_primer).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both registered views share this handler, so the clicked view is not checked.
        listener.onPrimerAction();
    }

    public interface PrimerListener {

        void onPrimerAction();
    }
}
