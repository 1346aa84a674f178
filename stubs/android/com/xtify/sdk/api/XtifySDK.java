package com.xtify.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Xtify push service's SDK, whose server can't be had here. Registering makes up
 * a unique registration id and XID once, and keeps them with the app key and the notification
 * setting in the SDK's own preferences.
 */
public class XtifySDK {
	private static final String PREFS = "xtify_sdk";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void start(Context context, String appKey, String senderId) {
		SharedPreferences.Editor editor = prefs(context).edit().putString("app_key", appKey);
		if (!prefs(context).contains("registration_id")) {
			editor.putString("registration_id", UUID.randomUUID().toString());
			editor.putString("xid", UUID.randomUUID().toString());
		}
		editor.commit();
	}

	public static String getAppKey(Context context) {
		return prefs(context).getString("app_key", null);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("registration_id", null);
	}

	public static String getXidKey(Context context) {
		return prefs(context).getString("xid", null);
	}

	public static void enableNotification(Context context) {
		prefs(context).edit().putBoolean("notification_enabled", true).commit();
	}

	public static void disableNotification(Context context) {
		prefs(context).edit().putBoolean("notification_enabled", false).commit();
	}
}
