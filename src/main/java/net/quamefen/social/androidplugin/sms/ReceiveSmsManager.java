/*
 * Registers an SmsListener for the system SMS-received broadcast on an activity, and unregisters
 * it when that activity is destroyed.
 */
package net.quamefen.social.androidplugin.sms;

import android.app.Activity;
import android.content.IntentFilter;

public class ReceiveSmsManager
{	
	private static final String SMS_RECEIVED_INTENT_FILTER = "android.provider.Telephony.SMS_RECEIVED";

	private SmsListener mSmsListener;
	
	public void registerSmsListener(Activity activity)
	{
		mSmsListener = new SmsListener();
		// Registers with the activity, so the system's SMS_RECEIVED broadcast reaches the listener.
		activity.registerReceiver(mSmsListener, new IntentFilter(SMS_RECEIVED_INTENT_FILTER));
	}
	
	public void onActivityDestroyed(Activity activity)
	{
		// Skips unregistering when registerSmsListener was never called, since there is then no
		// receiver to remove.
		if (mSmsListener != null)
		{
			activity.unregisterReceiver(mSmsListener);
		}
	}
}
