// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it holds only what
// Etcetera looks up by reflection, and is on the test class path alone. In a game, Unity
// supplies the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	/**
	 * Null until tests assign it; Unity's player assigns it itself.
	 */
	public static Activity currentActivity;

	// Delivers the message by printing it, as Unity's GameObject.method(message) call.
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		System.out.println("UnitySendMessage: " + gameObject + "." + methodName + "(" + message + ")");
	}
}
