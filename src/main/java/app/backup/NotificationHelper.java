/*
 * Posts silent local notifications in four variants: general, reminder, push message and message
 * problem. Each method works in the same order. On Android 8.0 and later it first registers a
 * channel with no badge and no sound, because a notification posted to a channel that does not
 * exist is not shown. It then builds the tap PendingIntent, fills a NotificationCompat builder and
 * posts under the caller's notificationId, so a later call with the same id replaces the shown
 * notification. The variants differ in channel importance, tap target, title and whether a delete
 * broadcast is attached.
 */
package app.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr2g.free.CsAppStartActivity;
import gmin.app.reservations.hr2g.free.PurchaseProdAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;

import java.util.Calendar;

public class NotificationHelper {
	
	/**
	 * Posts a general notification titled with the message. switchScreen raises the channel
	 * importance and priority to high and also brings PurchaseProdAct to the front at once, while
	 * addContentIntent decides whether a tap opens it.
	 */
	public static void showNotification(Context context, String notifChannelId, String notifChannelName,
			String message, int imageNotifResId, int notificationId, boolean addContentIntent, boolean switchScreen) {
	
		final int SDK_INT = Build.VERSION.SDK_INT;
	    if (SDK_INT >= Build.VERSION_CODES.O) {
	    	// Android keeps the importance a channel was created with, so later calls that reuse
	    	// this channel id with switchScreen true do not raise it.
	    	int mynotifimportance = NotificationManager.IMPORTANCE_DEFAULT;
	    	if(switchScreen){
	    		mynotifimportance = NotificationManager.IMPORTANCE_HIGH;
	    	}
            NotificationChannel notificationChannel = 
            		new NotificationChannel(notifChannelId, notifChannelName, mynotifimportance);
            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
    				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
    				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    				.build();
            // A null sound URI keeps the channel silent on Android 8.0 and later; the builder's
            // setSound(null) does the same on older versions, which have no channels.
            notificationChannel.setSound(null,audioAttributes);
        	NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
	    }
    	NotificationManagerCompat myNMan=NotificationManagerCompat.from(context);
    	Intent myIntent=new Intent(context, PurchaseProdAct.class);
		myIntent.putExtra("tt", "cxxxx");
		myIntent.putExtra("bd", message);
    	// Request code 0 and an intent that differs only in extras give the same PendingIntent
    	// each time. FLAG_UPDATE_CURRENT then swaps in the newest message, so earlier
    	// notifications from this method open with the latest text too.
    	PendingIntent pendMainIntent=PendingIntent.getActivity(
    			  context, 
    			  0,
		          myIntent, 
		          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		          );
    	androidx.core.app.NotificationCompat.Builder builder=new androidx.core.app.NotificationCompat.Builder(context, notifChannelId)
		.setSmallIcon(imageNotifResId)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
		.setContentTitle(message)
		.setOngoing(false)
		.setSound(null, AudioManager.STREAM_NOTIFICATION)
		.setAutoCancel(true);
    	if( SDK_INT >= Build.VERSION_CODES.O){
    		builder.setChannelId(notifChannelId);
    	}
    	if(addContentIntent){
    		builder.setContentIntent(pendMainIntent);
    	}
    	if(switchScreen){
    		// Starting an activity from a Context that is not an Activity needs
    		// FLAG_ACTIVITY_NEW_TASK. This launch happens before the notification is posted and
    		// carries no message extras.
    		Intent xmIntent = new Intent(context, PurchaseProdAct.class);
    		xmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(xmIntent);
			// Priorities 1 and 0 are NotificationCompat's high and default levels, which decide
			// prominence only below Android 8.0, where channel importance does not exist.
			builder.setPriority(1).setFullScreenIntent(null, true);
		} else {
			builder.setPriority(0);
		}
    	myNMan.notify(notificationId, builder.build());
	}    
	
	/**
	 * Posts a high-importance reminder. A tap opens CsAppStartActivity with the message, and
	 * dismissing it sends the "BE" broadcast to ReminderReceiver2.
	 */
	public static void showReminderNotification(Context context, 
			String notifChannelId, String notifChannelName, 
			int notificationId, String message, int imageNotifResId) {
	
		final int SDK_INT = Build.VERSION.SDK_INT;
	    if (SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = 
            		new NotificationChannel(notifChannelId, notifChannelName, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
            notificationChannel.setSound(null,audioAttributes);
        	NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
	    }
    	NotificationManagerCompat myNMan=NotificationManagerCompat.from(context);
    	Intent myIntent=new Intent(context, CsAppStartActivity.class);

		myIntent.putExtra("tt", "cxxxx");
		myIntent.putExtra("bd", message);

		// request code derived from the current minute and second
		Calendar now=Calendar.getInstance();
		// For example 12:34:56 gives 34*100+56 = 3456, so values run from 0 to 5959. Calls in
		// different seconds get separate PendingIntents that keep their own message. Two calls in
		// the same second, or exactly an hour apart, share one PendingIntent, and the later extras
		// overwrite the earlier.
		int requestCode = (now.get(Calendar.MINUTE)*100) + now.get(Calendar.SECOND);

    	PendingIntent pendMainIntent=PendingIntent.getActivity(
    			  context, 
    			  requestCode,
		          myIntent,  
		          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE	
		          );
    	// The delete intent is identical for every notification (request code 0, fixed action, no
    	// extras), so one shared PendingIntent serves them all and carries nothing that identifies
    	// the dismissed notification.
    	Intent myDeleteItem = new Intent(context, ReminderReceiver2.class);
        myDeleteItem.setAction("BE");
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, myDeleteItem,
		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


	    androidx.core.app.NotificationCompat.Builder builder=new androidx.core.app.NotificationCompat.Builder(context, notifChannelId)
		.setSmallIcon(imageNotifResId)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
		.setContentTitle(message)
		.setPriority(1)
		.setFullScreenIntent(null, true)
		.setContentIntent(pendMainIntent)
		.setDeleteIntent(deletePendingIntent)
		.setSound(null, AudioManager.STREAM_NOTIFICATION)
		.setLocalOnly(true)
		.setAutoCancel(true);
    	if( SDK_INT >= Build.VERSION_CODES.O){
    		builder.setChannelId(notifChannelId);
    	}
    	myNMan.notify(notificationId, builder.build());
	}

	/**
	 * Shows a push-style message on a fixed channel whose id and name come from string resources,
	 * with a caller-supplied title and the full text expandable through BigTextStyle. It uses
	 * default importance and priority, and like showNotification it uses request code 0, so the
	 * newest extras apply to all its earlier notifications.
	 */
	public static void showFcmNotification(Context context, String title, String message, int imageNotifResId, int notificationId) {

		final int SDK_INT = Build.VERSION.SDK_INT;
	    if (SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = 
            		new NotificationChannel ( context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar), 
            				context.getString(R.string.text_NCname_FCM_GIMIN_stbar), 
							NotificationManager.IMPORTANCE_DEFAULT );
            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
            notificationChannel.setSound(null,audioAttributes);
        	NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
	    }
    	NotificationManagerCompat myNMan=NotificationManagerCompat.from(context);
    	Intent myIntent=new Intent(context, CsAppStartActivity.class);

		myIntent.putExtra("tt", "cxxxx");
		myIntent.putExtra("bd", message);

		PendingIntent pendMainIntent=PendingIntent.getActivity(
    			  context, 
    			  0,
		          myIntent,  
		          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);

	    androidx.core.app.NotificationCompat.Builder builder=new androidx.core.app.NotificationCompat.Builder(
	    		context,
				context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar) )
		.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
		.setSmallIcon(imageNotifResId)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
		.setContentTitle(title)
		.setPriority(0)
		.setFullScreenIntent(null, true)
		.setContentIntent(pendMainIntent)
		.setSound(null, AudioManager.STREAM_NOTIFICATION)
		.setLocalOnly(true)
		.setAutoCancel(true);
    	if( SDK_INT >= Build.VERSION_CODES.O){
    		builder.setChannelId(context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar));
    	}
    	myNMan.notify(notificationId, builder.build());
	}


	/**
	 * Reports a message problem, with a fixed resource string as title and the message as
	 * expandable body. With bShowListOnTapping true, a tap opens ItemsListAct in the package named
	 * by libsms_pkg; otherwise it opens CsAppStartActivity with the message. Time-based request
	 * codes and the shared delete broadcast behave as in showReminderNotification.
	 */
	public static void showMessageNotification(Context context, String notifChannelId, String notifChannelName,
										int notificationId, String message, int imageNotifResId, boolean bShowListOnTapping) {
	
		final int SDK_INT = Build.VERSION.SDK_INT;
	    if (SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
            		new NotificationChannel(notifChannelId, notifChannelName, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
            notificationChannel.setSound(null,audioAttributes);
        	NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
	    }
    	NotificationManagerCompat myNMan=NotificationManagerCompat.from(context);
		Intent myIntent;
		if(bShowListOnTapping) {
			myIntent = new Intent();
			// The component is addressed by package and class name strings. The flags start it in
			// a new task and close any activities above an instance already running there.
			myIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_pkg) + ".ItemsListAct");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("po", true);
			myIntent.putExtra("thi", ThemeUtils.getUiTheme(context));
		}
		else {
			myIntent = new Intent(context, CsAppStartActivity.class);
			myIntent.putExtra("tt", "cxxxx");
			myIntent.putExtra("bd", message);
		}


		// request code derived from the current minute and second
		Calendar now=Calendar.getInstance();
		int requestCode = (now.get(Calendar.MINUTE)*100) + now.get(Calendar.SECOND);

    	PendingIntent pendMainIntent=PendingIntent.getActivity(
    			  context, 
    			  requestCode,
		          myIntent,  
		          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE	
		          );
		Intent myDeleteItem = new Intent(context, ReminderReceiver2.class);
		myDeleteItem.setAction("BE");
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, myDeleteItem,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	    androidx.core.app.NotificationCompat.Builder builder=new androidx.core.app.NotificationCompat.Builder(context, notifChannelId)
		.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
		.setSmallIcon(imageNotifResId)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
		.setContentTitle(context.getString(R.string.text_msgTxProblem))
		.setPriority(1)
		.setFullScreenIntent(null, true)
		.setContentIntent(pendMainIntent)
		.setDeleteIntent(deletePendingIntent)
		.setLocalOnly(true)
		.setAutoCancel(true);
    	if( SDK_INT >= Build.VERSION_CODES.O){
    		builder.setChannelId(notifChannelId);
    	}
    	myNMan.notify(notificationId, builder.build());
	} 	
	
	
}
