/*
 * Handles local notification broadcasts. If the broadcast carries extras, it schedules the next
 * one through LocalPush and then posts a notification that opens the app's main activity. Content,
 * interval and id come from the extras, and the id is also used as the notification id. Broadcasts
 * with no extras are ignored.
 */
package com.obsalia.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			Log.d("KartJava", "receive local notification");
			
			// Intent
			Intent itt = new Intent();
			itt.setClassName(context, LocalPush.getMainActivityName(context));
			itt.setAction(Intent.ACTION_MAIN);
			itt.addCategory(Intent.CATEGORY_LAUNCHER);
			itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification from here reuses
			// one PendingIntent, with its extras updated.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, itt, PendingIntent.FLAG_UPDATE_CURRENT);

			int smallIcon = LocalPush.getSmallIcon(context);
			String title = LocalPush.getDisplayName(context);
			String content = bundle.getString("content");
			// getLong and getInt return 0 when the key is missing.
			long intervalSeconds = bundle.getLong("interval");
			int id = bundle.getInt("id");
			
			// set next notification
			LocalPush.setNextNotification(context, id, intervalSeconds, intent);
			
			// notify message
			Notification notification = LocalPush.buildNotification(context, smallIcon, title, content, pendingIntent);
			
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Posting with the same id replaces an earlier notification that has that id.
	        nm.notify(id, notification);
	        
	        LocalPush.updateNotificationSummary(context, smallIcon);
		}
	}
}
