/*
 * Exercises the main screen's overlay list together with the editor it launches, checking which
 * custom tiles exist and in what order after each step. Robolectric records started activities
 * without running them. Each step therefore takes the intent the main activity tried to start,
 * launches the editor from it through Device, and saves via the menu. Tiles are found by title
 * among the RecyclerView's laid-out children, and the tall screen qualifier keeps them all on
 * screen.
 */
package com.lorlatia.materialcue.ui.editor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * New, clone, edit and delete (with Undo) of overlays, from the main screen's tiles and
 * menu through the editor and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp-xhdpi")
public class OverlayManagementTest {

    /**
     * These are the built-in titles that customTitles leaves out. Add overlay is not in this list,
     * so it stays in the result.
     */
    private static final List<String> SYSTEM = Arrays.asList("No overlay", "Standard", "Typography",
            "Avatar", "Cards", "Ratio", "Columns", "Hybrid", "Split");

    private Device device;
    private MainActivity main;

    /**
     * Only children the RecyclerView has laid out are searched, and children without a title view
     * are skipped. A title that is not found fails the test.
     */
    private View tile(String title) {
        RecyclerView list = main.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.overlay_title);
            if (view != null && view.getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no tile " + title);
    }

    private List<String> customTitles() {
        RecyclerView list = main.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.overlay_title);
            if (view != null && !SYSTEM.contains(view.getText().toString())) titles.add(view.getText().toString());
        }
        return titles;
    }

    /**
     * The popup's listener is called directly with the chosen item, then the editor is launched
     * from the intent the main activity started. For example, choosing clone on Mine opens an
     * editor already titled Copy of Mine.
     */
    private OverlayEditorActivity fromTileMenu(String title, int item) {
        tile(title).findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        device.settle();
        return device.launch(OverlayEditorActivity.class, shadowOf(main).getNextStartedActivity()).get();
    }

    private void save(OverlayEditorActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        device.settle();
    }

    @Test
    public void newCloneEditAndDeleteWithUndo() {
        device = new Device();
        main = device.launch(MainActivity.class, device.launcherIntent()).get();

        // The add action starts the editor for a result, so its intent comes from the for-result
        // record.
        shadowOf(main).clickMenuItem(R.id.action_add_overlay);
        OverlayEditorActivity editor = device.launch(OverlayEditorActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).get();
        ((TextView) editor.findViewById(R.id.overlay_title)).setText("Mine");
        ((TextView) editor.findViewById(R.id.overlay_configuration)).setText("grid-lines step=8dp");
        save(editor);
        // A saved overlay appears before the Add overlay tile.
        assertEquals(Arrays.asList("Mine", "Add overlay"), customTitles());

        editor = fromTileMenu("Mine", R.id.action_clone);
        assertEquals("Copy of Mine", ((TextView) editor.findViewById(R.id.overlay_title)).getText().toString());
        save(editor);
        // The clone is placed right after its source.
        assertEquals(Arrays.asList("Mine", "Copy of Mine", "Add overlay"), customTitles());

        editor = fromTileMenu("Copy of Mine", R.id.action_edit);
        ((TextView) editor.findViewById(R.id.overlay_title)).setText("Edited");
        save(editor);
        // Editing changes the tile in place rather than moving it or adding another.
        assertEquals(Arrays.asList("Mine", "Edited", "Add overlay"), customTitles());

        tile("Edited").findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Delete removes the tile at once, and the snackbar's Undo brings it back in its former
        // place.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        device.settle();
        assertEquals(Arrays.asList("Mine", "Add overlay"), customTitles());
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        device.settle();
        assertEquals(Arrays.asList("Mine", "Edited", "Add overlay"), customTitles());
    }

    @Test
    public void leavingAnEmptyNewOverlayShowsItWasDiscarded() {
        device = new Device();
        main = device.launch(MainActivity.class, device.launcherIntent()).get();
        // The Add overlay tile also opens the editor for a result.
        tile("Add overlay").performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<OverlayEditorActivity> editor = device.launch(OverlayEditorActivity.class, started.intent);

        // Backing out of an editor with nothing typed ends it with result code 3.
        editor.get().onBackPressed();
        device.settle();
        assertEquals(3, shadowOf(editor.get()).getResultCode());
        // The result is delivered to main by hand here. After 250 ms of looper time the snackbar
        // text says the new overlay was discarded.
        shadowOf(main).receiveResult(started.intent, 3, null);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.new_overlay_discarded),
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }
}
