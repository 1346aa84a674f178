/*
 * Forwards SMS invite text to UnityPlayerExtended.mHandler under show_sms and reports whether the
 * device has telephony.
 */
package com.peltera.battlefriendsintanks;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

public class SmsInvite {
	public void sendInviteSms(String message) {
		Message msg = UnityPlayerExtended.mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("show_sms", message);
		msg.setData(b);
		UnityPlayerExtended.mHandler.sendMessage(msg);

	}

	public boolean hasSmsSupport() {
		// Devices without the telephony feature report false.
		return UnityPlayerExtended.activityStatic.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
