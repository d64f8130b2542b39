/*
 * Dialog showing the quick reference layout, filled in by HelpActivity.setUpQuickReference, with a
 * Close button. onAttach stores the activity that onCreateDialog uses for inflation, setup and the
 * builder.
 */
package com.lorlatia.materialcue.ui.editor.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.ui.help.HelpActivity;

public final class QuickReferenceDialogFragment extends DialogFragment {

    private Activity activity;

    // Fragment callbacks

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_quick_reference, null, false);
        HelpActivity.setUpQuickReference(activity, view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.quick_reference_title);
        builder.setView(view);
        return builder
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close only dismisses; nothing is reported back to the host.
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
