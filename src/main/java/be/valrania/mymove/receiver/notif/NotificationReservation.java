/*
 * Schedules and shows a single reservation reminder. setOneTimeAlarm arms an alarm that broadcasts
 * to this receiver with a string resource id. onReceive turns that id into a notification that
 * opens the app, then plays the default notification sound. Alarm and notification each use one
 * fixed identity, so a new one replaces the old, and cancelNotification removes both.
 */
package be.valrania.mymove.receiver.notif;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.Splash;
import be.valrania.mymove.cache.AppCache;

import org.joda.time.DateTime;

public class NotificationReservation extends BroadcastReceiver
{
	private static final String	MESSAGE_FLAG	= "MESSAGE_FLAG";
	/**
	 * Fixed id, so only one reminder notification is shown at a time.
	 */
	private static final int	ID_NOTIFICATION	= 456123;

	public NotificationReservation()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.icon);
			builder.setContentTitle(context.getString(R.string.warning));

			// Expandable big-text style is used from Ice Cream Sandwich on; older versions get
			// plain content text.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// MESSAGE_FLAG holds a string resource id; if it or the extras are missing, the
				// lookup throws and the catch below suppresses the notification.
				builder.setContentText(context.getString(intent.getExtras().getInt(MESSAGE_FLAG)));
			}
			else
			{
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(intent.getExtras().getInt(MESSAGE_FLAG))));
			}

			// Opening the notification launches the app
			Intent notificationIntent = new Intent(context, Splash.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(contentIntent);

			// Add as notification
			NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notif = builder.build();
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			// Clear old notification if needed
			notifMgr.cancel(ID_NOTIFICATION);
			// Push new notification
			notifMgr.notify(ID_NOTIFICATION, notif);

			// Sound Notification
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();

			AppCache cache = AppCache.getInstance(context);
			// Writes back the reservation state just read from the cache.
			cache.saveAppNotificationReservation(cache.getAppNotificationReservation());

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void cancelNotification(Context context)
	{
		// Remove displayed notification
		NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.cancel(ID_NOTIFICATION);
		// Cancel alarm
		Intent intent = new Intent(context, NotificationReservation.class);
		// Extras are ignored when matching a PendingIntent, so this finds the alarm set by
		// setOneTimeAlarm whatever message it carries.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}

	public static void setOneTimeAlarm(Context context, DateTime date, int messageId)
	{
		Intent intent = new Intent(context, NotificationReservation.class);
		intent.putExtra(MESSAGE_FLAG, messageId);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by the new message id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Clears any earlier alarm, so only the latest date fires; RTC_WAKEUP uses wall-clock time
		// and wakes the device.
		am.cancel(pendingIntent);
		am.set(AlarmManager.RTC_WAKEUP, date.getMillis(), pendingIntent);
	}
}
