/*
 * Confirmation dialog for throwing away overlay edits. newInstance stores whether an existing
 * overlay is being edited in the arguments. onAttach takes the host context as both the dialog
 * context and the Listener. onCreateDialog picks the message from that flag and calls the Listener
 * only when Discard is pressed.
 */
package com.lorlatia.materialcue.ui.editor.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lorlatia.materialcue.R;

public final class DiscardDialogFragment extends DialogFragment {

    private Context context;

    // Public interface

    public interface Listener {

        /**
         * Called only from the Discard button; Keep editing closes the dialog without calling it.
         */
        void onDiscard();

    }


    // Private
    private Listener listener;

    /**
     * Creates and returns new instance of discard dialog.
     *
     * @param isEdit whether this dialog is used to discard changes in an existing overlay (true) as opposed to
     *               discarding a new overlay (false). This affects the message
     * @return fully initialized instance of DiscardDialogFragment
     */
    public static DiscardDialogFragment newInstance(boolean isEdit) {
        DiscardDialogFragment fragment = new DiscardDialogFragment();
        Bundle args = new Bundle(1);
        // The flag is kept in the fragment arguments rather than a field, so it survives the
        // fragment being recreated.
        args.putBoolean("com.lorlatia.materialcue.intent.arg.IS_EDIT", isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    // Fragment callbacks

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must implement Listener, or this cast throws ClassCastException.
        this.listener = (Listener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing flag falls back to true, so the dialog then shows the discard-changes message.
        final boolean isEdit = getArguments().getBoolean("com.lorlatia.materialcue.intent.arg.IS_EDIT", true);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        if (isEdit) {
            dialogBuilder.setMessage(R.string.dialog_discard_changes_message);
        } else {
            dialogBuilder.setMessage(R.string.dialog_discard_overlay_message);
        }
        // setPositiveButton returns the same builder, so the negative button set through
        // positiveBuilder below ends up on dialogBuilder.
        AlertDialog.Builder positiveBuilder = dialogBuilder.setPositiveButton(R.string.discard,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDiscard();
            }
        });
        DialogInterface.OnClickListener keepEditingListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        positiveBuilder.setNegativeButton(R.string.keep_editing, keepEditingListener);

        return dialogBuilder.create();
    }
}
