/*
 * Checks what launching sets up and the two share helpers. The launched game becomes
 * UnityPlayerExtended.activityStatic, with mHandler on the main looper; SmsInvite and Email are
 * built without arguments yet start activities from the game. Started intents are read from the
 * game's shadow after idling the main looper.
 */
package com.peltera.battlefriendsintanks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExtendedTest {
	private UnityPlayerExtended game;

	@Before
	public void launch() {
		game = Game.launch();
	}

	@Test
	public void startSetsTheStaticActivityAndHandler() {
		assertSame(game, UnityPlayerExtended.activityStatic);
		assertSame(game.getMainLooper(), UnityPlayerExtended.mHandler.getLooper());
	}

	@Test
	public void smsInviteOpensTheComposerUnlessTheTextIsEmpty() {
		new SmsInvite().sendInviteSms("");
		ShadowLooper.idleMainLooper();
		// An empty text starts nothing.
		assertNull(shadowOf(game).getNextStartedActivity());

		new SmsInvite().sendInviteSms("Join me!");
		ShadowLooper.idleMainLooper();
		Intent sms = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The composer is reached by ACTION_VIEW with MIME type vnd.android-dir/mms-sms and the
		// text in sms_body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Join me!", sms.getStringExtra("sms_body"));

		// hasSmsSupport follows the telephony system feature both ways.
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		assertFalse(new SmsInvite().hasSmsSupport());
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		assertTrue(new SmsInvite().hasSmsSupport());
	}

	@Test
	public void emailOpensTheChooserAroundTheMessage() {
		new Email().sendMail("friend@example.com", "Tanks", "Play with me");
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send Email", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		// The chooser titled Send Email wraps the real send intent in EXTRA_INTENT; the
		// message/rfc822 type offers mail apps.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[]{"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Tanks", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Play with me", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
