package com.draratix.mediate;

import android.support.annotation.NonNull;

/**
 * Receives the events of a {@link HyprMediateAdapter}. Every method is called on the main thread.
 */
public interface HyprMediateAdapterDelegate {

    /**
     * The adapter hit an error outside of displaying an ad (a failed request, a rejected reward).
     *
     * @param adapter The adapter that encountered the error condition.
     * @param error   The error condition.
     */
    void mediateAdapterErrorOccurred(@NonNull HyprMediateAdapter adapter, @NonNull HyprMediateError error);

    /**
     * The adapter could not display the ad it was asked to show.
     *
     * @param adapter The adapter that encountered the error condition.
     * @param error   The error condition.
     */
    void mediateAdapterFailedToDisplay(@NonNull HyprMediateAdapter adapter, @NonNull HyprMediateError error);

    /**
     * The adapter's configuration does not let it initialize; its init returns null.
     *
     * @param adapter The adapter that could not initialize.
     * @param reason  The developer description of the condition.
     */
    void mediateAdapterFailedToInitializeWithError(@NonNull HyprMediateAdapter adapter, @NonNull String reason);

    /**
     * The ad the adapter displayed was closed.
     *
     * @param adapter The adapter that finished displaying the ad.
     */
    void mediateAdapterFinishedDisplaying(@NonNull HyprMediateAdapter adapter);

    /**
     * The user is eligible to receive the reward for the ad.
     *
     * @param adapter The adapter that signalled the reward.
     */
    void mediateAdapterRewardReceived(@NonNull HyprMediateAdapter adapter);

    /**
     * The adapter started displaying an ad.
     *
     * @param adapter The adapter that started the ad playback.
     */
    void mediateStartedDisplaying(@NonNull HyprMediateAdapter adapter);
}
