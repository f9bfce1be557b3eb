/*
 * Callback contract for recording an event with one property name and its value.
 */
package com.dorvolin.sdk.core;

public interface EventTracker {
    void trackerTrackEventWithProp(String event, String prop, String value);
}
