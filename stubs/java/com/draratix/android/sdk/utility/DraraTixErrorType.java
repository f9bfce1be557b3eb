package com.draratix.android.sdk.utility;

/**
 * Stand-in for the marketplace ad SDK's client error types, sent with each client error report.
 */
public enum DraraTixErrorType {
    HYPRErrorTypeSDKInternalError,
    HYPRErrorTypeUnspecified
}
