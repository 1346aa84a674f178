/*
 * Tests the push helper's three jobs: Xtify registration ids and the enable flag kept in shared
 * preferences, local notifications scheduled as AlarmManager alarms aimed at
 * StatusBarNotification, and GCM messages turned into status-bar notifications with a badge count.
 * Alarms are read through Robolectric's shadow, and an alarm firing is played by sending its
 * PendingIntent. pushMessage runs GCMIntentService directly on a RECEIVE intent. Posted
 * notifications are read under id 2.
 */
package com.peltera.battlefriendsintanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationHelperTest {
	private UnityPlayerExtended game;
	private PushNotificationHelper push;
	private NotificationManager notifications;

	@Before
	public void start() {
		game = Game.launch();
		push = new PushNotificationHelper(game);
		notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void registrationGivesTheStoredIdsAndReachesTheSdk() {
		// Before doOnCreate nothing is stored, and both getters give an empty string rather than
		// null.
		assertEquals("", push.getRegistrationID());
		assertEquals("", push.getXID());

		push.doOnCreate();
		String registrationId = push.getRegistrationID();
		String xid = push.getXID();
		assertFalse(registrationId.isEmpty());
		assertFalse(xid.isEmpty());
		assertNotEquals(registrationId, xid);
		// A second doOnCreate keeps the stored ids rather than replacing them.
		push.doOnCreate();
		assertEquals(registrationId, push.getRegistrationID());
		assertEquals(xid, push.getXID());

		push.disableXtifyNotifications();
		// Each read uses the opposite default, so only a value actually written can pass.
		assertFalse(game.getSharedPreferences("xtify_sdk", Context.MODE_PRIVATE).getBoolean("notification_enabled", true));
		push.enableXtifyNotifications();
		assertTrue(game.getSharedPreferences("xtify_sdk", Context.MODE_PRIVATE).getBoolean("notification_enabled", false));
	}

	private static void assertAt(long earliest, long triggerAt) {
		// Accepts a trigger time in the 5-second window from the expected moment, allowing for
		// time spent between reading the clock and scheduling.
		assertTrue(triggerAt >= earliest && triggerAt < earliest + 5_000);
	}

	@Test
	public void notificationsAreScheduledAndCancelledByAction() {
		long before = System.currentTimeMillis();
		// The delay here is in seconds: 30 gives a trigger 30,000 ms from now.
		push.addNotificationNow("Now", "text", "ticker", 30);
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertAt(before + 30_000, alarm.triggerAtTime);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(StatusBarNotification.class.getName(), intent.getComponent().getClassName());
		assertEquals("Now", intent.getStringExtra(StatusBarNotification.INTENT_KEY_NOTIFICATION_TITLE));
		assertEquals("text", intent.getStringExtra(StatusBarNotification.INTENT_KEY_NOTIFICATION_TEXT));
		assertEquals("ticker", intent.getStringExtra(StatusBarNotification.INTENT_KEY_NOTIFICATION_TICKER));

		// This delay is in hours (2 gives 7,200,000 ms); the count stays 1, so this untagged alarm
		// replaces the untagged one above.
		push.addNotificationDelayed("Later", "text", "ticker", 2);
		assertEquals(1, alarms().size());
		assertAt(before + 2 * 3_600_000, alarms().get(0).triggerAtTime);

		// The optional last argument becomes the alarm intent's action; distinct actions give
		// separate alarms, 3 in all, and cancelNotification removes only the one with the matching
		// action.
		push.addNotificationDelayed("Daily", "text", "ticker", 24, "daily");
		push.addNotificationNow("Soon", "text", "ticker", 5, "soon");
		assertEquals(3, alarms().size());
		push.cancelNotification("daily");
		assertEquals(2, alarms().size());
		for (ScheduledAlarm left : alarms()) {
			assertNotEquals("daily", shadowOf(left.operation).getSavedIntent().getAction());
		}
	}

	@Test
	public void aFiredAlarmPostsTheNotificationUnlessTheGameHasFocus() throws Exception {
		push.addNotificationNow("Come back", "Your tanks wait", "Battle!", 1);
		// Sending the PendingIntent plays the alarm firing; StatusBarNotification then posts under
		// id 2.
		alarms().get(0).operation.send();
		ShadowLooper.idleMainLooper();
		Notification posted = shadowOf(notifications).getNotification(2);
		assertEquals("Come back", shadowOf(posted).getContentTitle());
		assertEquals("Your tanks wait", shadowOf(posted).getContentText());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		// Tapping the notification opens the game's activity.
		assertEquals(UnityPlayerExtended.class.getName(), tap.getComponent().getClassName());

		notifications.cancelAll();
		// With window focus on the game, a fired alarm posts nothing, so the list stays empty.
		Shadow.<ShadowViewRootImpl>extract(game.getWindow().getDecorView().getViewRootImpl()).callWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		alarms().get(0).operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(0, shadowOf(notifications).size());
	}

	/**
	 * Builds a GCM RECEIVE intent with the Xtify title and content, an optional badge and extra
	 * key/value pairs given alternately (so extras must have even length), and returns
	 * notification 2's title.
	 */
	private String pushMessage(String badge, String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		if (badge != null) message.putExtra("badge", badge);
		message.putExtra("com.xtify.sdk.NOTIFICATION_TITLE", "Hi");
		message.putExtra("com.xtify.sdk.NOTIFICATION_CONTENT", "Play");
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		// handleIntent runs the service's onHandleIntent at once, so the notification is posted
		// before the next line.
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		return shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle().toString();
	}

	@Test
	public void pushMessagesCountTheBadge() {
		push.resetBadge();
		assertEquals("Hi", pushMessage(null));
		// Traced outcomes: after resetBadge a plain message shows no count; '+1' then gives (2),
		// '7' sets 7, the non-numeric 'many' still gives one more, 8, and after setBadgeCounter(0)
		// a '+1' leaves the title plain.
		assertEquals("(2) Hi", pushMessage("+1"));
		assertEquals("(7) Hi", pushMessage("7"));
		assertEquals("(8) Hi", pushMessage("many"));
		push.setBadgeCounter(0);
		assertEquals("Hi", pushMessage("+1"));
	}

	@Test
	public void anOpenUrlMessageOpensItsLink() {
		// An OPEN_URL action type makes the tap intent an ACTION_VIEW of the given link instead of
		// opening the game.
		pushMessage(null, "com.xtify.sdk.NOTIF_ACTION_TYPE", "com.xtify.sdk.OPEN_URL",
				"com.xtify.sdk.NOTIF_ACTION_DATA", "https://example.com/news");
		Intent tap = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("https://example.com/news", tap.getDataString());
	}

	@Test
	public void clearingEmptiesPreferencesAndTheDataFolder() throws Exception {
		game.getPreferences(Context.MODE_PRIVATE).edit().putString("a", "1").commit();
		PreferenceManager.getDefaultSharedPreferences(game).edit().putString("b", "2").commit();
		// Empties both the activity's own preferences and the app's default preferences.
		push.clearSharedPreferences();
		assertTrue(game.getPreferences(Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getAll().isEmpty());

		File saved = new File(game.getFilesDir(), "xtify/state");
		saved.getParentFile().mkdirs();
		assertTrue(saved.createNewFile());
		// Deletes the xtify folder under the files directory together with everything in it.
		push.clearXtifyData();
		assertFalse(saved.exists());
		assertFalse(saved.getParentFile().exists());
	}
}
