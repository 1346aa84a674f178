package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad service (outside code with a server; not rebuilt). With a
 * connected network a shown ad is a plain placeholder dialog naming its location; offline the
 * delegate hears that loading failed.
 */
public class Chartboost {
	private static final Chartboost shared = new Chartboost();

	private Activity activity;
	private ChartboostDelegate delegate;
	private AlertDialog shown;

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
	}

	public void startSession() {
		Log.d("Chartboost", "session started");
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void showInterstitial(String location) {
		if (!delegate.shouldRequestInterstitial(location)) return;
		if (isOnline()) {
			show("Chartboost ad: " + location);
			delegate.didShowInterstitial(location);
		} else {
			delegate.didFailToLoadInterstitial(location);
		}
	}

	public void showMoreApps() {
		if (!delegate.shouldRequestMoreApps()) return;
		if (isOnline()) {
			show("Chartboost more apps");
			delegate.didShowMoreApps();
		} else {
			delegate.didFailToLoadMoreApps();
		}
	}

	/** Closes a shown placeholder and returns true; returns false when none is shown. */
	public boolean onBackPressed() {
		if (shown == null || !shown.isShowing()) return false;
		shown.dismiss();
		return true;
	}

	private void show(String text) {
		shown = new AlertDialog.Builder(activity).setMessage(text).show();
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
