/*
 * Splits editor text into tokens at spaces, '=' and newlines for the suggestion dropdown. It adds
 * a space after completions that don't end in a separator.
 */
package com.lorlatia.materialcue.ui.editor.helpers;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenizer for the suggestion dropdown
 */
public final class TagTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int start = cursor;
        while (start > 0 && text.charAt(start - 1) != ' ' && text.charAt(start - 1) != '='
                && text.charAt(start - 1) != '\n') {
            start--;
        }
        return start;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int len = text.length();
        for (int i = cursor; i < len; i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '=' || text.charAt(i) == '\n') {
                return i;
            }
        }
        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        // "fill" becomes "fill ", while "width=" and "color=#" stay as they are so the value
        // follows directly; empty text becomes a single space.
        int i = text.length();
        if (i <= 0 || text.charAt(i - 1) != ' ') {
            if (i <= 0 || (text.charAt(i - 1) != '='
                    && text.charAt(i - 1) != '\n'
                    && text.charAt(i - 1) != '#')) {
                return text + " ";
            }
        }
        return text;
    }
}
