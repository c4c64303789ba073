package net.quamefen.social.androidplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.quamefen.social.androidplugin.location.LocationJobService;
import net.quamefen.social.androidplugin.location.LocationService;

/**
 * Schedules location work like startLocationService, without its ACCESS_FINE_LOCATION check. The
 * wake-up job, like there, needs API 21.
 */
public class OSBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			LocationJobService.schedule(context);
			WakeUpJobService.schedule(context);
		}
		else
		{
			context.startService(new Intent(context, LocationService.class));
		}
	}
}
