/*
 * Shows at most one status-bar notification about incoming content and tracks its stage in two
 * static flags. notifyNewContent posts the arriving text once, notifyCompleteContent switches it
 * to arrived once, and cancel removes it and resets both flags so the sequence can repeat. All
 * three are synchronized on the class, so the flags change together.
 */
package edu.mit.media.ie.shair.emergency_app.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.activity.MainActivity;

public class NotificationUtil {
	/**
	 * isInProgress blocks repeat arriving notices and isComplete blocks both kinds until cancel
	 * clears them.
	 */
	private static boolean isInProgress = false;
	private static boolean isComplete = false;
		
	private static final int NOTIFICATION_ID = 0;
	
	private static void notify(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notification);
		builder.setContentTitle(context.getString(R.string.app_name));
		if (isComplete) {
			builder.setContentText(context.getString(R.string.notify_arrived));
		} else {
			builder.setContentText(context.getString(R.string.notify_arriving));
		}
		
		Intent resultIntent = new Intent(context, MainActivity.class);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_UPDATE_CURRENT reuses any pending intent already made with request code 0, updating
		// its extras.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID makes each call replace the previous notification instead of adding
		// another.
		manager.notify(NOTIFICATION_ID, builder.getNotification());
	}
	
	public synchronized static void notifyNewContent(Context context) {
		// Ignored once a notice is in progress or complete, so many content arrivals give one
		// notice.
		if (!(isInProgress || isComplete)) {
			isInProgress = true;
			
			notify(context);
		}
	}
	
	public synchronized static void notifyCompleteContent(Context context) {
		if (!isComplete) {
			isComplete = true;
			
			notify(context);
		}
	}
	
	/**
	 * Resets the flags after removing the notification, so the next content starts a new sequence.
	 */
	public synchronized static void cancel(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
		
		isInProgress = false;
		isComplete = false;
	}
}
