/*
 * Shows a full-screen WebView that submits form data by POST to a support page and closes itself
 * when the page navigates to a given close address or fails to load. The form data, page address
 * and close address arrive as intent extras, and placeholders in the form data are filled with the
 * package name and version before posting. Closing goes through messageHandler, which finishes the
 * activity on the main thread when a message carries the close key.
 */
package com.peltera.battlefriendsintanks;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class TQGSupportActivity extends Activity {
	
	/**
	 * Extra keys read in onCreate; UnityPlayerExtended.openSupportForm supplies the first three.
	 */
	public static String BUNDLE_KEY_POST_DATA = "postData";
	public static String BUNDLE_KEY_SUPPORT_URL = "supportUrl";
	public static String BUNDLE_KEY_CLOSE_SUPPORT_URL = "supportCloseUrl";
	public static String BUNDLE_KEY_CLOSE_WINDOW = "closeWebView";

	private WebView webView;
	private FrameLayout layout;
	
	private String supportCloseUrl;
	
	Handler messageHandler;

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Precondition: the intent must carry extras with the post data, because b and postData
		// are used without null checks.
		Bundle b = this.getIntent().getExtras();
		
		String postData = b.getString(BUNDLE_KEY_POST_DATA);
		postData = fillSupportForm(postData);
		
		String supportUrl = b.getString(BUNDLE_KEY_SUPPORT_URL);
		supportCloseUrl = b.getString(BUNDLE_KEY_CLOSE_SUPPORT_URL);
		
		// prepare handler for window close event 
		
		messageHandler = new Handler() 
		{
	        // Only the presence of the key matters; its value is ignored.
	        public void handleMessage(Message msg) 
	        {
	        	if (msg.getData().containsKey(BUNDLE_KEY_CLOSE_WINDOW))
	        	{
	        		finish();
	        	}
	        }
		};				
			
		// create ui
						
		layout = new FrameLayout(this);
		layout.setBackgroundColor( Color.TRANSPARENT );
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		
	
		webView = prepareWebView();
		
		addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

		layout.addView( webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
		
		webView.requestFocus(View.FOCUS_DOWN);
		// Down and up events give focus back to the WebView so fields in the page can take
		// keyboard input; returning false leaves the touch for the WebView to handle as usual.
		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
		
		// call form
		
		webView.postUrl(supportUrl, postData.getBytes());
	}
	
	private WebView prepareWebView() 
	{
		WebView webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new SupportWebViewClient());
		WebSettings webSettings = webView.getSettings();
		// Scripts in the support page run only because JavaScript is enabled here.
		webSettings.setJavaScriptEnabled(true);
		
		webView.setVisibility(View.VISIBLE);
		return webView;
	}
	
	/**
	 * Replaces every occurrence of both placeholders, e.g. "id=[BUNDLE_ID]&v=[BUNDLE_VERSION]"
	 * becomes "id=" + package name + "&v=" + versionName; if the package lookup throws, neither is
	 * replaced.
	 */
	private String fillSupportForm(final String contents)
	{
		String formData = contents;
		
		try
		{
			String bundleId = getPackageName();
			String bundleVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
			
			formData = formData.replace("[BUNDLE_ID]", bundleId);
			formData = formData.replace("[BUNDLE_VERSION]", bundleVersion);				
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return formData;
	}
	
	/// close event coming from web client
	
	void closeWindow()
	{
		// Sent as a message rather than calling finish directly, so finishing happens on the main
		// loop after the current WebView callback returns; the int value 0 is never read.
		Message msg = messageHandler.obtainMessage();
		
		Bundle b = new Bundle();
		b.putInt(BUNDLE_KEY_CLOSE_WINDOW, 0);
		msg.setData(b);
		
		messageHandler.sendMessage(msg);
	}
	
	/// methods called by web client
	
	private class SupportWebViewClient extends WebViewClient
	{

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			boolean retVal = true;
			
			// Exact string match; returning true keeps the WebView from loading the close URL,
			// while every other URL gets the base class's answer.
			if (url.equals(supportCloseUrl))
			{
				closeWindow();
			}
			else 
			{
				retVal = super.shouldOverrideUrlLoading(view, url);
			}
			
			
			return retVal;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			Log.e("TQGSupport", "onReceivedError: errorCode=" + errorCode + " description=" + description + " url=" + failingUrl);
			
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			// Any load error closes the activity after logging it.
			closeWindow();
		}
		
	}

}
