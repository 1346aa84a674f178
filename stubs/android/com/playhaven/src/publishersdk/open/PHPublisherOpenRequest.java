package com.playhaven.src.publishersdk.open;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;

/** Stand-in for the PlayHaven ad service's open request: sending it only logs it. */
public class PHPublisherOpenRequest extends PHAPIRequest {

	public PHPublisherOpenRequest(Activity activity) {
	}

	public void send() {
		Log.i("PlayHaven", "open request sent with token " + PHConfig.token);
	}
}
