package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is outside code: a plain Activity that
 * lets the game's own activity run. No engine is started.
 */
public class UnityPlayerActivity extends Activity {
}
