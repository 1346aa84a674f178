/*
 * Drives one launched game through each outward feature in turn (SMS invite, email, support form,
 * interstitial ad, delayed local notification, then start and purchase pings to a local
 * PingServer) and prints the intent, dialog, alarm or recorded request each leaves behind. Most
 * steps post to the main looper, so each print idles it first. The ping steps poll with short
 * sleeps instead. The purchase ping is looked up under the usid that the start ping stored.
 */
package com.peltera.battlefriendsintanks;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lannolor.ping.PingAfterPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;

import pingserver.PingServer;

/**
 * The start: Robolectric launches the game as Android does, then this does the Unity engine's
 * part, making the calls that the game's scripts make, and prints what each produced.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		// Game.launch builds the manifest's launcher activity through Robolectric's setup, so the
		// game is already created and resumed here.
		UnityPlayerExtended game = Game.launch();
		System.out.println("launched " + game.getClass().getName());

		new SmsInvite().sendInviteSms("Join me in Battle Friends in Tanks!");
		printStarted(game, "SMS invite");

		new Email().sendMail("friend@example.com", "Battle Friends in Tanks", "Come and play!");
		printStarted(game, "email");

		// The form data's [BUNDLE_ID] and [BUNDLE_VERSION] markers are filled in before posting;
		// TQGSupportActivityTest checks the filled result.
		UnityPlayerExtended.openSupportForm("id=[BUNDLE_ID]&version=[BUNDLE_VERSION]",
				"https://support.example.com/form", "https://support.example.com/close");
		printStarted(game, "support form");

		AdvertsHelper ads = new AdvertsHelper(game, "cb-app-id", "cb-signature", "ph-token", "ph-secret");
		ads.showChartboostAd("on_game_start");
		// The dialog exists only after the main looper has run; its message is the placeholder
		// text naming the location.
		ShadowLooper.idleMainLooper();
		System.out.println("interstitial: dialog \"" + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() + "\"");

		// The delay is in hours: PushNotificationHelperTest expects 2 to schedule one RTC_WAKEUP
		// alarm about 7,200,000 ms ahead.
		new PushNotificationHelper(game).addNotificationDelayed("Come back", "Your tanks are waiting", "Battle!", 2);
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			System.out.println("local notification: alarm at " + new Date(alarm.getTriggerAtMs())
					+ " -> " + describe(shadowOf(alarm.operation).getSavedIntent()));
		}

		// Port 0 lets the server take any free port, read back through port().
		PingServer server = PingServer.start(0);
		String address = "http://127.0.0.1:" + server.port() + "/ping?";
		new PingAfterPurchase(game);
		PingAfterPurchase.sendStartPing(address, "42");
		SharedPreferences pings = game.getSharedPreferences("TQM_BATTLEFRIENDSINTANKS_PING", Context.MODE_PRIVATE);
		// Polls at most 100 rounds of idling and sleeping 100 ms, about ten seconds, until the
		// reply to the start ping has stored a usid.
		for (int i = 0; i < 100 && !pings.contains("TQM_USID_PING"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		String usid = pings.getString("TQM_USID_PING", null);
		System.out.println("start ping: stored usid " + usid);
		PingAfterPurchase.sendHttpPost(address, "42", "gold_pack", "100", "order-1", "1766000000", "PURCHASED", "0.99", "token");
		// server.purchases is keyed by usid, so this waits for the purchase under the usid stored
		// above.
		for (int i = 0; i < 100 && server.purchases.get(usid).isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		System.out.println("purchase ping: the server recorded " + server.purchases.get(usid));
		server.stop();
	}

	/**
	 * Idles the looper so posted startActivity calls run; getNextStartedActivity takes the intent
	 * off the queue, so each one is printed once.
	 */
	private static void printStarted(UnityPlayerExtended game, String what) {
		ShadowLooper.idleMainLooper();
		System.out.println(what + ": " + describe(shadowOf(game).getNextStartedActivity()));
	}

	/**
	 * Prints extras one per line, recursing into a nested Intent (the email chooser's
	 * EXTRA_INTENT) and listing arrays such as EXTRA_EMAIL; an intent without extras gives only
	 * its toString.
	 */
	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.toString());
		Bundle extras = intent.getExtras();
		if (extras == null) return text.toString();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			text.append("\n    ").append(key).append(" = ").append(value instanceof Intent ? describe((Intent) value)
					: value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
		return text.toString();
	}
}
