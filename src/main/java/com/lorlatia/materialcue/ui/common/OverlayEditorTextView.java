package com.lorlatia.materialcue.ui.common;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Edit text that can scroll a range of text into view and then skips the next built-in scroll request
 */
public class OverlayEditorTextView extends MultiAutoCompleteTextView {

    /**
     * Set only when a layout exists; consumed by the very next bringPointIntoView call, whatever
     * offset that call carries.
     */
    private boolean scrollRequested;

    // Cached Path temp object to be used for selection computations
    private Path selectionPath = new Path();
    private RectF selectionBounds = new RectF();

    // Cached Rect temp object to be used for selection computations
    private Rect selectionRect = new Rect();

    public OverlayEditorTextView(Context context) {
        super(context);
    }

    public OverlayEditorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayEditorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Scrolls to particular offsets in the text editor. The next call to {@link #bringPointIntoView(int)} is then
     * skipped so that it doesn't override this scroll
     *
     * @param start Start offset
     * @param end   End offset
     */
    public final void scrollToSelection(int start, int end) {
        // With no layout yet, nothing scrolls and the flag stays unset, so the next built-in
        // scroll still runs.
        Layout layout = getLayout();
        if (layout != null) {
            // Raised before requesting the rectangle, so that a bringPointIntoView triggered by
            // this request or by the following selection change is the one skipped.
            scrollRequested = true;
            layout.getSelectionPath(start, end, selectionPath);
            selectionPath.computeBounds(selectionBounds, false);
            // Example: bounds (10.2, 20.7, 50.1, 40.3) round out to (10, 20, 51, 41), so no
            // fractional edge of the selection is cut off.
            selectionBounds.roundOut(selectionRect);  // rounds outwards to include bounds as integers
            int paddingLeft = getTotalPaddingLeft();
            // Layout coordinates exclude padding, so the rectangle is shifted into view
            // coordinates before the request.
            selectionRect.offset(paddingLeft, getTotalPaddingTop());
            // A negative inset grows the rectangle by the left padding on every side, leaving a
            // margin around the selection once it is scrolled in.
            selectionRect.inset(-paddingLeft, -paddingLeft);
            requestRectangleOnScreen(selectionRect, false);
        }
    }

    /**
     * Skips one built-in scroll right after {@link #scrollToSelection(int, int)} was called
     */
    @Override
    public boolean bringPointIntoView(int offset) {
        // Returning false reports that no scroll happened, and this one call leaves the current
        // position untouched.
        if (scrollRequested) {
            scrollRequested = false;
            return false;
        }
        return super.bringPointIntoView(offset);
    }
}
