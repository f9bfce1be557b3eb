package com.draratix.android.sdk.utility;

/**
 * Stand-in for the marketplace ad SDK's size constraint: the largest width an image may have.
 */
public final class SizeConstraint {
    private final int width;

    private SizeConstraint(int width) {
        this.width = width;
    }

    public static SizeConstraint forWidth(int width) {
        return new SizeConstraint(width);
    }

    public int getWidth() {
        return width;
    }
}
