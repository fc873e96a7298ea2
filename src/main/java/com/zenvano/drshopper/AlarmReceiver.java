package com.zenvano.drshopper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm DrShopper.setupListAlarm sets for a list and posts a notification that opens
 * that list in view mode. Each list has its own notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		long listId = intent.getLongExtra("list_id", 0);
		String title = intent.getStringExtra("title");

		Intent listIntent = new Intent(context, ShoppingList.class);
		listIntent.putExtra("_id", listId);
		listIntent.putExtra("activity_mode", false);
		listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) listId, listIntent, 0);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(context.getString(R.string.alarm_text))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify((int) listId, notification);
	}
}
