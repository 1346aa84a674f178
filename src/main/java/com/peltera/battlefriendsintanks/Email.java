/*
 * Queues an email request on UnityPlayerExtended.mHandler, carrying the address, subject and body
 * in the message Bundle.
 */
package com.peltera.battlefriendsintanks;

import android.os.Bundle;
import android.os.Message;

public class Email {
	
	public void sendMail(String address, String subject, String message) {
		Message msg = UnityPlayerExtended.mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("email_address", address);
        b.putString("email_subject", subject);
        // The body travels under show_email.
        b.putString("show_email", message);
        msg.setData(b);
        UnityPlayerExtended.mHandler.sendMessage(msg);
	}
}
