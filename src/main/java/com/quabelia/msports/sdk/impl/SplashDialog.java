/*
 * Shows a non-cancelable splash dialog that either fills a progress bar over a fixed time or shows
 * a failure view at once, chosen by the fragment's arguments. In the splash case a countdown timer
 * drives the bar and, when it finishes, swaps the content for the failure view. Tapping that view
 * dismisses the dialog and reports the timeout to the SDK. The timer, the progress bar and the
 * dialog are fields shared by these callbacks, and dismiss cancels the timer and clears the
 * dialog.
 */
package com.quabelia.msports.sdk.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.quabelia.msports.sdk.MsportsSdk;
import com.quabelia.msports.sdk.R;

public class SplashDialog extends DialogFragment {

    public static final String ARG_MILLIS_TOTAL = "ms_total";
    public static final String ARG_SHOW_FAILURE = "ms_failure";
    public static final String ARG_MILLIS_FAILURE = "ms_failure";

    private final String TAG = SplashDialog.class.getSimpleName();

    private ProgressBar mProgressBar = null;
    private CountDownTimer mCountDownTimer;

    private AlertDialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SplashDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Show unavailable splash view as failure indicator.
        boolean failure = getArguments().getBoolean(ARG_SHOW_FAILURE);
        View contentView;
        // Only the splash path looks up the progress bar and starts the timer, so mProgressBar
        // stays null when the failure view is shown.
        if (failure) {
            contentView = getFailureView(inflater);
        } else {
            contentView = getSplashView(inflater);
            mProgressBar = (ProgressBar) contentView.findViewById(R.id.splash_progress_bar);
            startTimer(getArguments().getLong(ARG_MILLIS_TOTAL));
        }

        // A blank view goes to the builder here, and the posted runnable below replaces it with
        // the chosen content.
        builder.setView(new View(getActivity()))
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // Catch BACK events only.
                        if (keyCode != KeyEvent.KEYCODE_BACK) {
                            return false;
                        }

                        // Catch unpressed BACK button.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Consuming the BACK release keeps it from the dialog's default
                            // handling, while the BACK press and every other key are left
                            // unhandled.
                            return true;
                        }

                        return false;
                    }
                });

        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        // NOTE: Set content view on post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread after onCreateDialog has returned, so mDialog is
                // already assigned when the content is set.
                mDialog.setContentView(contentView);
            }
        });

        return mDialog;
    }

    @Override
    public void dismiss() {

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // NOTE: Clear dialog so that a later showFailure() does nothing.
        mDialog = null;
        if (getActivity() != null) {
            // The timer is cancelled either way, but super.dismiss only runs while the fragment is
            // attached to an activity.
            super.dismiss();
        }
    }

    public void startTimer(final long millisTotal) {

        // The timer ticks every 300 ms, and the bar is filled from elapsed time, millisTotal minus
        // millisUntilFinished.
        mCountDownTimer = new CountDownTimer(millisTotal, 300) {

            // Acceleration fraction for a loading time and percent.
            // Progress bar moves faster to X percent during that fraction of the time.
            private final int TIME_ACCEL_FRACTION = 10;
            private final int TIME_ACCEL_PERCENT = 80;

            @Override
            public void onTick(long millisUntilFinished) {

                if (getActivity() == null) {
                    // cancel stops later ticks, but the rest of this tick still runs.
                    cancel();
                }

                // NOTE: Update progress bar as one that is loaded for fixed time, but with ACCELERATION
                // NOTE: during the first part of the time.
                if (mProgressBar != null) {
                    int progress;
                    // With millisTotal 10000, the first 1000 ms map to 0 to 80 percent, so 500 ms
                    // elapsed gives 80*500/1000 = 40. Later ticks add to 80: at 5500 ms elapsed,
                    // 20*5500/9000 is 12 in long division, giving 92.
                    if (millisTotal - millisUntilFinished < millisTotal / TIME_ACCEL_FRACTION) {
                        progress = (int) (TIME_ACCEL_PERCENT * (millisTotal - millisUntilFinished) / (millisTotal / TIME_ACCEL_FRACTION));
                    } else {
                        progress = (int) ((100 - TIME_ACCEL_PERCENT) * (millisTotal - millisUntilFinished) / (millisTotal - (millisTotal / TIME_ACCEL_FRACTION)) + TIME_ACCEL_PERCENT);
                    }
                    setProgress(progress);
                }
            }

            @Override
            public void onFinish() {

                // Show unavailable splash screen after timer's finish.
                showFailure();
            }
        };

        mCountDownTimer.start();
    }

    private View getSplashView(LayoutInflater inflater) {

        return inflater.inflate(R.layout.splash, null);
    }

    private View getFailureView(LayoutInflater inflater) {

        View contentView = inflater.inflate(R.layout.splash_unavailable, null);
        // Tap on splash unavailable view to dismiss it.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event on this view dismisses and notifies the SDK, and returning
                // true consumes the event.
                dismiss();
                // Notify SDK about the splash timeout.
                MsportsSdk.onSplashTimeout();
                return true;
            }
        });

        return contentView;
    }

    private void showFailure() {

        // Returning early once dismiss has cleared mDialog, or once the fragment is detached,
        // keeps a late timer finish from touching a closed dialog.
        if (mDialog == null || getActivity() == null) {
            return;
        }

        mDialog.setContentView(getFailureView(getActivity().getLayoutInflater()));
    }

    private void setProgress(int percent) {

        // Callers check mProgressBar for null before calling this.
        SplashDialog.this.mProgressBar.setProgress(percent);
    }
}
