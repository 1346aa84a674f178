/*
 * Checks the ping flow against a local PingServer. A start ping with no stored usid sends the
 * first-launch fields (ts, gv) and, once answered, stores a usid in the
 * TQM_BATTLEFRIENDSINTANKS_PING preferences; later start pings send that usid instead. Purchase
 * pings reach the server only once a usid exists, and are recorded under it. Each test gets a new
 * server and game from start(), and await polls because replies arrive asynchronously.
 */
package com.lannolor.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltera.battlefriendsintanks.Game;
import com.peltera.battlefriendsintanks.UnityPlayerExtended;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import pingserver.PingServer;

@RunWith(RobolectricTestRunner.class)
public class PingAfterPurchaseTest {
	private PingServer server;
	private String address;
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, which the address then uses.
		server = PingServer.start(0);
		address = "http://127.0.0.1:" + server.port() + "/ping?";
		UnityPlayerExtended game = Game.launch();
		new PingAfterPurchase(game);
		prefs = game.getSharedPreferences("TQM_BATTLEFRIENDSINTANKS_PING", Context.MODE_PRIVATE);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls up to 100 times, idling the main looper and sleeping 100 ms each round (about ten
	 * seconds), then fails the test if the condition still does not hold.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startPingStoresTheUsidAndSendsItNextTime() throws Exception {
		PingAfterPurchase.sendStartPing(address, "sid7");
		await(() -> prefs.contains("TQM_USID_PING"));
		// requests holds every ping in arrival order as a parameter map; index 0 is the first
		// start ping.
		Map<String, String> first = server.requests.get(0);
		assertEquals("iping", first.get("req"));
		assertEquals("sid7", first.get("si"));
		assertEquals("com.peltera.battlefriendsintanks", first.get("ai"));
		assertEquals("1.0", first.get("gv"));
		assertTrue(first.containsKey("ts"));
		assertFalse(first.containsKey("usid"));

		String usid = prefs.getString("TQM_USID_PING", "");
		PingAfterPurchase.sendStartPing(address, "sid7");
		await(() -> server.requests.size() == 2);
		Map<String, String> next = server.requests.get(1);
		assertEquals(usid, next.get("usid"));
		assertFalse(next.containsKey("ts"));
		assertFalse(next.containsKey("gv"));
	}

	@Test
	public void purchasePingIsSentOnlyWithAUsid() throws Exception {
		// Sent before any usid is stored, so it never reaches the server: the count below is just
		// the start ping.
		PingAfterPurchase.sendHttpPost(address, "sid7", "gold", "100", "order-1", "1700000000", "PURCHASED", "0.99", "tok");
		PingAfterPurchase.sendStartPing(address, "sid7");
		await(() -> prefs.contains("TQM_USID_PING"));
		assertEquals(1, server.requests.size());

		String usid = prefs.getString("TQM_USID_PING", "");
		PingAfterPurchase.sendHttpPost(address, "sid7", "gold", "100", "order-1", "1700000000", "PURCHASED", "0.99", "tok");
		// Purchases are looked up by the usid read back from the preferences.
		await(() -> server.purchases.get(usid).size() == 1);
		Map<String, String> purchase = server.purchases.get(usid).get(0);
		assertEquals("iap", purchase.get("req"));
		assertEquals("gold", purchase.get("iapvg"));
		assertEquals("100", purchase.get("iapcount"));
		assertEquals("order-1", purchase.get("iapreceipt"));
		assertEquals("1700000000", purchase.get("iaptransactionid"));
		assertEquals("PURCHASED", purchase.get("iapstatus"));
		assertEquals("0.99", purchase.get("iapprice"));
		assertEquals("tok", purchase.get("iaptoken"));
		// Under Robolectric's default locale the country string is en_US; the next test sets
		// another locale.
		assertEquals("en_US", purchase.get("iapcountry"));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void configGivesLanguageCountryAndVersion() {
		assertEquals("fr_FR", PingAfterPurchase.getIapcountry());
		assertEquals("FR", PingAfterPurchase.getCountry());
		assertEquals("fr", PingAfterPurchase.getLanguage());
		assertEquals("1.0", PingAfterPurchase.getVersionName());
	}
}
