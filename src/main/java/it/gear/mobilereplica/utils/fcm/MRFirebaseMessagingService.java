/*
 * Each incoming message is turned into a channel, an intent and a notification inside
 * onMessageReceived, while onNewToken only delegates, so both token paths write the same
 * preference.
 */
package it.gear.mobilereplica.utils.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.SplashActivity;

import java.util.Map;

/**
 * The push-message service: shows each message as a notification that starts SplashActivity with the
 * message's data as extras (mrid=MobileReplica opens the News section); a new token is stored as FCMManager does.
 */
public class MRFirebaseMessagingService extends FirebaseMessagingService {
	private static final String CHANNEL_ID = "news";

	@Override
	public void onNewToken(String token) {
		FCMManager.saveToken(this, token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// NEW_TASK is required when starting an activity from a service, and CLEAR_TOP removes any
		// activities above an existing SplashActivity.
		Intent intent = new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every data pair is copied unchanged as a string extra.
		for (Map.Entry<String, String> entry : message.getData().entrySet())
			intent.putExtra(entry.getKey(), entry.getValue());
		// A fixed request code of 0 with FLAG_UPDATE_CURRENT makes each message replace the extras
		// of the same pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, and creating one again with the same id is
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.news_title), NotificationManager.IMPORTANCE_DEFAULT));
		RemoteMessage.Notification notification = message.getNotification();
		// The fixed id 0 replaces the previous notification. A data-only message gets the app name
		// as its title and no text.
		manager.notify(0, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(notification != null ? notification.getTitle() : getString(R.string.app_name))
				.setContentText(notification != null ? notification.getBody() : null)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build());
	}
}
