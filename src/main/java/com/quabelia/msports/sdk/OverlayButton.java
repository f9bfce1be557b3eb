package com.quabelia.msports.sdk;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dorvolin.sdk.core.CoreUtils;
import com.quabelia.msports.sdk.impl.CircleTimerView;

/**
 * The floating button displayed over the app window surface.
 * It draws a timer arc with the menu icon.
 */
public class OverlayButton extends PopupWindow {
    private final static String TAG = "OverlayButton";
    private final int mGravity;
    private final CircleTimerView mTimerView;
    private boolean                mShown   = false;

    /**
     * constructor
     * @param gravity gravity where to place the button on the screen
     */
    public OverlayButton(int gravity) {
        super(MsportsSdk.getInstance().getParent().getLayoutInflater().inflate(R.layout.overlay_button, null),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, false);
        mGravity = gravity;
        // The overlay_button layout root is cast to CircleTimerView, so that root must stay a
        // CircleTimerView.
        mTimerView = (CircleTimerView) getContentView();
        init();
    }

    /**
     * Inits the button - sets background, onclick listeners etc
     */
    private void init() {
        // A non-null background drawable is set on the popup window, even though the bitmap is
        // empty.
        setBackgroundDrawable(new BitmapDrawable());
        mTimerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoreUtils.logDebug(TAG, "onClick is called");
                MsportsSdk.showMenu();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                CoreUtils.logDebug(TAG, "Dismissed Button");
            }
        });
    }

    /**
     * dismiss() is overridden to mute this call; use hide() instead
     */
    @Override
    public void dismiss() {
        CoreUtils.logDebug(TAG, "dismiss() is called - ignoring it");
    }

    /**
     * Hides button
     */
    public void hide() {
        CoreUtils.logDebug(TAG, "hide() is called");
        mShown = false;
        // super.dismiss() is used because this class's own dismiss() does nothing.
        super.dismiss();
    }

    /**
     * Shows button.
     * Each call to show is posted to DecorView's event loop, so it may be delayed and button may
     * not be visible right away.
     */
    public void show() {
        if (mShown) {
            CoreUtils.logDebug(TAG, "show(): is already showing - ignored");
            return;
        }
        // mShown is set before the parent check, so later show() calls are ignored until hide()
        // clears it, even when nothing was shown.
        mShown = true;
        if (MsportsSdk.getInstance().getParent() == null) {
            CoreUtils.logDebug(TAG, "show(): parent activuty is null - ignored");
            return;
        }
        MsportsSdk.getInstance().getParent().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // mShown is checked again when the runnable runs, so a hide() before it runs
                // cancels the pending show, and the retry loop below stops.
                if (OverlayButton.this.mShown) {
                    // The parent can go away between post() and run(), so it is checked again
                    // here.
                    if (MsportsSdk.getInstance().getParent() == null) {
                        CoreUtils.logDebug(TAG, "show(): parent activuty is null - ignored");
                    } else if (MsportsSdk.getInstance().getParent().getWindow().getDecorView().getWindowToken() != null) {
                        CoreUtils.logDebug(TAG, "show(): showAtLocation is called");
                        OverlayButton.this.showAtLocation(MsportsSdk.getInstance().getParent().getWindow().getDecorView(), mGravity, 0, 0);
                        SdkUtils.forceFullScreen(MsportsSdk.getInstance().getParent());
                    } else {
                        CoreUtils.logDebug(TAG, "show(): showAtLocation failed - no window token, rescheduling");
                        MsportsSdk.getInstance().getParent().getWindow().getDecorView().postDelayed(this, 300);
                    }
                }
            }
        });
    }

    /**
     * Called to display the timer
     * @param level stringified {@link com.quabelia.msports.sdk.impl.CircleTimerView.Level}
     * @param timeTotal total time for current level
     * @param timeLeft milliseconds remaining
     */
    public void onTimerClick(String level, long timeTotal, long timeLeft) {
        // safeValueOf is used to turn the level string into a Level instead of valueOf.
        mTimerView.updateTimer(CircleTimerView.Level.safeValueOf(level), timeTotal, timeLeft);
    }

}
