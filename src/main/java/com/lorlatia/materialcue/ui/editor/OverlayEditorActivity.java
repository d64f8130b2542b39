/*
 * An activity for writing an overlay's title, subtitle and cue configuration, opened for a new,
 * edited or cloned overlay according to the intent action and extra. Preview and save both read
 * the fields into a fresh Overlay and strip trailing whitespace from lines starting with @. They
 * then run RhythmValidator and hand any findings to ValidationPanel, whose callbacks come back
 * through onIgnore and onHide. When only warnings remain, onIgnore sets ignoreWarnings and reruns
 * the same action so it can go through. Leaving with unsaved changes opens a discard dialog, and
 * saved state keeps the panel's mode, error list and current index across recreation.
 */
package com.lorlatia.materialcue.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lorlatia.aligned.FontMetricsHelper;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.rhythm.RhythmValidator;
import com.lorlatia.materialcue.rhythm.ValidationError;
import com.lorlatia.materialcue.service.CueDatabaseService;
import com.lorlatia.materialcue.service.MaterialCueOverlayService;
import com.lorlatia.materialcue.ui.common.OverlayEditorTextView;
import com.lorlatia.materialcue.ui.common.UiHelper;
import com.lorlatia.materialcue.ui.editor.helpers.DiscardDialogFragment;
import com.lorlatia.materialcue.ui.editor.helpers.OverlayEditorHelper;
import com.lorlatia.materialcue.ui.editor.helpers.QuickReferenceDialogFragment;
import com.lorlatia.materialcue.ui.editor.helpers.ValidationPanel;
import com.lorlatia.materialcue.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OverlayEditorActivity
    extends AppCompatActivity
    implements ValidationPanel.ActionListener, DiscardDialogFragment.Listener {

    /**
     * The overlay as it was when the editor opened. canLeave compares the fields against it, and
     * an edit save copies id, order, color and flags from it.
     */
    private Overlay overlay;

    private EditText titleField;

    private EditText subtitleField;

    private OverlayEditorHelper configEditor;

    /**
     * Design settings passed to the validator on every check.
     */
    Map<String, String> variables;

    /**
     * Once set by onIgnore it stays true for this activity, and it survives recreation through
     * saved state.
     */
    private boolean ignoreWarnings;

    private Analytics analytics;

    private ValidationPanel bottomPane;


    //--------------------- Static methods -------------------------------------
    public static void startNewOverlay(Activity context) {
        // With no overlay extra, onCreate starts from a blank overlay.
        Intent intent = new Intent(context, OverlayEditorActivity.class);
        intent.setAction("com.lorlatia.materialcue.action.NEW_OVERLAY");
        // The request code lets the caller tell this editor's result apart; canLeave sets
        // RESP_SHOW_FIRST_DELETE_SNACKBAR when leaving unchanged.
        context.startActivityForResult(intent, MainActivity.REQ_NEW_OVERLAY);
    }

    public static void startEditOverlay(Context context, Overlay item) {
        Intent intent = new Intent(context, OverlayEditorActivity.class);
        intent.setAction("com.lorlatia.materialcue.action.EDIT_OVERLAY");
        intent.putExtra("com.lorlatia.materialcue.intent.arg.OVERLAY", item);
        context.startActivity(intent);
    }

    /**
     * It shares the new-overlay action; the extra marks it as a clone. onCreate then prefixes the
     * title, and saving creates a new record.
     */
    public static void startCloneOverlay(Context context, Overlay item) {
        Intent intent = new Intent(context, OverlayEditorActivity.class);
        intent.setAction("com.lorlatia.materialcue.action.NEW_OVERLAY");
        intent.putExtra("com.lorlatia.materialcue.intent.arg.OVERLAY", item);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_overlay_editor);

        analytics = Analytics.from(getApplication());

        //---------------------- Put design settings variables ---------------------------------
        variables = new HashMap<>();
        Preferences.putDesignSettings(this, variables);

        //---------------------- Configuring action bar ----------------------------------------
        String action = getIntent().getAction();
        // Only this action counts as editing; every other action, clone included, is treated as
        // new.
        boolean editOverlay = "com.lorlatia.materialcue.action.EDIT_OVERLAY".equals(action);
        ActionBar ab = UiHelper.setupToolbar(this, editOverlay ? R.string.edit_overlay
            : R.string.new_overlay, R.dimen.actionBarElevation);
        ab.setDisplayHomeAsUpEnabled(true);

        //------------------------ Linking widgets ---------------------------------------------
        titleField = (EditText) findViewById(R.id.overlay_title);
        // An unlimited line count and no horizontal scrolling let long titles wrap onto more
        // lines.
        titleField.setMaxLines(Integer.MAX_VALUE);
        titleField.setHorizontallyScrolling(false);
        subtitleField = (EditText) findViewById(R.id.overlay_subtitle);
        subtitleField.setMaxLines(Integer.MAX_VALUE);
        subtitleField.setHorizontallyScrolling(false);
        final OverlayEditorTextView configView = (OverlayEditorTextView) findViewById(R.id.overlay_configuration);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // The helper must exist before the panel, which takes it as an argument.
        configEditor = new OverlayEditorHelper(OverlayEditorActivity.this, configView, scrollView);
        View bottomPaneView = findViewById(R.id.bottom_pane);
        bottomPane = new ValidationPanel(this, OverlayEditorActivity.this, bottomPaneView, configEditor);

        //------------------------ Setting line metrics in baseline steps ----------------------
        int baseline = getResources().getDimensionPixelOffset(R.dimen.baselineStep);
        // Each value is a multiple of the baseline step; for example, a 4 px step gives 32, 20 and
        // 16 px.
        FontMetricsHelper.applyLineMetrics(titleField, 8 * baseline, 5 * baseline, 4 * baseline);
        FontMetricsHelper.applyLineMetrics(subtitleField, 8 * baseline, 5 * baseline, 4 * baseline);
        FontMetricsHelper.applyLineMetrics(configView, 8 * baseline, 5 * baseline, 5 * baseline);

        //------------------------ Re-applying line spacing on text change (API 21+) -----------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            configView.addTextChangedListener(new TextWatcher() {
                @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    float spacingExtra = configView.getLineSpacingExtra();
                    float spacingMultiplier = configView.getLineSpacingMultiplier();
                    // Switching to default spacing and back makes the second call a real change,
                    // so the spacing is applied anew after every edit on API 21 and up.
                    configView.setLineSpacing(0, 1);
                    configView.setLineSpacing(spacingExtra, spacingMultiplier);
                }

                @Override public final void afterTextChanged(Editable s) {}
            });
        }

        //------------------------ Restoring saveable state if any -----------------------------
        overlay = getIntent().getParcelableExtra("com.lorlatia.materialcue.intent.arg.OVERLAY");
        if (overlay == null) {
            // Title and config start empty, and subtitle stays null. That matches collectOverlay,
            // which turns an empty subtitle into null, so an untouched new overlay counts as
            // unchanged.
            overlay = new Overlay();
            overlay.title = "";
            overlay.config = "";
        } else {
            // The copy prefix is added only on first creation, so a rotation cannot add it twice.
            // The stored overlay keeps the prefixed title, and canLeave compares against that
            // title.
            if (!editOverlay && savedInstanceState == null) {
                overlay.title = getString(R.string.title_copy, overlay.title);
            }
        }
        // After recreation the fields restore their own text, and setting it here would overwrite
        // the user's edits.
        if (savedInstanceState == null) {
            // Ok now we may put texts
            titleField.setText(overlay.title);
            subtitleField.setText(overlay.subtitle);
            configEditor.setText(overlay.config);
        }
    }

    // Manually save/load instance state to retain errors and references to current error.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Edits may have shifted the error spans, so their current positions are copied back
        // before saving. A negative start means the span is no longer attached; that error keeps
        // its old position and the loop goes on with the next.
        if (bottomPane.errors != null) {
            // Store the current positions of the error spans back into the errors
            OverlayEditorHelper editorHelper = bottomPane.editor;
            List<ValidationError> errors = bottomPane.errors;
            Editable text = editorHelper.editor.getText();
            for (int i = 0, size = errors.size(); i < size; i++) {
                ValidationError error = errors.get(i);
                int spanStart = text.getSpanStart(error);
                if (spanStart < 0) {
                    continue;
                }
                int spanEnd = text.getSpanEnd(error);
                error.start = spanStart;
                error.end = spanEnd;
            }
        }
        // The restore switch reads ERRORS only in the four modes it lists, so all of them must
        // compare at or above MODE_ONLY_WARNINGS here.
        outState.putInt("com.lorlatia.persistence.intent.arg.STATE", bottomPane.mode);
        outState.putBoolean("com.lorlatia.persistence.intent.arg.IS_FOR_PREVIEW", bottomPane.isForPreview);
        if (bottomPane.mode >= ValidationPanel.MODE_ONLY_WARNINGS) {
            // putParcelableArrayList needs an ArrayList, so the errors are copied into one.
            outState.putParcelableArrayList("com.lorlatia.persistence.intent.arg.ERRORS", new ArrayList<>(bottomPane.errors));
            outState.putInt("com.lorlatia.persistence.intent.arg.CURRENT_ERROR", bottomPane.currentIndex);
        }
        outState.putBoolean("com.lorlatia.materialcue.state.arg.IGNORE_WARNINGS", ignoreWarnings);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //------------------------ Restoring ignore warnings state ------------------------------
        ignoreWarnings = savedInstanceState.getBoolean("com.lorlatia.materialcue.state.arg.IGNORE_WARNINGS");

        //------------------------ Restoring the bottom pane ------------------------------------
        bottomPane.isForPreview = savedInstanceState.getBoolean("com.lorlatia.persistence.intent.arg.IS_FOR_PREVIEW", true);
        int state = savedInstanceState.getInt("com.lorlatia.persistence.intent.arg.STATE", ValidationPanel.MODE_HIDDEN);
        bottomPane.setMode(state, false);
        switch (state) {
            case ValidationPanel.MODE_ONLY_WARNINGS:
            case ValidationPanel.MODE_BLOCKING_WARNINGS:
                // Both error-list modes rebuild the highlights from the saved positions that
                // onSaveInstanceState wrote back.
                bottomPane.errors = savedInstanceState.getParcelableArrayList("com.lorlatia.persistence.intent.arg.ERRORS");
                bottomPane.editor.highlight(bottomPane.errors, true);
                bottomPane.updateSummary();
                break;
            case ValidationPanel.MODE_SINGLE_ERROR:
            case ValidationPanel.MODE_NEXT_PREVIOUS:
                bottomPane.errors = savedInstanceState.getParcelableArrayList("com.lorlatia.persistence.intent.arg.ERRORS");
                bottomPane.currentIndex = savedInstanceState.getInt("com.lorlatia.persistence.intent.arg.CURRENT_ERROR", 0);
                bottomPane.editor.highlight(bottomPane.errors, false);
                // Registers the pane on each item again, so later edits still mark them edited.
                bottomPane.updateSummary();
                bottomPane.showCurrentError(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics.enterForeground("Overlay editor");
    }

    @Override
    public void onPause() {
        super.onPause();
        analytics.enterBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // If the text changed, canLeave opens the discard dialog, and onDiscard finishes
                // later.
                if (canLeave()) finish();
                break;
            case R.id.action_preview:
                previewOverlay();
                break;
            case R.id.action_save:
                saveOverlay();
                break;
            case R.id.action_help:
                new QuickReferenceDialogFragment().show(getSupportFragmentManager(), "QuickReferenceDialogFragment");
                analytics.sendEvent("Seeking help", "Editor help called");
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (canLeave()) super.onBackPressed();
    }

    /**
     * Validate and preview current overlay.
     */
    private void previewOverlay() {
        // Without overlay permission, nothing is collected or validated.
        if (!Preferences.hasOverlayPermission(this)) {
            Toast.makeText(this, R.string.validation_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }

        Overlay previewOverlay = collectOverlay();
        // Preview display flags
        previewOverlay.flags |= 6;
        if (validateOverlay(previewOverlay, true)) {
            analytics.sendEvent("Overlay editor events", "Successful preview served");
            MaterialCueOverlayService.startSetOverlay(this, previewOverlay);
        } else {
            // A failed check passes null to the overlay service instead of the preview.
            MaterialCueOverlayService.startSetOverlay(this, null);
        }
    }

    /**
     * Validate and save current overlay.
     */
    private void saveOverlay() {
        Overlay saveOverlay = collectOverlay();
        if (validateOverlay(saveOverlay, false)) {
            String configuration = configEditor.editor.getText().toString().trim();
            // The count is 1 plus the number of line breaks in the trimmed config; for example,
            // "a\nb\nc" gives 3. It is sent only as the analytics value.
            int lines = 1;
            int index = 0;
            while ((index = configuration.indexOf("\n", index)) != -1) {
                lines++;
                index++;
            }
            if ("com.lorlatia.materialcue.action.EDIT_OVERLAY".equals(getIntent().getAction())) {
                // An edit keeps the stored identity, order, color and flags, so only title,
                // subtitle and config change.
                saveOverlay.id = overlay.id;
                saveOverlay.displayOrder = overlay.displayOrder;
                saveOverlay.tileColor = overlay.tileColor;
                saveOverlay.flags = overlay.flags;
                CueDatabaseService.startUpdate(this, saveOverlay);
                analytics.sendEventWithValue("In-app overlay management", "Saved overlay edit", "Custom", lines);
            } else {
                // Saving regular DB overlay with default display flags
                saveOverlay.flags = 3;
                // The index is in 0..12, matching getTileColor.
                saveOverlay.tileColor = new Random().nextInt(UiHelper.tileColors.length);
                CueDatabaseService.startCreate(this, saveOverlay);
                // An extra under the new-overlay action means a clone, and the label comes from
                // the copy-prefixed original.
                if (getIntent().hasExtra("com.lorlatia.materialcue.intent.arg.OVERLAY")) {
                    // Cloning
                    analytics.sendEventWithValue("In-app overlay management", "Saved cloned overlay", Analytics.overlayLabel(overlay), lines);
                } else {
                    // Creating new
                    analytics.sendEventWithValue("In-app overlay management", "Saved new overlay", null, lines);
                }
            }
            // The editor closes only after a valid save; a failed check leaves it open with the
            // panel shown.
            finish();
        }
    }

    /**
     * Collects overlay from member variables to a newly created object
     *
     * @return created Overlay
     */
    private Overlay collectOverlay() {
        Overlay overlay = new Overlay();
        // Title and subtitle are trimmed, but config is kept as typed so error offsets match the
        // editor text.
        overlay.title = titleField.getText().toString().trim();
        overlay.subtitle = subtitleField.getText().toString().trim();
        if (overlay.subtitle.isEmpty()) {
            overlay.subtitle = null;
        }
        overlay.config = configEditor.editor.getText().toString();
        return overlay;
    }

    /**
     * Validate overlay does necessary agreed-upon checks
     *
     * @param overlay       Overlay to validate. Note that now overlay's config could be changed if it contained
     *                      trailing whitespace.
     * @param isForPreview  Whether validation is non-strict (as when previewing an incomplete overlay)
     * @return              Whether validation passed successfully
     */
    private boolean validateOverlay(Overlay overlay, boolean isForPreview) {

        // A title is required only when saving; a preview may go without one.
        if (!isForPreview && overlay.title.isEmpty()) {
            Toast.makeText(OverlayEditorActivity.this, R.string.validation_title, Toast.LENGTH_SHORT).show();

        } else if (overlay.config.isEmpty()) {
            Toast.makeText(OverlayEditorActivity.this, R.string.validation_config, Toast.LENGTH_SHORT).show();

        } else {
            // And do check the config now
            String trimmedConfig = overlay.config.replaceAll("(?m)^(@.*?)\\s+$", "$1");

            if (!overlay.config.equals(trimmedConfig)) {
                overlay.config = trimmedConfig;
                // The trimmed text goes back into the editor, so the validator's offsets match
                // what is shown.
                configEditor.setText(trimmedConfig);
            }

            List<ValidationError> errors = RhythmValidator.validate(overlay.config, variables);

            int nonErrors = 0;

            for (int i = 0, size = errors.size(); i < size; i++) {
                ValidationError error = errors.get(i);
                if (!error.isError) {
                    nonErrors++;
                }
            }

            // Any finding opens the panel unless ignoreWarnings is set and every finding is a
            // warning. For example, 3 warnings and no errors pass after onIgnore, but 1 error
            // among 3 findings still blocks. The last show argument is true only when every
            // finding is a warning.
            if (errors.size() != 0 && (!ignoreWarnings || nonErrors != errors.size())) {
                analytics.sendEventWithValue("Overlay editor events", "Validation errors reported", isForPreview ? "When previewing" : "When saving", errors.size());
                bottomPane.show(errors, isForPreview, nonErrors == errors.size());
            } else {
                if (isForPreview) {
                    // A successful preview shows the panel with a null error list.
                    bottomPane.show(null, isForPreview, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if user can leave the current view while keeping the changes: is the current UI's state different from
     * initial state? If so, then show a confirmation dialog.
     *
     * @return True if no changes are present, false otherwise. If changes are present, confirm discarding them or
     * cancel current action.
     */
    private boolean canLeave() {
        boolean wasChanged;
        // Compare overlay with current title/subtitle/config
        Overlay currentOverlay = collectOverlay();
        // Flags and id come from the original before the equals comparison.
        currentOverlay.flags = overlay.flags;
        currentOverlay.id = overlay.id;

        // If it's an overlay from DB, see if anything has changed
        if (currentOverlay.equals(overlay)) {
            wasChanged = false;
            // This result code is set before returning true, and the caller then finishes.
            setResult(MainActivity.RESP_SHOW_FIRST_DELETE_SNACKBAR);
        } else {
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                // Dismiss the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the dialog opens.
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            // Confirm discard
            wasChanged = true;
            // The dialog is told whether an existing overlay is being edited.
            DiscardDialogFragment.newInstance("com.lorlatia.materialcue.action.EDIT_OVERLAY".equals(getIntent().getAction())).show(getSupportFragmentManager(), "DiscardChangesDialogFragment");
        }
        return !wasChanged;
    }

    //--------------------- Dialog callbacks -------------------------------
    @Override
    public final void onDiscard() {
        finish();
    }

    @Override
    public final void onHide() {
        // Passes null to the overlay service, as a failed preview does.
        MaterialCueOverlayService.startSetOverlay(this, null);
    }

    @Override
    public final void onIgnore(boolean isForPreview) {
        // Set flag and send the request again
        ignoreWarnings = true;
        if (isForPreview) previewOverlay();
        else saveOverlay();
    }
}
