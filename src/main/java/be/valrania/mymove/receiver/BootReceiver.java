/*
 * On every broadcast it receives, it starts NotificationService once at once. It then registers a
 * repeating alarm that starts the same service again. The alarm counts elapsed time and wakes the
 * device.
 */
package be.valrania.mymove.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import be.valrania.mymove.application.NotificationService;

/**
 * Fired at boot and by Splash. Runs the booking reminder poll now and schedules it to run again
 * every fifteen minutes.
 */
public class BootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(context, NotificationService.class);
		context.startService(service);

		// Same PendingIntent each time, so a new schedule replaces the previous one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires 15 minutes from now, then about every 15 minutes after that. It is
		// inexact, so the system may shift or batch the firings. Elapsed realtime is counted since
		// boot, so changes to the wall clock do not move it.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}
}
