// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which ships with the engine and
// is not rebuilt here. It holds only the member this plugin reads.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, whose player sets currentActivity to the running game activity, nothing
 * here assigns it. Tests set it by hand.
 */
public class UnityPlayer
{
    /** The game's activity; null until something sets it. */
    public static Activity currentActivity;
}
