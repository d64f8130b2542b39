/*
 * Drives the overlay editor activity under Robolectric and checks its behaviour through the views
 * a user sees. Each test that calls open starts a new editor with the new-overlay action. open
 * stores the device, controller and activity in fields that the tap, menu, text and shown helpers
 * then read. tap and menu settle the device after each click, so posted work has run before any
 * assertion. Preview output is read back by finding the window-manager view whose background is
 * the rhythm drawable and drawing it into a bitmap. The preview tests grant the overlay permission
 * through ShadowSettings before opening.
 */
package com.lorlatia.materialcue.ui.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.ui.common.OverlayEditorTextView;
import com.lorlatia.materialcue.ui.editor.helpers.TagTokenizer;
import com.lorlatia.rhythm.RhythmDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay editor's completion, validation panel, preview, quick reference and discard
 * dialog, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OverlayEditorTest {

    private Device device;
    private ActivityController<OverlayEditorActivity> controller;
    private OverlayEditorActivity editor;

    /**
     * Every call builds a new Device, so no editor state carries over between tests. The title and
     * configuration are set before any menu action reads them.
     */
    private void open(String title, String config) {
        device = new Device();
        controller = device.launch(OverlayEditorActivity.class, new Intent(device.app, OverlayEditorActivity.class)
                .setAction("com.lorlatia.materialcue.action.NEW_OVERLAY"));
        editor = controller.get();
        type(R.id.overlay_title, title);
        type(R.id.overlay_configuration, config);
    }

    private void type(int id, String text) {
        ((TextView) editor.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        editor.findViewById(id).performClick();
        device.settle();
    }

    private void menu(int id) {
        shadowOf(editor).clickMenuItem(id);
        device.settle();
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The shadow window manager holds every added window, both the overlay service's window and
     * popups such as the completion drop-down.
     */
    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(device.app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The colour the service's overlay window shows in the middle of the screen, 0 for none. */
    private int drawnPixel() {
        for (View view : windowViews()) {
            if (view.getBackground() instanceof RhythmDrawable) {
                // The bitmap is 720 by 1280 pixels because the xhdpi qualifier doubles the 360 by
                // 640 dp screen, so (360, 640) is the centre. A result of 0 cannot be told apart
                // from a fully transparent drawn pixel.
                Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                view.getBackground().setBounds(0, 0, 720, 1280);
                view.getBackground().draw(new Canvas(bitmap));
                return bitmap.getPixel(360, 640);
            }
        }
        return 0;
    }

    @Test
    public void typingAKeywordOffersItsCompletion() {
        open("t", "grid-lines st");
        // Give the window and the field focus and put the cursor at the end, so the appended e
        // extends the last token as typing would.
        controller.windowFocusChanged(true);
        OverlayEditorTextView config = editor.findViewById(R.id.overlay_configuration);
        config.requestFocus();
        config.setSelection(config.length());
        config.getText().append("e");
        // Idling runs the filtering posted by the text change before the popup and its single
        // match are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(config.isPopupShowing());
        assertEquals(1, config.getAdapter().getCount());

        // The drop-down is the most recently added window view, and its ListView lies somewhere
        // down the chain of first children. The loop descends through child 0 until it reaches
        // that ListView, and a cast fails if the chain ends before one.
        View dropDown = windowViews().get(windowViews().size() - 1);
        while (!(dropDown instanceof ListView)) dropDown = ((ViewGroup) dropDown).getChildAt(0);
        shadowOf((ListView) dropDown).performItemClick(0);
        // Choosing the item replaces the token ste with step=. No space is added after a
        // completion ending in =, so the value can be typed straight after it.
        assertEquals("grid-lines step=", config.getText().toString());
    }

    @Test
    public void tagTokenizerSplitsAtSpacesEqualsAndLineBreaks() {
        TagTokenizer tokenizer = new TagTokenizer();
        // In this text the space is at index 7, = at 12, the line break at 15 and the second space
        // at 20, and the length is 23. A start search from 15 stops after = at 13, from 18 after
        // the line break at 16, and from 23 after the space at 21. End searches run forward to the
        // next delimiter or the end: 2 to 7, 8 to 12, 13 to 15 and 21 to 23.
        String text = "keyline from=le\nfill co";
        assertEquals(13, tokenizer.findTokenStart(text, 15));
        assertEquals(16, tokenizer.findTokenStart(text, 18));
        assertEquals(21, tokenizer.findTokenStart(text, 23));
        assertEquals(7, tokenizer.findTokenEnd(text, 2));
        assertEquals(12, tokenizer.findTokenEnd(text, 8));
        assertEquals(15, tokenizer.findTokenEnd(text, 13));
        assertEquals(23, tokenizer.findTokenEnd(text, 21));
        // A plain word gets a space appended, while tokens ending in =, # or a space are returned
        // unchanged so a value can follow directly.
        assertEquals("keyline ", tokenizer.terminateToken("keyline"));
        assertEquals("from=", tokenizer.terminateToken("from="));
        assertEquals("color=#", tokenizer.terminateToken("color=#"));
        assertEquals("top ", tokenizer.terminateToken("top "));
    }

    @Test
    public void warningsPanelPagesThroughItemsAndIgnoresThem() {
        // shade and glow are the arguments that produce the two warnings here.
        open("Warned", "keyline distance=8dp shade=3 glow=1");
        menu(R.id.action_save);
        assertEquals("Found 2 warnings", text(R.id.error_text));
        // The summary state offers ignore and details but no paging.
        assertTrue(shown(R.id.ignore) && shown(R.id.details) && !shown(R.id.next));

        // Details switches to one item at a time, hiding ignore and showing next and previous.
        tap(R.id.details);
        assertEquals("Unknown argument, it is ignored: shade", text(R.id.error_text));
        assertTrue(shown(R.id.next) && shown(R.id.previous) && !shown(R.id.ignore));
        tap(R.id.next);
        assertEquals("Unknown argument, it is ignored: glow", text(R.id.error_text));
        // With two items, next from the last item wraps to the first, and previous from the first
        // wraps to the last.
        tap(R.id.next);
        assertEquals("Unknown argument, it is ignored: shade", text(R.id.error_text));
        tap(R.id.previous);
        assertEquals("Unknown argument, it is ignored: glow", text(R.id.error_text));

        // Visibility is checked only after a second of main-looper time, giving the hide's delayed
        // work time to run.
        tap(R.id.hide);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(shown(R.id.bottom_pane));
        // Saving again with the same warnings brings the panel back instead of finishing. Ignore
        // then lets the save go through and closes the editor.
        menu(R.id.action_save);
        assertFalse(editor.isFinishing());
        tap(R.id.ignore);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void editsMarkTheShownItemAndThePanelSurvivesRotation() {
        // The panel is put on its second item before the activity is recreated.
        open("Warned", "keyline distance=8dp shade=3 glow=1");
        menu(R.id.action_save);
        tap(R.id.details);
        tap(R.id.next);

        // recreate builds a new activity instance, so editor must be fetched again; the old
        // reference points at the destroyed one.
        controller.recreate();
        device.settle();
        editor = controller.get();
        // After recreation the same item and the paging buttons come back, and the edited mark is
        // clear.
        assertEquals("Unknown argument, it is ignored: glow", text(R.id.error_text));
        assertTrue(shown(R.id.bottom_pane) && shown(R.id.next) && !shown(R.id.error_edited));

        OverlayEditorTextView config = editor.findViewById(R.id.overlay_configuration);
        // Inserting x two characters into glow changes the text of the item on show, which turns
        // on its edited mark.
        config.getText().insert(config.getText().toString().indexOf("glow") + 2, "x");
        assertTrue(shown(R.id.error_edited));
    }

    @Test
    public void previewDrawsOverTheScreenAndAFailingPreviewClearsIt() {
        // An empty title does not stop a preview; only the permission granted here is needed.
        ShadowSettings.setCanDrawOverlays(true);
        open("", "fill color=#FF00FF00");
        menu(R.id.action_preview);
        assertTrue(shown(R.id.no_error_sheet));
        // The fill colour is opaque, so the centre pixel equals the configured ARGB value.
        assertEquals(0xFF00FF00, drawnPixel());
        tap(R.id.hide_preview);
        assertEquals(0, drawnPixel());

        // The working preview is started again, then replaced by a preview of a configuration
        // whose colour does not parse.
        menu(R.id.action_preview);
        type(R.id.overlay_configuration, "fill color=nope");
        menu(R.id.action_preview);
        // A single error is shown directly as its message with no details button. The earlier
        // drawing is removed, not left on screen.
        assertEquals("Invalid value: color=nope", text(R.id.error_text));
        assertFalse(shown(R.id.details));
        assertEquals(0, drawnPixel());
    }

    @Test
    public void warningsAreIgnoredOnlyWhenNoEntryIsAnError() {
        ShadowSettings.setCanDrawOverlays(true);
        // Two unknown arguments give only warnings, so ignore is offered; once it is tapped the
        // preview runs and draws the fill.
        open("", "fill color=#FF00FF00 glow=1 shade=2");
        menu(R.id.action_preview);
        tap(R.id.ignore);
        assertTrue(shown(R.id.no_error_sheet));
        assertEquals(0xFF00FF00, drawnPixel());

        // One error plus one warning changes the summary wording and withholds ignore, and nothing
        // is drawn. An error therefore blocks the preview even when warnings are also present.
        type(R.id.overlay_configuration, "fill color=nope glow=1");
        menu(R.id.action_preview);
        assertEquals("Found 1 error and 1 warning", text(R.id.error_text));
        assertFalse(shown(R.id.ignore));
        assertEquals(0, drawnPixel());
    }

    @Test
    public void emptyTitleOrConfigOrNoPermissionIsToldByToast() {
        // The title is checked first: with an empty title the save is refused even though the
        // configuration is not empty.
        open("", "fill");
        menu(R.id.action_save);
        assertEquals(editor.getString(R.string.validation_title), ShadowToast.getTextOfLatestToast());
        type(R.id.overlay_title, "Title");
        // With a title but no configuration, the configuration message is shown instead.
        type(R.id.overlay_configuration, "");
        menu(R.id.action_save);
        assertEquals(editor.getString(R.string.validation_config), ShadowToast.getTextOfLatestToast());
        // No overlay permission is granted in this test, so preview reports that; none of these
        // refusals closes the editor.
        menu(R.id.action_preview);
        assertEquals(editor.getString(R.string.validation_no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void quickReferenceAndDiscardDialogs() {
        // The typed title and configuration count as changes, so back opens the discard dialog
        // instead of leaving.
        open("Changed", "fill");
        menu(R.id.action_help);
        // The quick reference dialog is found by its fragment tag and has one row per cheat sheet
        // entry.
        DialogFragment help = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("QuickReferenceDialogFragment");
        ViewGroup entries = help.getDialog().findViewById(R.id.quick_reference_section);
        assertEquals(editor.getResources().getTextArray(R.array.cheat_sheet_entries).length, entries.getChildCount());
        help.dismiss();

        // The negative button keeps the editor open; the second back press opens a new dialog
        // fragment, which is looked up again.
        editor.onBackPressed();
        device.settle();
        DialogFragment discard = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("DiscardChangesDialogFragment");
        ((AlertDialog) discard.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        device.settle();
        discard = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("DiscardChangesDialogFragment");
        ((AlertDialog) discard.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertTrue(editor.isFinishing());
    }
}
