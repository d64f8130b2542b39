/*
 * Binds the remote instructions tile: at creation it fills a container with paragraphs from a
 * string array, and its dismiss button reports the remote_instructions announcement to the
 * listener.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.ui.common.UiHelper;

/**
 * View holder for remote instructions tile
 *
 */
public final class RemoteInstructionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RemoteInstructionsListener listener;

    public RemoteInstructionsHolder(View view, RemoteInstructionsListener listener, Context context) {
        super(view);
        this.listener = listener;
        view.findViewById(R.id.dismiss_button).setOnClickListener(this);

        LinearLayout paragraphContainer = (LinearLayout) view.findViewById(R.id.trb_primer_copy);
        CharSequence[] paragraphs = context.getResources().getTextArray(R.array.trb_joined_instructions);
        int leadingMargin = context.getResources().getDimensionPixelOffset(R.dimen.bulletLeadingMargin);
        // Runs only in the constructor, so the paragraphs are added once per holder and not on
        // rebinding.
        UiHelper.addNumberedParagraphs(LayoutInflater.from(context), leadingMargin, paragraphContainer, paragraphs);
    }

    @Override public void onClick(View v) {
        // This is the announcement id that TileAdapter.refreshSpecialTile checks with
        // Preferences.isAnnouncementDue before choosing the -5 tile.
        listener.onActionRequested("remote_instructions");
    }

    public interface RemoteInstructionsListener {

        void onActionRequested(String announcementId);
    }
}
