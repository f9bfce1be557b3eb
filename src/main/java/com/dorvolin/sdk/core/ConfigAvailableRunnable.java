package com.dorvolin.sdk.core;

/**
 * Runs the listener of the given config on whichever thread executes it; it adds no check of its
 * own.
 */
class ConfigAvailableRunnable implements Runnable {
    final BootstrapConfig outer;

    ConfigAvailableRunnable(BootstrapConfig outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.mUpdateListener.onConfigAvailable();
    }
}
