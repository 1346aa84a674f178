/*
 * Callback set for Chartboost; of it, Chartboost here calls only the should-request, did-show and
 * did-fail-to-load methods.
 */
package com.chartboost.sdk;

/**
 * Stand-in for the Chartboost ad service's callback type, holding the callbacks that the game's
 * delegate implements.
 */
public interface ChartboostDelegate {
	boolean shouldRequestInterstitial(String location);
	boolean shouldDisplayInterstitial(String location);
	boolean shouldRequestInterstitialsInFirstSession();
	void didCacheInterstitial(String location);
	void didFailToLoadInterstitial(String location);
	void didShowInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);
	boolean shouldRequestMoreApps();
	boolean shouldDisplayMoreApps();
	boolean shouldDisplayLoadingViewForMoreApps();
	void didCacheMoreApps();
	void didFailToLoadMoreApps();
	void didShowMoreApps();
	void didDismissMoreApps();
	void didCloseMoreApps();
	void didClickMoreApps();
}
