package com.quabelia.msports.sdk.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Explains why the SDK asks for permissions; the caller makes the system request once it is
 * dismissed.
 */
public class PermissionDialog extends DialogFragment {

    public static final String ARG_TEXT = "text";

    /**
     * Optional. A new instance made by the system on recreation has no listener until one is set
     * again.
     */
    private DialogInterface.OnDismissListener mDismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs arguments holding ARG_TEXT. OK has no listener of its own; it only dismisses, and
        // onDismiss passes that on.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_TEXT))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every way out of the dialog, button or back, ends here, so the request always follows.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
