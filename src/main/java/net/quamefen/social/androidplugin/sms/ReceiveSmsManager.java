package net.quamefen.social.androidplugin.sms;

import android.app.Activity;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ReceiveSmsManager
{	
	private static final String SMS_RECEIVED_INTENT_FILTER = "android.provider.Telephony.SMS_RECEIVED";

	private SmsListener mSmsListener;
	
	public void registerSmsListener(Activity activity)
	{
		mSmsListener = new SmsListener();
		// Registers through the in-process LocalBroadcastManager, so only broadcasts sent through
		// it reach the listener.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mSmsListener, new IntentFilter(SMS_RECEIVED_INTENT_FILTER));
	}
	
	public void onActivityDestroyed(Activity activity)
	{
		// Null when registerSmsListener was never called.
		if (mSmsListener != null)
		{
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(mSmsListener);
		}
	}
}
