/*
 * Receives the alarms scheduled by PushNotificationHelper and shows their title, text and ticker
 * as a status-bar notification through constructNotification, unless the stored activity has
 * window focus.
 */
package com.peltera.battlefriendsintanks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StatusBarNotification extends BroadcastReceiver
{
	public static final String INTENT_KEY_NOTIFICATION_TITLE = "title";
	public static final String INTENT_KEY_NOTIFICATION_TEXT = "text";
	public static final String INTENT_KEY_NOTIFICATION_TICKER = "ticker";
	
  @Override
  public void onReceive(Context context, Intent intent)
  {
	  
	  // no notification while the game is in the foreground
	  try {
		  	// If the lookup throws, for example because no activity has been stored yet, the
		  	// notification is shown anyway.
		  	if (PushNotificationHelper.GetCurrentActivity().hasWindowFocus()) return;
	  } catch(Exception e) {
		  
	  }
	  
	  String ticker;
	  String title;
	  String text;
	  
	  Bundle bundle = intent.getExtras();
  
	  // Without extras, fixed fallback texts are used; a single missing key gives null for that
	  // field only.
	  if (bundle!=null) {
		  ticker = bundle.getString(INTENT_KEY_NOTIFICATION_TICKER);
		  title = bundle.getString(INTENT_KEY_NOTIFICATION_TITLE);
		  text = bundle.getString(INTENT_KEY_NOTIFICATION_TEXT);
	  } else {
		  ticker = "Set ticker text.";
		  title = "Set title.";
		  text = "Set text.";
	  }
	  
		PushNotificationHelper.constructNotification(context, ticker, title, text);
  }
}
