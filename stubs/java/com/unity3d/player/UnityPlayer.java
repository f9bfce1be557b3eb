/**
 * Stand-in for Unity's Android player (the host the game runs in): holds the game's activity
 * and records the messages the SDK sends to the game's C# side, in the order they were sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    /** The game's activity; set by the host (the example or a test). */
    public static Activity currentActivity;

    /** The {@code message} arguments of every {@link #UnitySendMessage} call, oldest first. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only logs and records. Unity would call the C# method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d(TAG, gameObject + "." + methodName + "(" + message + ")");
        sentMessages.add(message);
    }
}
