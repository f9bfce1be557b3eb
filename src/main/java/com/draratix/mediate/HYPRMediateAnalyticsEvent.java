/*
 * Lists the analytics events, each constant carrying the lowercase snake_case name that
 * getEventName returns for reporting.
 */
package com.draratix.mediate;

enum HYPRMediateAnalyticsEvent {
    HYPRMediateAnalyticsEventMediateAvailabilityRequested("mediate_availability_requested"),
    HYPRMediateAnalyticsEventMediateAvailabilityResponseTrue("mediate_availability_response_true"),
    HYPRMediateAnalyticsEventAvailabilityRequested("availability_requested"),
    HYPRMediateAnalyticsEventAvailabilityResponseTrue("availability_response_true"),
    HYPRMediateAnalyticsEventAdDisplayed("ad_displayed"),
    HYPRMediateAnalyticsEventRewardDelivered("reward_delivered"),
    HYPRMediateAnalyticsEventAdStarted("ad_started"),
    HYPRMediateAnalyticsEventAdFinished("ad_finished"),
    HYPRMediateAnalyticsEventError("error");

    /**
     * Fixed when the constant is built; for example, HYPRMediateAnalyticsEventAdStarted carries
     * "ad_started".
     */
    protected final String eventName;

    HYPRMediateAnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
