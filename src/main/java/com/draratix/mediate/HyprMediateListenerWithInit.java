package com.draratix.mediate;

/**
 * A {@link HyprMediateListener} that is also notified when the SDK has finished initializing, through
 * {@link HyprMediateListenerWithInit#hyprMediateInitializationComplete()}.
 */
public interface HyprMediateListenerWithInit extends HyprMediateListener {

    /**
     * Callback notifying that the SDK is successfully initialized.
     */
    void hyprMediateInitializationComplete();

}
