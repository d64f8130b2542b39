/*
 * Holds one overlay tile in the main grid and turns its clicks into calls on
 * OverlayActionListener. TileAdapter fills the package-private fields on each bind: it reads the
 * current cursor row into the holder's single Overlay instance and sets the views. Every listener
 * call therefore passes that same instance, carrying whatever was last bound. The tile, the toggle
 * button and the menu button share one click handler; the toggle also shows a tooltip on long
 * press, and menu choices arrive through onMenuItemClick.
 */
package com.lorlatia.materialcue.ui.main.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.rhythm.OverlayRhythmCache;

public final class OverlayTileHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

    // Dependencies
    private OverlayActionListener listener;
    Context context;
    OverlayRhythmCache rhythms;
    /**
     * Alternating title and subtitle strings for non-custom overlays; TileAdapter reads pair n at
     * indices 2n and 2n+1.
     */
    String[] titlesAndSubtitles;

    // Bindings and views
    Overlay overlay;
    final TextView titleView;
    final TextView subtitleView;
    final OverlayThumbnail thumbnailView;
    private final ImageButton menuButton;
    final ImageButton toggleButton;

    public OverlayTileHolder(
            View view,
            OverlayActionListener listener,
            Context context,
            OverlayRhythmCache rhythms,
            String[] titlesAndSubtitles
    ) {
        super(view);

        this.listener = listener;
        this.context = context;
        this.rhythms = rhythms;
        this.titlesAndSubtitles = titlesAndSubtitles;

        // Created once for the holder and refilled in place on each bind rather than replaced.
        overlay = new Overlay();

        titleView = (TextView) view.findViewById(R.id.overlay_title);
        subtitleView = (TextView) view.findViewById(R.id.overlay_subtitle);
        thumbnailView = (OverlayThumbnail) view.findViewById(R.id.overlay_preview);
        // Initialize common listeners
        menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        toggleButton = (ImageButton) view.findViewById(R.id.toggle_active);

        menuButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        toggleButton.setOnLongClickListener(this);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatch goes by view identity, so each registered view reaches exactly one branch.
        if (v == itemView) {
            listener.onOverlayClick(overlay);
        } else if (v == toggleButton) {
            listener.onOverlayToggle(overlay);
        } else if (v == menuButton) {
            PopupMenu popup = new PopupMenu(context, menuButton);
            popup.inflate(R.menu.menu_overlay_tile);

            // Disable edit and delete for system overlay
            if (!overlay.isCustom()) {
                // Each item is both disabled and hidden, so a system overlay's popup shows only
                // the remaining items.
                Menu menu = popup.getMenu();
                menu.findItem(R.id.action_delete).setEnabled(false);
                menu.findItem(R.id.action_delete).setVisible(false);
                menu.findItem(R.id.action_edit).setEnabled(false);
                menu.findItem(R.id.action_edit).setVisible(false);
            }

            //noinspection NullableProblems
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the three handled items and false for any other id.
        switch (item.getItemId()) {
            case R.id.action_clone:
                listener.onOverlayClone(overlay);
                return true;
            case R.id.action_edit:
                listener.onOverlayEdit(overlay);
                return true;
            case R.id.action_delete:
                listener.onOverlayDelete(overlay);
                return true;
        }
        return false;
    }

    /**
     * Pinned button long click handler, shows tooltip message.
     *
     * @param v Pinned button
     *
     * @return Always true
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public boolean onLongClick(View v) {
        if (v == toggleButton) {
            // Show tooltip
            Toast toast = Toast.makeText(context, v.getContentDescription(), Toast.LENGTH_SHORT);
            // Places the toast at the button's screen coordinates, moved down by the
            // toastOffsetHelp dimension; TOP|LEFT gravity makes both offsets count from the
            // screen's top-left corner.
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            toast.setGravity(Gravity.TOP | Gravity.LEFT, pos[0],
                    pos[1] + context.getResources().getDimensionPixelOffset(R.dimen.toastOffsetHelp));
            toast.show();
        }
        // Only the toggle button registers this listener, but any long click reaching here is
        // consumed.
        return true;
    }

    /**
     * Callbacks for a tile's actions; each receives the holder's current Overlay.
     */
    public interface OverlayActionListener {

        void onOverlayClick(Overlay overlay);

        void onOverlayToggle(Overlay overlay);

        void onOverlayEdit(Overlay overlay);

        void onOverlayClone(Overlay overlay);

        void onOverlayDelete(Overlay overlay);
    }
}
