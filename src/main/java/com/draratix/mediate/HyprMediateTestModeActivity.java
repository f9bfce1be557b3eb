/*
 * Plays the test-mode video named by the "videoUrl" intent extra and reports the outcome to
 * HyprTestModeAdProvider.INSTANCE. A timer is started before playback and is cancelled once the
 * player is prepared; if it fires first, the activity closes with an error. Completion reports a
 * reward and then finished, and any error path reports an error and then finished, before the
 * activity closes.
 */
package com.draratix.mediate;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @hide
 */
public class HyprMediateTestModeActivity extends Activity
    implements MediaPlayer.OnCompletionListener,
                MediaPlayer.OnErrorListener,
                MediaPlayer.OnPreparedListener
{

    /**
     * Milliseconds, as Timer.schedule expects, so the player has 5 seconds to become prepared.
     */
    private static final long VIDEO_PREPARE_TIMEOUT = 5000;

    @Override
    public void onBackPressed() {
        // Stop back button from canceling ads
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        stopTimerTask();
        // The reward is reported before finished, in the same order as the error paths report the
        // error before finished.
        HyprTestModeAdProvider.INSTANCE.adHasReward();
        HyprTestModeAdProvider.INSTANCE.adHasFinished();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hypr_mediate_test_mode);

        String videoUrl = getIntent().getStringExtra("videoUrl");

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(Uri.parse(videoUrl));

        // The timer is started before playback begins, so a video that never prepares still gets
        // closed.
        startTimer();
        videoView.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        HyprTestModeAdProvider.INSTANCE.adHasError();
        HyprTestModeAdProvider.INSTANCE.adHasFinished();
        stopTimerTask();
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and grant a reward.
        return true;
    }

    @Override
    public void onPause(){
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        super.onPause();
        // The position is saved here and restored in onResume; it starts at 0, so the first resume
        // seeks to the beginning.
        currentPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // Preparing in time cancels the pending timeout.
        stopTimerTask();
    }

    @Override
    public void onResume(){
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        super.onResume();
        videoView.seekTo(currentPosition);
        videoView.start();
    }

    // Private
    private void closeVideoWithError() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        videoView.stopPlayback();
        stopTimerTask();

        HyprTestModeAdProvider.INSTANCE.adHasError();
        HyprTestModeAdProvider.INSTANCE.adHasFinished();
        finish();
    }

    private void startTimer() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        timer = new Timer();

        // Closes the video with an error if it is not prepared in time
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the close is posted to the UI
                // thread, where closeVideoWithError's assertion and the view calls need to run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeVideoWithError();
                    }
                });
            }
        };

        timer.schedule(timerTask, VIDEO_PREPARE_TIMEOUT);
    }

    private void stopTimerTask() {
        HyprUtilities.getInstance().assertMyLooperIsMainLooper();
        // stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            // Clearing the reference makes later calls do nothing, since several paths call this
            // method.
            timer = null;
        }
    }

    // Member
    private VideoView videoView;
    private Timer timer;
    private TimerTask timerTask;
    private int currentPosition = 0;
}
