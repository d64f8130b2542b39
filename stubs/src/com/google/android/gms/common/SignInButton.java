// Stand-in for Play services' SignInButton (not served here): a view for layouts whose first
// child is its label, a TextView reading "Sign in with Google", on a plain blue placeholder that
// darkens while pressed.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Has no setSize or setColorScheme here, unlike Play services' button, so its look is fixed.
 */
public final class SignInButton extends FrameLayout {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFF2A56C6));
        background.addState(new int[0], new ColorDrawable(0xFF4285F4));
        setBackground(background);
        TextView label = new TextView(context);
        label.setText("Sign in with Google");
        label.setTextColor(0xFFFFFFFF);
        label.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
