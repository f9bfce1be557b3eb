/*
 * Process-wide singleton holding a switch that decides whether failed assertions throw. With the
 * switch off, which is the default, Assert does nothing, so the main-looper checks throw a
 * RuntimeException only after setCanThrowException(true). isAppDebuggable separately tests the
 * FLAG_DEBUGGABLE bit of the application info.
 */
package com.draratix.mediate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.annotation.NonNull;

class HyprUtilities {
    private static HyprUtilities _instance;
    private boolean _canThrowException = false;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    static synchronized HyprUtilities getInstance() {
        if(_instance == null) {
            _instance = new HyprUtilities();
        }

        return _instance;
    }

    static boolean isAppDebuggable(@NonNull Context context) {
        return (0 != ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
    }

    void Assert(boolean condition, String assertMsg) {
        if(!condition && _canThrowException) {
            throw new RuntimeException(assertMsg);
        }
    }

    void assertMyLooperIsMainLooper() {
        // On a thread without a looper, myLooper() is null and the comparison is false.
        Assert(Looper.getMainLooper().equals(Looper.myLooper()), "expected myLooper to be mainLooper");
    }

    boolean getCanThrowException() {
        return _canThrowException;
    }

    void setCanThrowException(boolean canThrowException) {
        _canThrowException = canThrowException;
    }

}
