package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;

import org.json.JSONObject;

/**
 * Stand-in for the PlayHaven ad service's content request (outside code with a server; not
 * rebuilt). The content it shows is a plain placeholder dialog naming the placement; without an
 * app token the request fails, as the service refuses it.
 */
public class PHPublisherContentRequest extends PHAPIRequest {

	public interface ContentDelegate {
		void willGetContent(PHPublisherContentRequest request);
		void willDisplayContent(PHPublisherContentRequest request, PHContent content);
		void didDisplayContent(PHPublisherContentRequest request, PHContent content);
		void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
		void requestSucceeded(PHAPIRequest request, JSONObject response);
		void requestFailed(PHAPIRequest request, Exception error);
	}

	public enum PHDismissType { CLOSED }

	private final Activity activity;
	private final String placement;
	private ContentDelegate delegate;
	private boolean cancelled;

	public PHPublisherContentRequest(Activity activity, String placement) {
		this.activity = activity;
		this.placement = placement;
	}

	public void setOnContentListener(ContentDelegate delegate) {
		this.delegate = delegate;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Gets and shows the content later on the main thread, unless cancelled on the way. */
	public void send() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				delegate.willGetContent(PHPublisherContentRequest.this);
				if (cancelled) return;
				if (PHConfig.token == null || PHConfig.token.isEmpty()) {
					delegate.requestFailed(PHPublisherContentRequest.this, new Exception("no app token"));
					return;
				}
				PHContent content = new PHContent();
				delegate.willDisplayContent(PHPublisherContentRequest.this, content);
				if (cancelled) return;
				new AlertDialog.Builder(activity).setMessage("PlayHaven ad: " + placement)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								delegate.didDismissContent(PHPublisherContentRequest.this, PHDismissType.CLOSED);
							}
						}).show();
				delegate.didDisplayContent(PHPublisherContentRequest.this, content);
			}
		});
	}
}
