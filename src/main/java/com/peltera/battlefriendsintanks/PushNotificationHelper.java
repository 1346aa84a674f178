/*
 * Handles local and push notifications for the game: scheduling and cancelling alarms that later
 * fire StatusBarNotification, building status-bar notifications, starting and toggling the Xtify
 * SDK, and wiping stored data. The constructor stores the activity in a static field that every
 * instance method and GetCurrentActivity read, so an instance must exist before they run.
 * Scheduled alarms carry title, text and ticker extras to StatusBarNotification, which passes them
 * to constructNotification; GCMIntentService calls constructNotification and constructOpenLink
 * directly. Every notification is posted with the same id, so each new one replaces the one
 * currently showing.
 */
package com.peltera.battlefriendsintanks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.xtify.sdk.api.XtifySDK;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class PushNotificationHelper {

    /**
     * Set to 2 before every notify, so posts from both builders share one slot.
     */
    private static int NOTIFICATION_ID;
    private static Activity currentActivity;
    
    /**
     * Every alarm uses this code, and PendingIntent matching then depends on target class and
     * action but not extras, so alarms differ only by their action.
     */
    private static final int REQUEST_CODE = 374589;
    
    public PushNotificationHelper(Activity currActivity) {
    	currentActivity = currActivity;
    }
    
    /**
     * commit writes synchronously; both the activity's private preferences and the app-wide
     * default preferences are wiped.
     */
    public void clearSharedPreferences() {
    	SharedPreferences preferences = currentActivity.getPreferences(Context.MODE_PRIVATE);
		preferences.edit().clear().commit();
		SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);
		defPreferences.edit().clear().commit();
    }
    
    /**
     * Works on the parent of the cache directory, the app's private data directory, and deletes
     * each child recursively; a path is printed only when its delete succeeds.
     */
    public static void clearApplicationData(Context context) {
    	File cache = context.getCacheDir();
    	File appDir = new File(cache.getParent());
    	if(appDir.exists()){
    		String[] children = appDir.list();
    		for(String s: children){
    			File f = new File(appDir, s);
    			if(deleteDir(f))
					System.out.println("### Xtify clearing: " + f.getAbsolutePath());
    		}
    	}
    }

    /**
     * Depth-first, because File.delete cannot remove a non-empty directory: children go before
     * their parent, and the first failed child stops the walk with false and leaves the rest. A
     * plain file is deleted directly.
     */
    private static boolean deleteDir(File dir) {
    	if (dir != null && dir.isDirectory()) {
    		String[] children = dir.list();
    		for (int i = 0; i < children.length; i++) {
    			boolean success = deleteDir(new File(dir, children[i]));
    			if (!success) {
    				return false;
    			}
    		}
    	}
    	
    	return dir.delete();
    }
    
    public void clearXtifyData() {
    	clearApplicationData(currentActivity);
    }
    
    /**
     * Starts the SDK with the app key and sender id from CommonVars, then logs the key the SDK
     * reports back.
     */
    public void doOnCreate() {    	
        XtifySDK.start(currentActivity, CommonVars.XTIFY_APP_KEY, CommonVars.SENDER_ID);
        System.out.println("### Xtify AppKey:" + XtifySDK.getAppKey(currentActivity.getApplicationContext()));
    }
    
    public void disableXtifyNotifications() {
    	XtifySDK.disableNotification(currentActivity.getApplicationContext());
    }
    
    public void enableXtifyNotifications() {
    	XtifySDK.enableNotification(currentActivity.getApplicationContext());
    }
    
    public String getRegistrationID() {
    	String regID = XtifySDK.getRegistrationId(currentActivity.getApplicationContext());
    	// A null from the SDK becomes an empty string, so callers never receive null.
    	if (regID==null) {
    		regID = "";
    	}
    	return regID;
    }
    
    public String getXID() {
    	String XID = XtifySDK.getXidKey(currentActivity.getApplicationContext());
    	// Same null-to-empty rule as getRegistrationID.
    	if (XID==null) {
    		XID = "";
    	}
    	return XID;
    }
    
    /**
     * Calendar.add rolls across day boundaries: 23:00 plus 3 hours gives 02:00 the next day.
     */
    private Calendar addHoursToCurrentTime(int hours, long currTime) {
		Calendar c = java.util.Calendar.getInstance();
		c.setTime(new Date(currTime));
		c.add(Calendar.HOUR_OF_DAY, hours);
		
		return c;
	}
    
    /**
     * Seconds version of addHoursToCurrentTime; 0 gives the current time, and an alarm set for now
     * or the past fires right away.
     */
    private Calendar addSecToCurrentTime(int sec, long currTime) {
		Calendar c = java.util.Calendar.getInstance();
		c.setTime(new Date(currTime));
		c.add(Calendar.SECOND, sec);
		
		return c;
	}
    
    /**
     * Schedules a wake-up alarm that broadcasts to StatusBarNotification after the given hours.
     * Since extras are ignored when matching, a later call with the same action replaces this
     * alarm and FLAG_UPDATE_CURRENT swaps in the new texts; cancelNotification with that action
     * removes it.
     */
    public void addNotificationDelayed(String title, String text, String ticker, int hours, String action) {
    	Context context = currentActivity.getApplicationContext();
    	
		Calendar cal = addHoursToCurrentTime(hours, System.currentTimeMillis());

		Intent intent = new Intent(context, StatusBarNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("ticker", ticker);
		intent.setAction(action);
		PendingIntent sender = PendingIntent.getBroadcast(
				currentActivity, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) currentActivity
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
	}
    
    /**
     * With no action set, this and the action-less addNotificationNow share one PendingIntent, so
     * each call replaces the alarm set by the previous one.
     */
    public void addNotificationDelayed(String title, String text, String ticker, int hours) {
    	Context context = currentActivity.getApplicationContext();
    	
		Calendar cal = addHoursToCurrentTime(hours, System.currentTimeMillis());

		Intent intent = new Intent(context, StatusBarNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("ticker", ticker);
		PendingIntent sender = PendingIntent.getBroadcast(
				currentActivity, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) currentActivity
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}
    
    /**
     * Fires after the given seconds; 0 shows it almost at once, subject to the foreground check in
     * StatusBarNotification.
     */
    public void addNotificationNow(String title, String text, String ticker, int seconds) {
    	Context context = currentActivity.getApplicationContext();
    	
		Calendar cal = addSecToCurrentTime(seconds, System.currentTimeMillis());

		Intent intent = new Intent(context, StatusBarNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("ticker", ticker);
		PendingIntent sender = PendingIntent.getBroadcast(
				currentActivity, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) currentActivity
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
	}
    
    /**
     * Keyed by action like the hours version, so it can be replaced or cancelled per action.
     */
    public void addNotificationNow(String title, String text, String ticker, int seconds, String action) {
    	System.err.println("##### I am in: " + getClass().getPackage().getName());
    	Context context = currentActivity.getApplicationContext();
    	
		Calendar cal = addSecToCurrentTime(seconds, System.currentTimeMillis());

		Intent intent = new Intent(context, StatusBarNotification.class);
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("ticker", ticker);
		intent.setAction(action);
		PendingIntent sender = PendingIntent.getBroadcast(
				currentActivity, REQUEST_CODE, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) currentActivity
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
	}
    
    /**
     * Rebuilds an intent equal to the scheduled one by target class and action, so the matching
     * alarm is cancelled without its extras; a null action matches the action-less alarms.
     */
    public void cancelNotification(String action) {
    	Intent intent = new Intent(currentActivity.getApplicationContext(), StatusBarNotification.class);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(currentActivity, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) currentActivity
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
    }
    
    protected static void constructNotification(Context context, String ticker, String title, String message) {
    	
        Class starterClass;
		try {
			// The activity is looked up by the name in CommonVars; if the class cannot be found,
			// no notification is shown.
			starterClass = Class.forName(CommonVars.MAIN_ACTIVITY_PATH);
	        if(starterClass == null) {
	            return;
	        }
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			return;
		}
        
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The icon is found by resource name; an unknown name yields 0.
        int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, ticker, when);

        
        Intent notificationIntent = new Intent(context, starterClass);
        NOTIFICATION_ID = 2;
        // VIEW plus LAUNCHER on the main activity class; with request code 0 and no flags, an
        // existing matching PendingIntent is reused as it is.
        notificationIntent.setAction("android.intent.action.VIEW"); 
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
        
        PendingIntent contentIntent = 
        		PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // Tapping clears the notification; sound, vibration and lights follow the device defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.setLatestEventInfo(context, title, message, contentIntent); 

        mNotificationManager.notify(NOTIFICATION_ID, notification);
        
    }
    
    
    protected static void constructOpenLink(Context context, String ticker, String title, String message, String link) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, ticker, when);

            Intent notificationIntent = new Intent("android.intent.action.VIEW");
            NOTIFICATION_ID = 2;
            // The link is parsed as a URI, and tapping opens whichever app handles it.
            notificationIntent.setData(Uri.parse(link));
            
            PendingIntent contentIntent = 
                    PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notification.setLatestEventInfo(context, title, message, contentIntent); 

            mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
    
    public void resetBadge() {
    	// Resets the count GCMIntentService prefixes to titles; the next push makes it 1, which
    	// still shows no prefix.
    	GCMIntentService.badge=0;
    }
    
    public void setBadgeCounter(int number) {
    	GCMIntentService.badge=number;
    }
    
    /**
     * Null until an instance has been constructed.
     */
    public static Activity GetCurrentActivity(){
		return currentActivity;
    }
}
