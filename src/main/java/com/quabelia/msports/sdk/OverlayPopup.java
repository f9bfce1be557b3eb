package com.quabelia.msports.sdk;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvolin.sdk.core.CoreUtils;

/**
 * Simple popup to be shown over the app window.
 */
public class OverlayPopup extends PopupWindow {
    private static final String TAG = "OverlayPopup";
    private final int     mDurationMs;
    private final boolean mUseToast;
    /**
     * This Handler binds to the looper of the constructing thread, so popups must be created on a
     * thread that has one.
     */
    private final Handler handler = new Handler();
    private Toast mToast;

    private static OverlayPopup   mVisiblePopup             = null;
    private static Toast          mVisibleToast             = null;

    /**
     * constructor
     * @param title title of the displayed popup/toast
     * @param message message of the popup/toast
     * @param duration duration in milliseconds of how long to show
     * @param useToast whether to use Toast or PopupWindow
     */
    public OverlayPopup(CharSequence title, CharSequence message, int duration, boolean useToast) {
        super(MsportsSdk.getInstance().getParent().getLayoutInflater().inflate(R.layout.popup_window, null),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, false);
        mDurationMs = duration;
        mUseToast = useToast;
        init(title, message);
    }

    /**
     * constructor, uses PopupWindow as default
     * @param title title of the displayed popup/toast
     * @param message message of the popup/toast
     * @param duration duration in milliseconds of how long to show
     */
    public OverlayPopup(String title, String message, int duration) {
        this(title, message, duration, false);
    }


    /**
     * Shows the popup or toast.
     * It is dismissed after the duration elapses.
     */
    public void show() {
        if (mUseToast) {
            showToast();
        } else {
            showPopup();
        }
    }

    /**
     * Dismisses if there are any popups active.
     */
    public static void dismissAll() {
        // The static visible-popup and toast fields are only touched on the main thread. Calls
        // from other threads are posted there.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            dismissActive();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissActive();
                }
            });
        }
    }

    private static void dismissActive() {
        if (mVisibleToast != null) {
            mVisibleToast.cancel();
            mVisibleToast = null;
        }
        // The field is cleared only when the popup was showing. Otherwise the dismiss listener has
        // already cleared it.
        if (mVisiblePopup != null && mVisiblePopup.isShowing()) {
            mVisiblePopup.dismiss();
            mVisiblePopup = null;
        }
    }

    /**
     * Initializes the view
     * @param title title of the displayed popup/toast
     * @param message message of the popup/toast
     */
    private void init(CharSequence title, CharSequence message) {
        setBackgroundDrawable(new BitmapDrawable());
        TextView view = (TextView) getContentView().findViewById(R.id.popup_title);
        // An empty or null title or message hides its view, so the popup shrinks to the text that
        // is present.
        if (title == null || title.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(title);
        }

        view = (TextView) getContentView().findViewById(R.id.popup_message);
        if (message == null || message.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(message);
        }

        if (!mUseToast) {
            //allow to tap popup window to dismiss
            getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    CoreUtils.logDebug(TAG, "Dismissed Button");
                    // This clears the static reference whether the popup closed by tap, by timeout
                    // or by dismissAll().
                    mVisiblePopup = null;
                }
            });
        } else if (MsportsSdk.getInstance().getParent() != null) {
            // Create the toast at the top center
            mToast = new Toast(MsportsSdk.getInstance().getParent().getApplicationContext());
            mToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setView(getContentView());
        }
    }

    /**
     * Shows the PopupWindow and dismisses it after the duration elapses
     */
    private void showPopup() {
        // Showing is skipped when the popup is already showing or no parent activity is set.
        if (!isShowing() && MsportsSdk.getInstance().getParent() != null) {
            // Showing is posted to the DecorView's event loop
            MsportsSdk.getInstance().getParent().getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (MsportsSdk.getInstance().getParent() != null) {
                        // Any other visible popup is dismissed inside the posted runnable, just
                        // before this one is shown.
                        dismissAll();
                        showAtLocation(MsportsSdk.getInstance().getParent().getWindow().getDecorView(),Gravity.TOP | Gravity.CENTER, 0, 0);
                        // The auto-dismiss timer starts only once the popup is actually shown, not
                        // when show() is called.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, mDurationMs);
                        mVisiblePopup = OverlayPopup.this;
                    }
                }
            });
        }
    }

    /**
     * Shows the setup toast, re-showing it every 200 ms until the duration elapses
     */
    private void showToast() {
        // Only one popup or toast is kept visible at a time, so earlier ones are cleared first.
        dismissAll();
        // This is the number of 200 ms re-shows. For example, 5000 ms gives 25 ticks. Durations
        // under 200 ms give 0, so the first tick cancels the toast.
        final int[] timer = new int[] { mDurationMs / 200 };
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The toast is re-shown every 200 ms while ticks remain. It stops early once
                // another toast replaces it or dismissAll() clears mVisibleToast.
                if (timer[0]-- > 0 && mToast == mVisibleToast) {
                    mToast.show();
                    handler.postDelayed(this, 200);
                } else {
                    mToast.cancel();
                }
            }
        });
        // The first show happens right away, and the posted runnable keeps it up afterwards.
        // mVisibleToast must be set so the runnable's identity check passes.
        mToast.show();
        mVisibleToast = mToast;
    }

}
