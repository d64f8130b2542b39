package com.lorlatia.materialcue.ui.editor.helpers;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorlatia.materialcue.MaterialCueApplication;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.rhythm.ValidationError;

import java.util.List;

/**
 * Helper class that controls the bottom sheet and makes it show all sorts of information based on the state of things
 */
public final class ValidationPanel implements ValidationError.ValidationErrorListener {

    // Public interface

    /**
     * The panel is hidden
     */
    public static final int MODE_HIDDEN = 0;

    /**
     * No errors and no warnings found. The panel shows the no-error sheet
     */
    public static final int MODE_OK = 1;

    /**
     * Only warnings found. Panel shows a summary of warnings found and an option to ignore them
     */
    public static final int MODE_ONLY_WARNINGS = 2;

    /**
     * Errors and possibly warnings found. Panel shows a summary of errors & warnings found. Ignore button is hidden
     */
    public static final int MODE_BLOCKING_WARNINGS = 3;

    /**
     * The panel is shown for a single error or warning. Ignore button is hidden
     */
    public static final int MODE_SINGLE_ERROR = 4;

    /**
     * The panel shown for next/previous items
     */
    public static final int MODE_NEXT_PREVIOUS = 5;

    // Package-private

    static final Interpolator showInterpolator = new android.support.v4.view.animation.LinearOutSlowInInterpolator();
    /**
     * The hide interpolator is used only by the slide-out in setMode(MODE_HIDDEN). The show
     * interpolator is package-private because PreDrawAdjuster uses it for the slide-in.
     */
    private static final Interpolator hideInterpolator = new android.support.v4.view.animation.FastOutLinearInInterpolator();

    // Public field-readonly

    public List<ValidationError> errors;

    public OverlayEditorHelper editor;

    /**
     * Set by show() from its isForPreview argument and handed unchanged to
     * ActionListener.onIgnore when Ignore is pressed.
     */
    public boolean isForPreview = true;

    /**
     * Index into errors of the item shown in single or next/previous mode. It is meaningful only
     * while errors is non-empty.
     */
    public int currentIndex;

    /**
     * Starts at 0, which is MODE_HIDDEN, so an initial setMode(MODE_HIDDEN, ...) is a no-op.
     */
    public int mode;


    // Private

    View root;

    private Context context;

    private ActionListener listener;

    private Analytics analytics;

    private String[] messages;

    // Holder views

    private View errorSheet;

    private View noErrorSheet;

    private TextView errorText;

    private View errorEdited;

    private Button ignoreButton;

    private Button detailsButton;

    private ImageButton nextButton;

    private ImageButton previousButton;

    private Button hideButton;

    /**
     * Helper constructor
     *
     * @param context - context
     * @param listener - a listener for actions other than previous/next
     * @param root - root view
     * @param editor - the editor helper class
     */
    public ValidationPanel(Context context, ActionListener listener,
            View root, OverlayEditorHelper editor) {
        this.root = root;
        this.editor = editor;
        this.context = context;
        this.listener = listener;

        // The application object must be a MaterialCueApplication, or this cast throws.
        this.analytics = ((MaterialCueApplication) context.getApplicationContext()).getAnalytics();

        errorSheet = root.findViewById(R.id.error_sheet);
        noErrorSheet = root.findViewById(R.id.no_error_sheet);

        errorText = (TextView) root.findViewById(R.id.error_text);
        errorEdited = root.findViewById(R.id.error_edited);

        ((Button) root.findViewById(R.id.hide_preview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.sendEvent("Overlay editor events",
                        "Preview hidden from bottom pane");
                setMode(MODE_HIDDEN, true);
                // Unlike the plain Hide button, this one also notifies the listener.
                ValidationPanel.this.listener.onHide();
                ValidationPanel.this.editor.clearAll();
            }
        });

        ignoreButton = (Button) root.findViewById(R.id.ignore);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.sendEvent("Overlay editor events",
                        "Ignore warnings pressed");
                // Ignore is visible only in MODE_ONLY_WARNINGS, so this fires only when there are
                // no blocking errors.
                ValidationPanel.this.listener.onIgnore(isForPreview);
            }
        });

        detailsButton = (Button) root.findViewById(R.id.details);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errors != null && !errors.isEmpty()) {
                    analytics.sendEvent("Overlay editor events",
                            "Validation details viewed");
                    // Details always starts from the first item. With one item there is nothing to
                    // page through, so the next/previous arrows stay hidden.
                    currentIndex = 0;
                    setMode(errors.size() == 1 ? MODE_SINGLE_ERROR : MODE_NEXT_PREVIOUS, false);
                    showCurrentError(true);
                }
            }
        });

        nextButton = (ImageButton) root.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errors != null && !errors.isEmpty()) {
                    currentIndex++;
                    // Wraps around: with 3 items, Next from index 2 goes to 0.
                    if (currentIndex >= errors.size()) {
                        currentIndex = 0;
                    }
                    setMode(MODE_NEXT_PREVIOUS, false);
                    showCurrentError(true);
                }
            }
        });

        previousButton = (ImageButton) root.findViewById(R.id.previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errors != null && !errors.isEmpty()) {
                    currentIndex--;
                    // Wraps around: with 3 items, Previous from index 0 goes to 2.
                    if (currentIndex < 0) {
                        currentIndex = errors.size() - 1;
                    }
                    setMode(MODE_NEXT_PREVIOUS, false);
                    showCurrentError(true);
                }
            }
        });

        hideButton = (Button) root.findViewById(R.id.hide);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel and drops all highlights and validation spans, but does not
                // notify the listener.
                setMode(MODE_HIDDEN, true);
                ValidationPanel.this.editor.clearAll();
            }
        });
    }

    /**
     * Re-initializes the panel to reflect *current* state of the compiled output
     *
     * @param errors             a list of validation errors, or null if not found
     * @param isForPreview       value passed to the listener when warnings are ignored
     * @param listErrorsAndWarns whether we should show list of all warnings and errors even if there's exactly 1 of them
     */
    public void show(List<ValidationError> errors, boolean isForPreview, boolean listErrorsAndWarns) {

        // Drops spans and the watcher from the previous validation run before the new list is
        // attached.
        editor.clearAll();
        this.isForPreview = isForPreview;
        this.errors = errors;

        int newMode;
        if (errors == null || errors.isEmpty()) {
            newMode = MODE_OK;
        } else if (errors.size() == 1 && !listErrorsAndWarns) {
            // A lone item is shown directly instead of a summary. This path returns early because
            // it sets the mode itself.
            currentIndex = 0;
            // In the summary path, updateSummary() registers the listener on every item. Here it
            // must be done by hand so edits to the single error still update the "edited" marker.
            errors.get(0).listener = this;
            setMode(MODE_SINGLE_ERROR, true);
            editor.highlight(errors, true);
            showCurrentError(false);
            return;
        } else {
            editor.highlight(errors, true);
            // Any hard error makes the summary blocking, which hides Ignore. Warnings alone allow
            // ignoring.
            newMode = updateSummary() ? MODE_BLOCKING_WARNINGS : MODE_ONLY_WARNINGS;
        }

        setMode(newMode, true);
    }

    public void setMode(int newMode, boolean animate) {
        // Repeating the current mode does nothing, so no re-layout or animation runs. Visibility
        // is also left as is.
        if (newMode == mode) {
            return;
        }

        switch (newMode) {
            case MODE_HIDDEN:
                if (animate) {
                    // Slides the panel down by its own height, then HideAnimatorListener sets it
                    // to GONE.
                    root.animate()
                            .translationY(root.getHeight())
                            .setDuration(75L)
                            .setInterpolator(hideInterpolator)
                            .setListener(new HideAnimatorListener(this))
                            .start();
                } else {
                    root.setVisibility(View.GONE);
                }
                // Hidden mode returns before the shared visibility and height handling below,
                // which only applies to shown modes.
                mode = newMode;
                return;

            case MODE_OK:
                noErrorSheet.setVisibility(View.VISIBLE);
                errorSheet.setVisibility(View.GONE);
                break;

            case MODE_ONLY_WARNINGS:
                noErrorSheet.setVisibility(View.GONE);
                errorSheet.setVisibility(View.VISIBLE);
                ignoreButton.setVisibility(View.VISIBLE);
                detailsButton.setVisibility(View.VISIBLE);
                hideButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);

                errorEdited.setVisibility(View.GONE);
                break;

            case MODE_BLOCKING_WARNINGS:
                noErrorSheet.setVisibility(View.GONE);
                errorSheet.setVisibility(View.VISIBLE);
                ignoreButton.setVisibility(View.GONE);
                detailsButton.setVisibility(View.VISIBLE);
                hideButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);

                errorEdited.setVisibility(View.GONE);
                break;

            case MODE_SINGLE_ERROR:
                noErrorSheet.setVisibility(View.GONE);
                errorSheet.setVisibility(View.VISIBLE);
                ignoreButton.setVisibility(View.GONE);
                detailsButton.setVisibility(View.GONE);
                hideButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);

                break;

            case MODE_NEXT_PREVIOUS:
                noErrorSheet.setVisibility(View.GONE);
                errorSheet.setVisibility(View.VISIBLE);
                ignoreButton.setVisibility(View.GONE);
                detailsButton.setVisibility(View.GONE);
                hideButton.setVisibility(View.VISIBLE);
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                break;
        }

        mode = newMode;

        // Without animation the panel simply appears. Content changes above take effect on the
        // next layout.
        if (!animate) {
            root.setVisibility(View.VISIBLE);
        } else {
            int preAnimationHeight = 0;
            // If the panel was hidden, the start height stays 0, so PreDrawAdjuster slides the
            // whole panel in from below.
            if (root.getVisibility() == View.VISIBLE) {
                // Save current height before changing anything
                preAnimationHeight = root.getHeight();
            } else {
                // Show AFTER we've calculated preAnimationHeight
                root.setVisibility(View.VISIBLE);
            }

            // Adjust bottom panel height depending on the contents and animate
            root.getViewTreeObserver().addOnPreDrawListener(new PreDrawAdjuster(this, preAnimationHeight));
        }
    }

    /**
     * Shows current error -- updates text view and maybe highlights it in the editor
     *
     * @param highlight if true, will apply highlight and scroll the editor to it
     */
    public void showCurrentError(boolean highlight) {
        // The message array is loaded lazily, on first use.
        if (messages == null) {
            messages = context.getResources().getStringArray(R.array.validation_errors);
        }

        final ValidationError error = errors.get(currentIndex);
        // messageIndex must be a valid index into validation_errors. messageArg fills that entry's
        // format placeholder.
        errorText.setText(String.format(messages[error.messageIndex], error.messageArg));
        errorEdited.setVisibility(error.edited ? View.VISIBLE : View.GONE);

        if (highlight) {
            // Clears every background highlight, including the ones applied by show(), so only the
            // current item stays coloured.
            editor.removeHighlightSpans();
            Editable text = editor.editor.getText();
            int spanStart = text.getSpanStart(error);
            // The error span may be gone from the text
            if (spanStart != -1) {
                int spanEnd = text.getSpanEnd(error);
                text.setSpan(new BackgroundColorSpan(error.isError ? editor.errorColor : editor.warningColor),
                        spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                editor.editor.scrollToSelection(spanStart, spanEnd);
            }
        }
    }

    /**
     * Update the summary text based on current warnings and errors.
     *
     * @return True if there are errors. False if only warnings found
     */
    public boolean updateSummary() {
        // Also registers this panel as each item's listener, so later edits reach onErrorEdited().
        int errorAndWarnCount = errors.size();
        int warnCount = 0;

        for (int i = 0; i < errorAndWarnCount; i++) {
            ValidationError error = errors.get(i);
            error.listener = this;
            if (!error.isError) {
                warnCount++;
            }
        }
        // Example: 5 items of which 2 are warnings gives 3 errors.
        int errCount = errorAndWarnCount - warnCount;

        if (errCount == 0) {
            errorText.setText(context.getString(R.string.warnings_only,
                    context.getResources().getQuantityString(R.plurals.pl_warnings, warnCount,
                            warnCount)));
            return false;
        } else {
            errorText.setText(context.getString(R.string.errors_warnings,
                    context.getResources().getQuantityString(R.plurals.pl_errors, errCount, errCount),
                    context.getResources().getQuantityString(R.plurals.pl_warnings, warnCount, warnCount)));
            return true;
        }
    }

    @Override
    public void onErrorEdited(ValidationError error) {
        // If the edited error is the one currently shown then update panel
        if (mode >= MODE_SINGLE_ERROR && error == errors.get(currentIndex)) {
            errorEdited.setVisibility(error.edited ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An interface for all the actions that are not "next/previous item"
     */
    public interface ActionListener {

        void onIgnore(boolean isForPreview);

        void onHide();
    }
}
