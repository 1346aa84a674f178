/*
 * Extends the Unity player activity with a main-thread message handler through which other code
 * asks for SMS and email composers, a Chartboost session, interstitials and the more-apps page.
 * The bundle keys of each message select the actions, and several keys in one message all run, in
 * the order checked. The Chartboost object cb stays null until a start_cb message arrives, and
 * lifecycle and back-key handling forward to it only after that. Static fields expose the handler
 * and the activity so static code such as openSupportForm can reach them once onCreate has run.
 */
package com.peltera.battlefriendsintanks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerExtended extends UnityPlayerActivity {

	public static final String EMAIL_ADDRESS = "email_address";
	public static final String EMAIL_SUBJECT = "email_subject";
	public static final String SHOW_EMAIL = "show_email";
	public static final String SHOW_SMS = "show_sms";

	/**
	 * Null until onCreate runs; messages can be sent through it only after that.
	 */
	public static Handler mHandler;
	public static Activity activityStatic;

	private static boolean showAd = false;


	public Activity activity;

	private Chartboost cb;

	/**
	 * Last interstitial location asked for; each showChartboostAd call overwrites it.
	 */
	private static String currentInterstitial = "on_game_start";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		activityStatic = this;

		//prepare handler for UI
		mHandler = new Handler() {
			// Created in onCreate, so it is bound to the main looper and these actions run on the
			// UI thread.
			@Override
			public void handleMessage(final Message msg) {
				Log.d("Unity Plugin", "handleMessage");

				//SEND SMS BUNDLE
				if (msg.getData().containsKey(SHOW_SMS)) {

					Log.d("Unity Plugin", SHOW_SMS);

					final String smsInviteMessage = msg.getData().getString(SHOW_SMS);

					// A null or empty SMS text opens nothing.
					if (smsInviteMessage != null && !smsInviteMessage.equals("")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setType("vnd.android-dir/mms-sms");
						intent.putExtra("sms_body", smsInviteMessage);
						startActivity(intent);
					}
				}

				//SEND EMAIL BUNDLE
				if (msg.getData().containsKey(SHOW_EMAIL)) {

					Log.d("Unity Plugin", SHOW_EMAIL);

					final String emailAdress = msg.getData().getString(EMAIL_ADDRESS);
					final String emailSubject = msg.getData().getString(EMAIL_SUBJECT);
					final String emailInviteMessage = msg.getData().getString(SHOW_EMAIL);

					// Only the body is required; address and subject may be null and are passed as
					// they are.
					if (emailInviteMessage != null) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAdress});
						intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
						intent.putExtra(Intent.EXTRA_TEXT, emailInviteMessage);
						startActivity(Intent.createChooser(intent, "Send Email"));
					}
				}

				// START CHARTBOOST BUNDLE
				if (msg.getData().containsKey("start_cb")) {

					// Each start_cb message repeats onCreate and startSession with the appId and
					// appSignature from the same bundle.
					cb = Chartboost.sharedChartboost();

					Bundle b = msg.getData();
					String appId = b.getString("appId");
					String appSignature = b.getString("appSignature");

					cb.onCreate(activity, appId, appSignature, chartBoostDelegate);
					cb.startSession();
				}

				//SHOW AD BUNDLE
				if (msg.getData().containsKey("show_ad")) {
					// Needs cb, so a start_cb message must have been handled earlier;
					// show_more_games has the same requirement.
					String interstitial =  msg.getData().getString("show_ad");
					showChartboostAd(interstitial);
				}

				//SHOW MORE GAMES AD BUNDLE
				if (msg.getData().containsKey("show_more_games")) {
					showChartboostMoreApps();
				}

				//STOP SHOWING AD BUNDLE
				if (msg.getData().containsKey("stop_showing_ad")) {
					// Clears the flag that showChartboostAd sets to true.
					showAd = false;
				}

			}
		};

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (cb != null) {
			cb.onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (cb != null) {
			cb.onStop(this);
		}
	}

	@Override
	public void onBackPressed() {
		if (cb != null) {
			// When cb.onBackPressed returns true the press is consumed and default back handling
			// is skipped.
			if (!cb.onBackPressed()) {
				super.onBackPressed();
			} else {
				return;
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key when Chartboost handles it; every other case falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cb != null) {
				if (cb.onBackPressed()) {
					return true;
				} else {
					// continue for normal behaviour of the app
				}
			} else {
				// continue for normal behaviour of the app
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every should callback returns true, so Chartboost may request and show interstitials and the
	 * more-apps page at any location, the first session included; the did callbacks do nothing
	 * except on a failed interstitial load.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

		// Called before ad is shown
		public boolean shouldDisplayInterstitial(String location) {
			return true;
		}

		@Override
		public boolean shouldRequestMoreApps() {
			return true;
		}

		@Override
		public boolean shouldDisplayMoreApps() {
			return true;
		}

		@Override
		public void didFailToLoadMoreApps() {

		}

		@Override
		public void didCacheMoreApps() {

		}

		@Override
		public void didDismissMoreApps() {

		}

		@Override
		public void didCloseMoreApps() {

		}

		@Override
		public void didClickMoreApps() {

		}

		@Override
		public void didShowMoreApps() {

		}

		@Override
		public void didCacheInterstitial(final String location) {

		}

		public void didFailToLoadInterstitial(final String location) {

			// Trigger Playhaven when CB fails
			if (AdvertsHelper.isPlayHavenAvailable()) {

				System.out.println("### Chartboost did not find AD, show PlayHaven --> " + location);

				AdvertsHelper.showPlayHavenAd(location);
			}

		}

		@Override
		public void didDismissInterstitial(final String location) {

		}

		@Override
		public void didCloseInterstitial(final String location) {

		}

		@Override
		public void didClickInterstitial(final String location) {

		}

		@Override
		public void didShowInterstitial(final String location) {

		}

		@Override
		public boolean shouldDisplayLoadingViewForMoreApps() {
			return true;
		}

		@Override
		public boolean shouldRequestInterstitialsInFirstSession() {
			return true;
		}

		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}
	};


	/**
	 * Shows Chartboost AD.
	 *
	 */
	public void showChartboostAd(String whichIntersitial) {

		showAd = true;

		System.out.println("Chartboost request ad: " + whichIntersitial);
		currentInterstitial = whichIntersitial;

		// Precondition: cb is assigned only by a start_cb message, so that message must be handled
		// before this call.
		cb.showInterstitial(currentInterstitial);

	}

	/**
	 * Show Chartboost more apps.
	 *
	 */
	public void showChartboostMoreApps() {

		cb.showMoreApps();
	}


	/**
	 * Opens the support form.
	 *
	 */
	public static void openSupportForm(final String postData, final String supportUrl, final String supportCloseUrl) {

		// Uses activityStatic, so onCreate must have run; the extras use the same keys
		// TQGSupportActivity reads in its onCreate.
		Intent in = new Intent(activityStatic, TQGSupportActivity.class);

		in.putExtra(TQGSupportActivity.BUNDLE_KEY_POST_DATA,  postData);
		in.putExtra(TQGSupportActivity.BUNDLE_KEY_SUPPORT_URL, supportUrl);
		in.putExtra(TQGSupportActivity.BUNDLE_KEY_CLOSE_SUPPORT_URL, supportCloseUrl);

		activityStatic.startActivity(in);

	}

}
