// Stand-in for Unity's UnityPlayer: the host engine is not rebuilt here. It holds the running
// activity and, in place of the game's C# scripts, logs each message under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// Unity delivers the message to the named object's script method; this only logs it.
		Log.i("Unity", gameObject + "." + methodName + " " + message);
	}
}
