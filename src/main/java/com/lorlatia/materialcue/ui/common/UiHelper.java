/*
 * Static helpers for activities and fragments: toolbar setup, inflating one TextView per paragraph
 * (optionally numbered with ParagraphNumberSpan), and swapping a label's ImageSpan or URLSpan for
 * a caller's span. ToolbarElevationListener lifts the action bar whenever its anchor view is not
 * at its resting offset. AnimationEndCallbackAnimator runs the same check after each item
 * animation, because animations can move the anchor without any scroll event.
 */
package com.lorlatia.materialcue.ui.common;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.materialcue.R;

/**
 * Assorted helper methods for UI activities and fragments.
 */
public final class UiHelper {

    /**
     * An overlay's tileColor holds an index into these 13 entries, not a color value.
     */
    public static final int[] tileColors = new int[]{
            R.color.tile1, R.color.tile2, R.color.tile3, R.color.tile4, R.color.tile5,
            R.color.tile6, R.color.tile7, R.color.tile8, R.color.tile9, R.color.tile10,
            R.color.tile11, R.color.tile12, R.color.tile13};


    /**
     * The tile argument must be in 0..12, or the array lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getTileColor(Context context, int tile) {
        return context.getResources().getColor(tileColors[tile]);
    }

    /**
     * The activity must be an AppCompatActivity whose layout has R.id.toolbar, or the casts fail.
     * A resource id of 0 leaves the title or elevation untouched.
     */
    public static ActionBar setupToolbar(Activity activity, int titleResource, int elevationResource) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        appCompatActivity.getDelegate().setSupportActionBar(toolbar);
        ActionBar ab = appCompatActivity.getDelegate().getSupportActionBar();
        if (ab == null) {
            throw new AssertionError("Support ActionBar is null for unknown reason");
        }
        if (titleResource != 0) {
            ab.setTitle(titleResource);
        }
        if (elevationResource != 0) {
            ab.setElevation(activity.getResources().getDimension(elevationResource));
        }
        return ab;
    }

    public static void addTextViews(LayoutInflater inflater, int layoutRes, ViewGroup container, CharSequence[] paragraphs) {
        for (CharSequence paragraph : paragraphs) {
            TextView textView = (TextView) inflater.inflate(layoutRes, container, false);
            textView.setText(paragraph);
            container.addView(textView);
        }
    }

    /**
     * Numbering starts at 1 and goes up by one per paragraph. Each span covers its whole
     * paragraph, so wrapped lines share the indent.
     */
    public static void addNumberedParagraphs(LayoutInflater inflater, int margin, ViewGroup container, CharSequence[] paragraphs) {
        int i = 1;
        for (CharSequence paragraph : paragraphs) {
            TextView paragraphView = (TextView) inflater.inflate(R.layout.item_remote_instructions_paragraph, container, false);

            SpannableStringBuilder numbered = new SpannableStringBuilder(paragraph);
            numbered.setSpan(new ParagraphNumberSpan(margin, i++), 0, paragraph.length(), 0);
            paragraphView.setText(numbered);
            container.addView(paragraphView);
        }
    }

    /**
     * The new span is added only when the label has exactly one ImageSpan, on that span's range.
     * With zero or several, a copy of the label comes back without changes.
     */
    public static CharSequence applyImageSpan(CharSequence label, ImageSpan span) {
        SpannableStringBuilder builder = new SpannableStringBuilder(label);
        Object[] spans = builder.getSpans(0, builder.length(), ImageSpan.class);
        if (spans.length == 1) {
            builder.setSpan(span, builder.getSpanStart(spans[0]), builder.getSpanEnd(spans[0]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Only the first URLSpan found is swapped; its range and flags carry over to the new span. Any
     * further URLSpans stay in place.
     */
    public static CharSequence replaceUrlSpan(CharSequence label, ClickableSpan span) {
        SpannableStringBuilder builder = new SpannableStringBuilder(label);
        Object[] spans = builder.getSpans(0, label.length(), URLSpan.class);
        if (spans.length > 0) {
            builder.setSpan(span, builder.getSpanStart(spans[0]), builder.getSpanEnd(spans[0]), builder.getSpanFlags(spans[0]));
            builder.removeSpan(spans[0]);
        }
        return builder;
    }

    public static void setClickableText(TextView textView, ClickableSpan span) {
        textView.setText(replaceUrlSpan(textView.getText(), span));
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The caller sets the public fields before the first scroll; actionBar must not be null.
     */
    public static final class ToolbarElevationListener extends RecyclerView.OnScrollListener {

        public ActionBar actionBar;

        public View anchorView;

        /**
         * The anchor's top position at which the toolbar stays flat.
         */
        public int anchorOffset;

        public float elevation;

        public boolean elevated;

        /**
         * Both arguments are ignored, which is why the animator can pass null. Example:
         * anchorOffset 48 and anchor top 48 give 0, so the bar is flat; a top of 40 gives -8, so
         * it is elevated.
         */
        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int newAnchorPosition;
            if (anchorView == null) {
                if (!wasAnchorMissing) {
                    setElevated(true);
                    wasAnchorMissing = true;
                }
                // Integer.MIN_VALUE never equals 0, so a missing anchor always leaves the bar
                // elevated.
                newAnchorPosition = Integer.MIN_VALUE;
            } else {
                if (wasAnchorMissing) {
                    wasAnchorMissing = false;
                }
                newAnchorPosition = anchorView.getTop() - anchorOffset;
            }
            setElevated(newAnchorPosition != 0);
        }

        /**
         * setElevation is called only when the state flips, so repeated scroll events do not
         * reapply it.
         */
        private void setElevated(boolean elevate) {
            if (elevated && !elevate) {
                elevated = false;
                actionBar.setElevation(0.0F);
            } else if (!elevated && elevate) {
                elevated = true;
                actionBar.setElevation(elevation);
            }
        }

        private boolean wasAnchorMissing;
    }

    /**
     * Item animator that re-evaluates the toolbar elevation through the {@link ToolbarElevationListener} after each
     * onAnimationFinished(...) callback.
     */
    public static final class AnimationEndCallbackAnimator extends DefaultItemAnimator {

        private ToolbarElevationListener listener;

        public AnimationEndCallbackAnimator(ToolbarElevationListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onAnimationFinished(RecyclerView.ViewHolder holder) {
            super.onAnimationFinished(holder);
            // A non-null listener is required; null stands in for the unused RecyclerView.
            listener.onScrolled(null, 0, 0);
        }
    }
}
