// Stand-in for the Unity engine's UnityPlayer (not rebuilt here): it holds the current activity and
// makes each message to the game visible as one log line under the tag "Unity", as
// "<object>.<method>: <text>".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String sObject, String sMethod, String sText) {
        Log.i("Unity", sObject + "." + sMethod + ": " + sText);
    }
}
