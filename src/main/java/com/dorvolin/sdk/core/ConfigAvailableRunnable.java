/*
 * Wraps a BootstrapConfig so that its listener's onConfigAvailable can be run as a Runnable.
 */
package com.dorvolin.sdk.core;

class ConfigAvailableRunnable implements Runnable {
    final BootstrapConfig config;

    ConfigAvailableRunnable(BootstrapConfig config) {
        this.config = config;
    }

    @Override
    public void run() {
        config.mUpdateListener.onConfigAvailable();
    }
}
