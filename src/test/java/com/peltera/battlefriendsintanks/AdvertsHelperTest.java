/*
 * Tests the ad helper with Chartboost and PlayHaven classes whose ads are AlertDialogs with a
 * placeholder message, which shownAd reads. Connectivity picks the service: Chartboost while a
 * network is active, PlayHaven once goOffline clears it. The PlayHaven more-games request sits in
 * a static field shared by all tests, so startAds resets it before building the helper. Ads appear
 * through the main looper, so each check idles it first.
 */
package com.peltera.battlefriendsintanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.playhaven.src.common.PHConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdvertsHelperTest {
	private UnityPlayerExtended game;
	private AdvertsHelper ads;

	@Before
	public void startAds() {
		game = Game.launch();
		// Static state outlives earlier tests in the same JVM; a leftover request would make the
		// more-games check see a panel as already open.
		AdvertsHelper.playHavenMoreGamesRequest = null;
		ads = new AdvertsHelper(game, "cb-id", "cb-signature", "ph-token", "ph-secret");
		ShadowLooper.idleMainLooper();
	}

	private static String shownAd() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null both when no dialog was shown and when the latest one was dismissed, so a closed ad
		// reads the same as none.
		return dialog != null && dialog.isShowing() ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
	}

	private void goOffline() {
		// With no active network the connectivity check fails, so Chartboost reports a failed load
		// instead of showing.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startStartsChartboostAndSetsPlayHaven() {
		// The five-argument constructor starts a Chartboost session, which logs once under this
		// tag; the two-argument one below only resets PlayHaven's token and secret, so the count
		// stays 1.
		assertEquals(1, ShadowLog.getLogsForTag("Chartboost").size());
		assertEquals("ph-token", PHConfig.token);
		assertEquals("ph-secret", PHConfig.secret);

		new AdvertsHelper(game, "other-token", "other-secret");
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowLog.getLogsForTag("Chartboost").size());
		assertEquals("other-token", PHConfig.token);
		assertEquals("other-secret", PHConfig.secret);
	}

	@Test
	public void interstitialShowsChartboostOnlineAndPlayHavenOffline() {
		ads.showChartboostAd("on_game_start");
		ShadowLooper.idleMainLooper();
		assertEquals("Chartboost ad: on_game_start", shownAd());
		ShadowDialog.getLatestDialog().dismiss();

		goOffline();
		// Offline, Chartboost's load fails and the helper falls back to a PlayHaven request for
		// the same location.
		ads.showChartboostAd("level_end");
		ShadowLooper.idleMainLooper();
		assertEquals("PlayHaven ad: level_end", shownAd());
	}

	@Test
	public void moreAppsShowsChartboostMoreApps() {
		ads.showChartboostMoreApps();
		ShadowLooper.idleMainLooper();
		assertEquals("Chartboost more apps", shownAd());
	}

	@Test
	public void moreGamesShowsOnePanelUntilDismissedOrOffline() {
		AdvertsHelper.showPlayHavenMoreGames();
		ShadowLooper.idleMainLooper();
		Dialog panel = ShadowDialog.getLatestDialog();
		assertEquals("PlayHaven ad: more_games", shownAd());

		AdvertsHelper.showPlayHavenMoreGames();
		ShadowLooper.idleMainLooper();
		// While the panel is open a second call shows no new dialog.
		assertSame(panel, ShadowDialog.getLatestDialog());

		panel.dismiss();
		ShadowLooper.idleMainLooper();
		// Dismissing clears the static request, which lets a later call open a new panel.
		assertNull(AdvertsHelper.playHavenMoreGamesRequest);

		goOffline();
		AdvertsHelper.showPlayHavenMoreGames();
		ShadowLooper.idleMainLooper();
		// Offline, no request is started, so the field stays null.
		assertNull(AdvertsHelper.playHavenMoreGamesRequest);
	}

	@Test
	public void moreGamesOpensAgainAfterAFailedRequest() {
		// An empty token makes the PlayHaven request fail; the retry below still shows the panel,
		// so a failed request does not block later ones.
		new AdvertsHelper(game, "", "");
		AdvertsHelper.showPlayHavenMoreGames();
		ShadowLooper.idleMainLooper();
		assertNull(shownAd());

		new AdvertsHelper(game, "ph-token", "ph-secret");
		AdvertsHelper.showPlayHavenMoreGames();
		ShadowLooper.idleMainLooper();
		assertEquals("PlayHaven ad: more_games", shownAd());
	}

	@Test
	public void stopShowingAdDropsAPlayHavenAdStillLoading() {
		goOffline();
		ads.showChartboostAd("level_end");
		// Running one main-looper task instead of idling it leaves the PlayHaven ad still loading
		// when stopShowingAd is called, and no dialog ever appears.
		shadowOf(Looper.getMainLooper()).runOneTask();
		ads.stopShowingAd();
		ShadowLooper.idleMainLooper();
		assertNull(shownAd());
	}

	@Test
	public void backGoesToChartboostFirst() {
		ads.showChartboostAd("on_game_start");
		ShadowLooper.idleMainLooper();
		// While a Chartboost ad is shown, BACK is consumed (true) and closes the ad.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(shownAd());

		ads.showChartboostAd("on_game_start");
		ShadowLooper.idleMainLooper();
		// The first back press only closes the ad; the game finishes only on a back press with no
		// ad shown.
		game.onBackPressed();
		assertNull(shownAd());
		assertFalse(game.isFinishing());

		game.onBackPressed();
		assertTrue(game.isFinishing());
	}

	@Test
	public void openRequestIsSentWithTheTokenAndAndroidIdIsTheDevices() {
		AdvertsHelper.sendPlayHavenOpenRequest();
		ShadowLooper.idleMainLooper();
		assertEquals("open request sent with token ph-token", ShadowLog.getLogsForTag("PlayHaven").get(0).msg);
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// getAndroidID reads Settings.Secure.ANDROID_ID through the content resolver, so it gives
		// the value the device holds.
		assertEquals("a1b2c3", ads.getAndroidID());
	}
}
