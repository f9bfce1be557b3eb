/*
 * Declares the app's two custom permission names as constants, each prefixed with the app package
 * name.
 */
package com.talrono.dartschallengemsports;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.talrono.dartschallengemsports.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.talrono.dartschallengemsports.permission.RECEIVE_ADM_MESSAGE";
    }
}
