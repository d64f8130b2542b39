/*
 * Sets up the overlay text editor with a keyword dropdown split by TagTokenizer, a dropdown anchor
 * that moves to the toolbar while the scroll view is scrolled, and a one-time minimum width
 * matching the parent. highlight marks each ValidationError as a span, optionally with an error or
 * warning background, and attaches a TextWatcher that flags errors as edited when text over them
 * changes. ValidationPanel reads the editor and colors here and calls removeHighlightSpans to
 * redraw a single highlight while keeping the error spans.
 */
package com.lorlatia.materialcue.ui.editor.helpers;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.rhythm.ValidationError;
import com.lorlatia.materialcue.ui.common.OverlayEditorTextView;

import java.util.List;

/**
 * Helper class that takes care of various utilities for the overlay editor -- highlighting and autocompletion
 */
public final class OverlayEditorHelper {

    /**
     * Entries ending in '=' or '#' get no trailing space from TagTokenizer.terminateToken, so a
     * value can be typed straight after the completion.
     */
    private static final String[] keywords = {"keyline", "grid-lines", "fill", "inset", "ratio-keyline", "columns",
            "outside", "no-clip", "clip-only", "from=", "distance=", "step=", "ratio=", "count=", "top", "bottom",
            "left", "right", "top=", "bottom=", "left=", "right=", "width=", "height=", "color=", "color=#", "limit=",
            "offset=", "thickness=", "text-color=", "@edge_margin", "@content_margin", "@grid_lines_color",
            "@keyline_color", "@fill_color", "@ratio_keyline_color"};

    // ============================================================================================
    // Fields
    // ============================================================================================

    // Public fields

    public OverlayEditorTextView editor;

    // Package private

    int warningColor;

    /**
     * Read by ValidationPanel so its single-error highlight uses the same colors as highlight().
     */
    int errorColor;

    // Private

    private TextWatcher watcher = new TextWatcher() {
        // Runs before count characters at start are replaced. Every ValidationError span found in
        // that range is marked edited and its listener is notified, but only the first time, so
        // later edits to the same error stay silent.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Editable text = editor.getText();
            ValidationError[] errors = text.getSpans(start, start + count, ValidationError.class);
            for (ValidationError error : errors) {
                if (!error.edited) {
                    error.edited = true;
                    if (error.listener != null) {
                        error.listener.onErrorEdited(error);
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // ============================================================================================
    // Constructor & methods
    // ============================================================================================

    public OverlayEditorHelper(Context context, OverlayEditorTextView editorTextView, final ScrollView scrollView) {
        this.editor = editorTextView;

        warningColor = context.getResources().getColor(R.color.highlightWarning);
        errorColor = context.getResources().getColor(R.color.highlightError);

        ArrayAdapter<String> suggestionAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_dropdown_item_1line, keywords);
        editor.setTokenizer(new TagTokenizer());
        editor.setAdapter(suggestionAdapter);

        final ViewTreeObserver observer = scrollView.getViewTreeObserver();
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Scrolled below the top, the dropdown anchors to the toolbar; back at the top, it
                // returns to the overlay configuration view. The anchor is set only when it has to
                // change.
                if (scrollView.getScrollY() > 0) {
                    if (editor.getDropDownAnchor() != R.id.toolbar) {
                        editor.setDropDownAnchor(R.id.toolbar);
                    }
                } else {
                    if (editor.getDropDownAnchor() == R.id.toolbar) {
                        editor.setDropDownAnchor(R.id.overlay_configuration);
                    }
                }
            }
        });

        // Make the editor at least as wide as its parent once it's laid out
        editor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The first pre-draw sets the minimum width from the parent, then the listener
                // removes itself. Returning false cancels this frame so it is drawn again at the
                // new width.
                editor.setMinWidth(((View) editor.getParent()).getWidth());
                editor.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    public void setText(String text) {
        editor.setText(text);
    }

    public void clearAll() {
        removeHighlightSpans();
        removeValidationSpans();
    }

    /**
     * Expects a non-null list whose start and end offsets lie within the editor text; with recolor
     * false only the ValidationError spans are placed, with no background.
     */
    public void highlight(List<ValidationError> errors, boolean recolor) {
        removeHighlightSpans();
        removeValidationSpans();

        if (!errors.isEmpty()) {
            Editable text = editor.getText();
            int lastIndex = errors.size() - 1;
            // All spans but the last are intermediate, so listeners are notified only once
            int flags = Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_INCLUSIVE_INCLUSIVE;
            // With three errors, indices 0 and 1 are set here and index 2 below.
            for (int i = 0; i < lastIndex; i++) {
                ValidationError error = errors.get(i);
                if (recolor) {
                    text.setSpan(new BackgroundColorSpan(error.isError ? errorColor : warningColor),
                            error.start, error.end, flags);
                }
                text.setSpan(error, error.start, error.end, flags);
            }

            ValidationError lastError = errors.get(lastIndex);
            if (recolor) {
                text.setSpan(new BackgroundColorSpan(lastError.isError ? errorColor : warningColor),
                        lastError.start, lastError.end, flags);
            }
            // The last background span still carries the intermediate flag; setting this final
            // span without it closes the batch.
            text.setSpan(lastError, lastError.start, lastError.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // Both clears above run first and removeValidationSpans detaches the watcher, so it is
            // attached at most once.
            editor.addTextChangedListener(watcher);

            editor.scrollToSelection(errors.get(0).start, errors.get(0).end);
        }
    }

    // ============================================================================================
    // Private
    // ============================================================================================

    private void removeValidationSpans() {
        // Without error spans there is nothing to flag, so the watcher stays detached until
        // highlight adds it again.
        editor.removeTextChangedListener(watcher);

        Editable text = editor.getText();
        Object[] spans = text.getSpans(0, text.length(), ValidationError.class);
        for (Object span : spans) {
            text.removeSpan(span);
        }
    }

    /**
     * Removes every BackgroundColorSpan in the text but leaves ValidationError spans, which
     * ValidationPanel uses to re-highlight one error.
     */
    void removeHighlightSpans() {
        Editable text = editor.getText();
        Object[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        for (Object span : spans) {
            text.removeSpan(span);
        }
    }
}
