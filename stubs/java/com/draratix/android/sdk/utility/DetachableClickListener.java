package com.draratix.android.sdk.utility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

/**
 * Stand-in for the marketplace ad SDK's dialog click listener wrapper: passes clicks on to the
 * wrapped listener until the dialog's window is detached, then drops it so the dialog cannot keep
 * the activity alive.
 */
public final class DetachableClickListener implements DialogInterface.OnClickListener {
    private DialogInterface.OnClickListener delegate;

    private DetachableClickListener(DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    public static DetachableClickListener wrap(DialogInterface.OnClickListener delegate) {
        return new DetachableClickListener(delegate);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (delegate != null) {
            delegate.onClick(dialog, which);
        }
    }

    /**
     * Drops the wrapped listener once the shown dialog's window is detached.
     */
    public void clearOnDetach(Dialog dialog) {
        dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {
            }

            @Override
            public void onWindowDetached() {
                delegate = null;
            }
        });
    }
}
