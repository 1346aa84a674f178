/*
 * Receives push messages through the GCM base service and turns each one into a status-bar
 * notification via PushNotificationHelper. A static badge counter, which PushNotificationHelper
 * can also reset or set, is updated from the message's badge extra and, when above 1, is prefixed
 * to the title as a count. Messages whose action type is the open-URL action produce a
 * notification that opens the supplied link; all others open the game's main activity.
 */
package com.peltera.battlefriendsintanks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "===GCMIntentService===";
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final int MAX_ATTEMPTS = 5;
    private static final Random random = new Random();
    
    // These constants allow us to retrieve the notification's title, content,
    // and action when it is clicked.
	private static final String NOTIFICATION_TITLE = "com.xtify.sdk.NOTIFICATION_TITLE";	
	private static final String NOTIFICATION_CONTENT = "com.xtify.sdk.NOTIFICATION_CONTENT";
	
	// These constants are used to identify the link to open when the user clicks on the notification.  
	private static final String ACTION_TYPE = "com.xtify.sdk.NOTIF_ACTION_TYPE";	
	private static final String ACTION_OPEN_URL = "com.xtify.sdk.OPEN_URL";
	private static final String ACTION_DATA = "com.xtify.sdk.NOTIF_ACTION_DATA";
	/**
	 * Running unread count; being static, it lasts only for the process and is shared with
	 * PushNotificationHelper.resetBadge and setBadgeCounter.
	 */
	public static int badge;
	
    public GCMIntentService() {
        super(CommonVars.SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	
    }

    /**
     * Method called on device unregistered
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {	
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        String badgeExtra = intent.getExtras().getString("badge");
        // A missing extra or "+1" adds one, a number replaces the count, and anything unparsable
        // also adds one; starting from 3, "+1" gives 4, "7" gives 7 and "x" gives 4.
        if(badgeExtra!=null && !badgeExtra.equals("+1")) {
	        try {
	        	badge = Integer.parseInt(badgeExtra);
	        } catch (Exception e) {
	        	badge++;
	        }
        } else {
        	badge++;
        }
        
    	String ticker = "";
        String subject = "";
        
        if(intent.getExtras().containsKey(NOTIFICATION_TITLE)){
        	// A count of 1 or less adds no prefix; at 7 the title Hi becomes "(7) Hi".
        	if(badge>1) {
        		ticker = "(" + badge + ") ";
        		subject = "(" + badge + ") ";
        	}
			ticker += intent.getExtras().getString(NOTIFICATION_TITLE);
			subject += intent.getExtras().getString(NOTIFICATION_TITLE);
        } else {
			// Without a title, both ticker and subject become a single space.
			ticker = " ";
			subject = " ";
        }
        
        String message;
		if(intent.getExtras().containsKey(NOTIFICATION_CONTENT)){
			message = intent.getExtras().getString(NOTIFICATION_CONTENT);
		} else {
			message=" ";
		}
		
        // Only the open-URL action type reads ACTION_DATA as the link; any other or missing action
        // type opens the main activity instead.
        if(intent.getExtras().containsKey(ACTION_TYPE) && intent.getExtras().get(ACTION_TYPE).toString().equals(ACTION_OPEN_URL)){
            String link = intent.getExtras().get(ACTION_DATA).toString();
            PushNotificationHelper.constructOpenLink(context, ticker, subject, message, link);
        }else{
        	PushNotificationHelper.constructNotification(context, ticker, subject, message);
        }
    }

    /**
     * Method called on Error
     * */
    @Override
    protected void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returns the base class's decision unchanged.
        return super.onRecoverableError(context, errorId);
    }

}
