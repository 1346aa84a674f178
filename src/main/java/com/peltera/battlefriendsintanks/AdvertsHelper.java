/*
 * Drives ad display for the game through two routes: messages queued on
 * UnityPlayerExtended.mHandler, and the PlayHaven SDK called directly. A constructor must run
 * first, because it stores the activity in a static field that every static method here reads, and
 * it sets the PlayHaven token and secret. showPlayHavenAd and stopShowingAd share the showAd flag,
 * which the shared content delegate checks just before an ad appears. The more-games request is
 * kept in a static field so only one runs at a time, and its listener clears that field when the
 * request fails, is dismissed, or finds the device offline.
 */
package com.peltera.battlefriendsintanks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import org.json.JSONObject;

public class AdvertsHelper {
	/**
	 * Shared by all instances and static methods; each constructor overwrites it, so the activity
	 * of the most recently created helper is the one used.
	 */
	private static Activity staticActivity;
	private static String currentInterstitial = "on_game_start";
	/**
	 * Set true by showPlayHavenAd and false by stopShowingAd; willDisplayContent reads it to
	 * decide whether a loaded ad is cancelled.
	 */
	private static boolean showAd = false;
	
	public AdvertsHelper(Activity currActivity, String appId, String appSignature, String appToken, String appSecret) {
		staticActivity = currActivity;
		startChartboost(appId, appSignature);
		startPlayHaven(appToken, appSecret);
	}
	
	/**
	 * Sets up only the PlayHaven side; no start_cb message is queued.
	 */
	public AdvertsHelper(Activity currActivity, String appToken, String appSecret) {
		staticActivity = currActivity;
		startPlayHaven(appToken, appSecret);
	}
	
	/**
	 * Nothing starts here: the app id and signature are packed under start_cb and queued, so the
	 * work runs on the thread mHandler belongs to, not the caller's.
	 */
	private void startChartboost(String appId, String appSignature) {
		// obtainMessage hands back a pooled Message already targeted at this handler, so
		// sendMessage needs no extra target.
		Message msg = UnityPlayerExtended.mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("start_cb", "xxx");
        b.putString("appId", appId);
        b.putString("appSignature", appSignature);
        msg.setData(b);
        UnityPlayerExtended.mHandler.sendMessage(msg);
	}
	
	public String getAndroidID() {
		return Settings.Secure.getString(staticActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Only queues the placement name under show_ad; it leaves showAd untouched, and that flag
	 * gates PlayHaven content alone.
	 */
	public void showChartboostAd(String whichInterstitial) {
		Message msg = UnityPlayerExtended.mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("show_ad", whichInterstitial);
        msg.setData(b);
        UnityPlayerExtended.mHandler.sendMessage(msg);
	}
	
	public void showChartboostMoreApps() {
		Message msg = UnityPlayerExtended.mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("show_more_games", "xxx");
		msg.setData(b);
		UnityPlayerExtended.mHandler.sendMessage(msg);
	}
	
	public void stopShowingAd() {
		Message msg = UnityPlayerExtended.mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("stop_showing_ad", "xxx");
        msg.setData(b);
        UnityPlayerExtended.mHandler.sendMessage(msg);
        // Clearing the flag means a PlayHaven ad still loading is cancelled in willDisplayContent
        // instead of being shown.
        showAd = false;
	}
	
	public static boolean isPlayHavenAvailable() {
		// FROYO is API level 8; older devices get false, and showPlayHavenMoreGames then returns
		// at once.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
	}
	
	private void startPlayHaven(String appToken, String appSecret) {
		PHConfig.token = appToken;
		PHConfig.secret = appSecret;
	}
	
	public static void sendPlayHavenOpenRequest() {
		try {
			// The SDK request is built and sent on the UI thread; the catch covers only posting
			// the Runnable, for example when no activity has been stored, not failures inside run.
			staticActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PHPublisherOpenRequest openRequest = new PHPublisherOpenRequest(staticActivity);
			        openRequest.send();
				}
			});
		} catch(Exception e) {
			System.err.println("Can't send PlayHaven open request. " + e);
		}
	}
	
	/**
	 * One delegate serves every showPlayHavenAd request, and willDisplayContent is its only
	 * callback that acts.
	 */
	private static PHPublisherContentRequest.ContentDelegate contentDelegate = new PHPublisherContentRequest.ContentDelegate() {
        @Override
        public void willGetContent(PHPublisherContentRequest request) {
        	
        }
        @Override
        public void didDisplayContent(PHPublisherContentRequest request, PHContent content) {
        	
        }
        @Override
        public void willDisplayContent(PHPublisherContentRequest request, PHContent content) {
        	// drop the ad if showing was stopped while it was loading
        	if(!showAd) {
        		request.cancel();
        	}
        }
        @Override
        public void didDismissContent(PHPublisherContentRequest request, PHPublisherContentRequest.PHDismissType type) {
        	
        }
        @Override
        public void requestSucceeded(PHAPIRequest request, JSONObject response) {
        	
        }
        @Override
        public void requestFailed(PHAPIRequest request, Exception error) {
        	
        }
	};
	
	public static void showPlayHavenAd(String whichIntersitial) {
		
		currentInterstitial = whichIntersitial;
		// Raising the flag before send lets this ad through in willDisplayContent unless
		// stopShowingAd runs in between.
		showAd = true;
		
		PHPublisherContentRequest playHavenAd = new PHPublisherContentRequest(staticActivity, currentInterstitial);
	    playHavenAd.setOnContentListener(contentDelegate);
	    playHavenAd.send();
	}
	
	/**
	 * True when an active network exists and is connected or connecting; with no active network
	 * the info is null and the result is false.
	 */
	private static boolean isOnline() {
	    ConnectivityManager cm = 
	        (ConnectivityManager) staticActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    } else {
	    	return false;
	    }
	}
	
	public static void showPlayHavenMoreGames() {
		try {
			if (!isPlayHavenAvailable()) return;
			
			// While a request is in flight, further calls do nothing until the listener resets the
			// field.
			if (playHavenMoreGamesRequest!=null) return;
			
			playHavenMoreGamesRequest = new PHPublisherContentRequest(staticActivity, "more_games");
			
			playHavenMoreGamesRequest.setOnContentListener(new PHPublisherContentRequest.ContentDelegate() {
			 	@Override
				public void requestSucceeded(PHAPIRequest apiRequest, JSONObject responseData) {
				 	Log.d("PH","willDisrequestSucceededplayContent");
				}
				@Override
				public void willGetContent(PHPublisherContentRequest contentRequest) {
					Log.d("PH","willGetContent");
					// Being offline at fetch time clears the field so a later call can start
					// fresh; this request is not cancelled.
					if (!isOnline()) {
						playHavenMoreGamesRequest=null;
					}
				}
				@Override
				public void willDisplayContent(PHPublisherContentRequest contentRequest, PHContent content) {
					Log.d("PH","willDisplayContent");
				}
				@Override
				public void requestFailed(PHAPIRequest apiRequest, Exception exception) {
					Log.d("PH","requestFailed");
					// Failure ends the request, so the field is cleared to allow the next call.
					playHavenMoreGamesRequest=null;
				}
				@Override
				public void didDisplayContent(PHPublisherContentRequest contentRequest, PHContent content) {
					Log.d("PH","didDisplayContent");
				}
				@Override
				public void didDismissContent(PHPublisherContentRequest contentRequest,	PHPublisherContentRequest.PHDismissType type) {
					Log.d("PH","didDismissContent");
					// Dismissal also ends the request and frees the field for the next call.
					playHavenMoreGamesRequest=null;
				}
		    });
		  	playHavenMoreGamesRequest.send();
		} catch (Exception exc) {
			System.out.println("Playhaven error!! "+ exc);
			exc.printStackTrace();
		}
	  	
	}	
	
	/**
	 * Non-null while a more-games request is in flight.
	 */
	public static PHPublisherContentRequest playHavenMoreGamesRequest;
}
