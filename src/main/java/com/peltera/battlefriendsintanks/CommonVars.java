/*
 * Static settings: the push sender id and Xtify key read by GCMIntentService and
 * PushNotificationHelper, the package name, and the activity class that notifications open.
 */
package com.peltera.battlefriendsintanks;

public class CommonVars {
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static String MAIN_ACTIVITY_PATH = "com.peltera.battlefriendsintanks.UnityPlayerExtended";
	public static String PACKAGE_NAME = "com.peltera.battlefriendsintanks";
	public static String XTIFY_APP_KEY = "YOUR_XTIFY_APP_KEY";
}
