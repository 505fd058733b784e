/*
 * Stand-in for Unity's player, which the game brings: only UnitySendMessage, which writes each call to
 * the log under the tag "Unity" as gameObject.method(message), where the start and the tests read it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
