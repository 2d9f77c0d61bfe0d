// Stand-in for the Unity engine's UnityPlayer (host program, not rebuilt here): compiled against and
// left out of the jar. Unity would deliver each message to the game's C# script; this one logs it
// under the tag "UnityPlayer" so that a run or a test can read what the scripts would get.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Logs at once on the calling thread, while Unity queues each message and delivers it
        // later on its own main thread.
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
