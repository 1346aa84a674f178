/*
 * Launches the game as the launcher would: asks the package manager for the app's launch intent,
 * loads the activity class it names and drives it through Robolectric's full setup. The result is
 * cast to UnityPlayerExtended, so the launcher activity must be that class or a subclass.
 */
package com.peltera.battlefriendsintanks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the game as Android does: the launcher intent of the app's manifest. */
public final class Game {
	public static UnityPlayerExtended launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return (UnityPlayerExtended) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent launch) {
		try {
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A class named by the manifest but missing from the classpath stops the test at once.
			throw new AssertionError(e);
		}
	}
}
