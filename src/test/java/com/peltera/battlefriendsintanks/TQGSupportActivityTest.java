/*
 * Opens the support form as the game does: the intent started by openSupportForm builds a
 * TQGSupportActivity, whose WebView is then reached to check the posted form data and how its
 * WebViewClient treats navigation and load errors. A custom WebView shadow records what the form
 * posts.
 */
package com.peltera.battlefriendsintanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TQGSupportActivityTest.PostRecordingWebView.class)
public class TQGSupportActivityTest {

	/** Robolectric's WebView does not record postUrl; this one does. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Static so the test can read them after setup; never reset, so each test depends on
		 * openForm posting afresh.
		 */
		static String postedUrl;
		static String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			// The bytes are decoded with the platform default charset.
			postedData = new String(postData);
		}
	}

	private TQGSupportActivity form;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void openForm() {
		UnityPlayerExtended game = Game.launch();
		UnityPlayerExtended.openSupportForm("app=[BUNDLE_ID]&v=[BUNDLE_VERSION]&msg=hi",
				"https://support.example.com/form", "https://support.example.com/close");
		Intent opened = shadowOf(game).getNextStartedActivity();
		form = Robolectric.buildActivity(TQGSupportActivity.class, opened).setup().get();
		ViewGroup content = form.findViewById(android.R.id.content);
		// The WebView is the first child of the content frame's first child; a different layout
		// nesting breaks this path.
		webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void postsTheFormWithBundleIdAndVersionFilled() {
		assertEquals("https://support.example.com/form", PostRecordingWebView.postedUrl);
		// The markers become the package name and version name; the rest of the data passes
		// unchanged.
		assertEquals("app=com.peltera.battlefriendsintanks&v=1.0&msg=hi", PostRecordingWebView.postedData);
	}

	@Test
	public void otherUrlsLoadAndTheCloseUrlFinishes() {
		// Returning false lets the WebView load any URL except the close URL, and the form stays
		// open.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://support.example.com/next"));
		ShadowLooper.idleMainLooper();
		assertFalse(form.isFinishing());

		// The close URL is handled by the client (true) and finishes the activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://support.example.com/close"));
		ShadowLooper.idleMainLooper();
		assertTrue(form.isFinishing());
	}

	@Test
	public void aLoadErrorFinishes() {
		// A load error, here a failed host lookup, closes the form.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://support.example.com/form");
		ShadowLooper.idleMainLooper();
		assertTrue(form.isFinishing());
	}
}
