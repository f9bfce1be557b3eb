/*
 * Callbacks the test ad provider sends to its registered listener during ad playback.
 */
package com.draratix.mediate;

public interface HyprTestModeAdProviderListener {
    void adFinishedDisplaying();
    void adHasError();
    void adRewardReceived();
    void adStartedDisplaying();
}
