package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which loads the plug-in and is not rebuilt here: only the two
 * members the plug-in uses. A message for Unity is written to the Android log under the tag
 * "Unity", where tests and the example read it.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	/**
	 * No GameObject method runs in this stub, unlike Unity, which calls the named one.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
