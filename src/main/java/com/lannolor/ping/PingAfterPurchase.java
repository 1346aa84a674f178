/*
 * Reports app start and in-app purchases to a remote server as HTTP POST requests whose parameters
 * are packed into the request URL itself. The constructor must run first, because it stores the
 * activity, application context and preference store in the static fields that every sender and
 * config getter reads, and it loads any usid saved earlier. sendStartPing and sendHttpPost each
 * build a name=value list, join it with ampersands, append it to the given address and hand the
 * result to SendAsyncPing, started on the main thread. The background post passes each response
 * body to parseUsid, which stores a new usid in the static field and in preferences, where later
 * sends and later instances pick it up.
 */
package com.lannolor.ping;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PingAfterPurchase {

	private static Context context;
	private static Activity activity;
	private static SharedPreferences pref;
	private static String usidTQM = ""; // USID from TQM, read from shared prefs; empty until the start ping got one
	/**
	 * Sent unchanged as the cf parameter in both kinds of request.
	 */
	private static String handsetTQM = "6331";
	
	/**
	 * Private preference file holding the usid under the key TQM_USID_PING; parseUsid writes to
	 * the same file through pref.
	 */
	private static String prefsName = "TQM_BATTLEFRIENDSINTANKS_PING"; 	

	public PingAfterPurchase (Activity currentAct){

		// Save current activity in a global variable
		activity = currentAct;
		// Get context
		context = activity.getApplicationContext();
		// Get persistent storage
		pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
		// Restores a usid saved by an earlier run, so a device that already received one sends it
		// on its next start ping instead of ts and gv.
		usidTQM = pref.getString("TQM_USID_PING", "");				

	}

	
	/**
	 * Precondition: address must already end with whatever the server expects before the first
	 * parameter, because the joined parameters are appended to it with nothing added in between.
	 */
	static public void sendStartPing(final String address, final String sidTQM){
	    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
	    nameValuePairs.add(new BasicNameValuePair("req", "iping"));
	    nameValuePairs.add(new BasicNameValuePair("lang", "en"));
	    nameValuePairs.add(new BasicNameValuePair("loc", getIapcountry()));
	    nameValuePairs.add(new BasicNameValuePair("ver", "1.4"));
	    nameValuePairs.add(new BasicNameValuePair("si", sidTQM));
	    
	    // A usid of zero or one character counts as missing; the request then carries the current
	    // epoch-millisecond time and the app version instead, and a usid in the reply is stored by
	    // parseUsid.
	    if(usidTQM.equals("") || usidTQM.length()<2){
	    	nameValuePairs.add(new BasicNameValuePair("ts", getIapTime()));
	    	nameValuePairs.add(new BasicNameValuePair("gv", getVersionName()));
	    }else{
	    	nameValuePairs.add(new BasicNameValuePair("usid", usidTQM));
	    }
	    
	    nameValuePairs.add(new BasicNameValuePair("cf", handsetTQM));
	    nameValuePairs.add(new BasicNameValuePair("ai", getPackageName()));
	    nameValuePairs.add(new BasicNameValuePair("dt", getAndroidID()));
	    
 		// Joins the pairs as name=value separated by "&" with none after the last, e.g.
 		// [req=iping, lang=en] becomes "req=iping&lang=en"; values are inserted exactly as given.
 		String namevalue = "";
 		// Parse the list of parameters and add them to the names & values String
 		for (int i = 0; i < nameValuePairs.size(); i++) {
 			NameValuePair nvp = nameValuePairs.get(i);
 			namevalue += nvp.getName() + "=" + nvp.getValue();
 			if (i != nameValuePairs.size() - 1) namevalue += "&";
 		}
 		final String ntAddressAndParameters = address+namevalue;
 		
 		
 		
 		// AsyncTask.execute has to be called on the main thread, so the task is started from a
 		// Runnable posted to the main looper; the method can be called from any thread, and the
 		// request goes out after it returns.
 		Handler handler = new Handler(Looper.getMainLooper()) ;
        handler.post(new Runnable() {
            @Override
            public void run() {
            	new SendAsyncPing().execute(ntAddressAndParameters);
            }
        });
 		
	}
	
	
	/**
	 * Sends HTTP POST
	 * 
	 * @param address
	 * @param sidTQM
	 */
	static public void sendHttpPost(final String address, final String sidTQM, String orderName, String vgCount, 
			String orderId, String orderTime, String orderStatus, String vgPrice, String token){

		
		
		// Purchases are reported only once a usid longer than two characters is known, so a start
		// ping must have succeeded earlier in this or a previous run; otherwise the purchase is
		// neither sent nor kept for later.
		if(usidTQM.equals("") || usidTQM.length()<=2){
			// could't get usid so don't try to send iap
			return;
		}
		
		// Nineteen pairs follow in a fixed order; the currency is always sent empty and the
		// verification status always NOT_VERIFIED, while orderTime is sent as iaptransactionid and
		// orderId as iapreceipt.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(19);
		
		nameValuePairs.add(new BasicNameValuePair("req", "iap"));
		nameValuePairs.add(new BasicNameValuePair("usid", usidTQM));
		nameValuePairs.add(new BasicNameValuePair("si", sidTQM));
		nameValuePairs.add(new BasicNameValuePair("gp", "0"));
		nameValuePairs.add(new BasicNameValuePair("cf", handsetTQM));
		nameValuePairs.add(new BasicNameValuePair("iapcountry", getIapcountry()));
		nameValuePairs.add(new BasicNameValuePair("iapprice", vgPrice));
		nameValuePairs.add(new BasicNameValuePair("iapcurr", ""));
		nameValuePairs.add(new BasicNameValuePair("iapvg", orderName));		
		nameValuePairs.add(new BasicNameValuePair("iapcount", vgCount));
		// This is the moment the method runs, not the orderTime passed in.
		nameValuePairs.add(new BasicNameValuePair("iaptime", getIapTime()));
		nameValuePairs.add(new BasicNameValuePair("iapstatus", orderStatus));
		nameValuePairs.add(new BasicNameValuePair("iapappversion", getVersionName()));
		nameValuePairs.add(new BasicNameValuePair("iappaymenttype", "GC_IAP"));
		nameValuePairs.add(new BasicNameValuePair("iaptransactionid", orderTime));
		nameValuePairs.add(new BasicNameValuePair("iapreceipt", orderId));
		nameValuePairs.add(new BasicNameValuePair("iapverificationstatus", "NOT_VERIFIED"));
		nameValuePairs.add(new BasicNameValuePair("iappackagename", getPackageName()));
		nameValuePairs.add(new BasicNameValuePair("iaptoken", token));
 		
 		String namevalue = "";
 		// Parse the list of parameters and add them to the names & values String
 		for (int i = 0; i < nameValuePairs.size(); i++) {
 			NameValuePair nvp = nameValuePairs.get(i);
 			namevalue += nvp.getName() + "=" + nvp.getValue();
 			if (i != nameValuePairs.size() - 1) namevalue += "&";
 		}
 		final String ntAddressAndParameters = address+namevalue;
 		
 		// Started from the main looper for the same reason as in sendStartPing.
 		Handler handler = new Handler(Looper.getMainLooper()) ;
        handler.post(new Runnable() {
            @Override
            public void run() {
            	new SendAsyncPing().execute(ntAddressAndParameters);
            }
        });
		
 		
	}
	
 	
 	/** =============================================================================================================================
 	 *  Async Task to avoid blocking of the UI thread
 	 * ============================================================================================================================*/
	static private class SendAsyncPing extends AsyncTask<String, Integer, Double> {
		 
	    @Override
	    protected Double doInBackground(String... params) {
	    	// Runs off the main thread; the Double result is always null and onPostExecute ignores
	    	// it.
	    	postData(params[0]);
	        return null;
	    }

 
	    /**
	     * Posts the request and stores the usid from the response.
	     * 
	     * @param ntAddressAndParameters
	     */
		public void postData(String ntAddressAndParameters) {

			HttpParams httpParameters = new BasicHttpParams();
			// Connecting and waiting for response data are each limited to 7000 ms; a timeout
			// arrives as an IOException below.
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 7000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// BasicResponseHandler returns the body as a string for status codes below 300 and
			// throws HttpResponseException, a ClientProtocolException, otherwise, so only
			// successful replies reach parseUsid.
			ResponseHandler<String> res = new BasicResponseHandler();
			HttpPost httppost = new HttpPost(ntAddressAndParameters);
			
			try {
				// Purchase replies are parsed the same way, so a usid in them also replaces the
				// stored one.
				String response = httpclient.execute(httppost, res);
				parseUsid(response);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
		
		    
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
	
		@Override
		protected void onPostExecute(Double result) {
		}
	
	} 	
 	
  
	
	//==================================================================================================================
	// GET CONFIGURATION
	//==================================================================================================================
 	static public String getIapcountry(){
 		// Produces language_country, e.g. "en_US" for a US English locale; a locale without a
 		// country gives a trailing underscore, as "en_".
 		String iapcountry = context.getResources().getConfiguration().locale.getLanguage();
 		iapcountry += "_" + context.getResources().getConfiguration().locale.getCountry();
 		return iapcountry;
 	}
 	
 	static public String getCountry(){
 		return context.getResources().getConfiguration().locale.getCountry();
 	}
 	
 	static public String getLanguage(){
 		return context.getResources().getConfiguration().locale.getLanguage();
 	}
 	
 	static private String getIapTime(){
 		// Epoch milliseconds as a decimal string.
 		return System.currentTimeMillis()+"";
 	}
 	
 	static private String getPackageName(){
 		return context.getPackageName();
 	}
 	
 	static private String getAndroidID(){
 		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
 	}
 	
 	static public String getVersionName(){
		// "1.0.0" is what callers get when the package lookup fails.
		String versionName = "1.0.0";
 		
		try {
			versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			versionName = "1.0.0";
			e1.printStackTrace();
		}
		
		return versionName;
 		
 	}
 	
 	

 	
	//==================================================================================================================
	//     PARSE REPONSE
	//==================================================================================================================
	/** Get usid and store in shared prefs **/
	private static void parseUsid(String response){

		// Takes the text between the tags, e.g. for "<r><usid>AB12</usid></r>" the open tag is at
		// 3, start becomes 9, the close tag is at 13, and substring(9, 13) gives "AB12".
		String sid = "<usid>";
		
		// Last occurrences are used, so with several usid elements the final one wins.
		int start = response.lastIndexOf(sid);
		start += sid.length();
		int stop = response.lastIndexOf("</usid>");
		
		// With no tags, start is -1 + 6 = 5 and stop is -1; with an empty element stop equals
		// start; in both cases the stored usid is left unchanged.
		if(stop>start){

			usidTQM = response.substring(start, stop);
			
			// commit writes synchronously; this runs on the AsyncTask background thread, and the
			// static field already holds the new value for the next send.
			pref.edit().putString("TQM_USID_PING", usidTQM).commit();
			
		}
		
		
	}
 
}
