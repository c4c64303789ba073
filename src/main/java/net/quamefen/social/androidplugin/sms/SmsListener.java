/*
 * Scans incoming SMS messages for a six-digit code and hands the code to MainActivity through
 * Utils.performMainActivityAction. Broadcasts that cannot be read, or that contain no code, are
 * ignored.
 */
package net.quamefen.social.androidplugin.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.quamefen.social.androidplugin.MainActivity;
import net.quamefen.social.androidplugin.utils.Utils;

public class SmsListener extends BroadcastReceiver
{
	/**
	 * find() takes the first run of six digits, so "code 1234567" yields "123456".
	 */
	private static final Pattern SMS_CODE_PATTERN = Pattern.compile("\\d{6}");

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SmsMessage[] updates;
		try
		{
			updates = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		}
		catch (SecurityException e)
		{
			// Without permission to read the messages, the broadcast is silently dropped.
			return;
		}
		
		if (updates == null)
		{
			return;
		}
		
		String smsCode = null;
		// Each matching part overwrites the previous one, so the code from the last matching
		// message wins.
		for (SmsMessage update : updates)
		{
			if (update == null)
			{
				continue;
			}
			
			String message = update.getMessageBody();
			if (message == null)
			{
				continue;
			}
			
			Matcher matcher = SMS_CODE_PATTERN.matcher(message);
			if (matcher.find())
			{
				smsCode = matcher.group();
			}
		}
		
		if (smsCode != null)
		{
			// Copied to a final local so the anonymous action can capture it.
			final String sms = smsCode;
			Utils.performMainActivityAction(new Utils.MainActivityAction()
			{
				@Override
				public void perform(MainActivity activity)
				{
					activity.onSmsReceived(sms);
				}
			});
		}
	}
	
}
