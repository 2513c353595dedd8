/*
 * Posts a local notification when its broadcast arrives. It reads the notification id and message
 * from the intent, creates the channel on Android O and later, and builds a notification that is
 * titled with the app name and opens the app's launch activity. The notification is posted under
 * the given id.
 */
package org.cocos2dx.cpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.co.belvatia.funghisden.R;

/** The local notification's alarm: posts the message under its notification id. */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	private static final String CHANNEL_ID = "local_notification";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing id extra reads as 0, so such alarms share one notification slot.
		int id = intent.getIntExtra("notification_id", 0);
		String message = intent.getStringExtra("message");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true);
		// Posting again with an id already shown replaces that notification instead of adding
		// another.
		manager.notify(id, builder.build());
	}
}
