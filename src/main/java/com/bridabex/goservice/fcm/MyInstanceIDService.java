/*
 * Receives Firebase Cloud Messaging callbacks. A new token is saved to default shared preferences
 * and passed to Freshchat. A data message with a "Message" key becomes a system notification that
 * opens SplashActivity. The message's badge number is stored under "num_of_unread_notification"
 * and sent as a local broadcast before the notification is built. The token bookkeeping uses the
 * same "registrationID" and "FCMtoken" keys as RegistrationIntentService.
 */
package com.bridabex.goservice.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bridabex.goservice.BaseApp;
import com.bridabex.goservice.R;
import com.bridabex.goservice.ui.splash.SplashActivity;
import com.bridabex.goservice.utils.NotificationID;

public class MyInstanceIDService extends FirebaseMessagingService {
    /**
     * Action of the local broadcast sent from badgeToInt; receivers read the count from the
     * BADGE_COUNT int extra.
     */
    public static final String BADGE_UPDATE_EVENT = "badge_update_event";
    public static final String BADGE_COUNT = "badge_count";
    private static final String TAG = "MyInstanceIDService";

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.d(TAG, "Refreshing FCM Registration Token");
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            //Get the latest token
            final String token = FirebaseInstanceId.getInstance().getToken();

            Log.d(TAG, "FCM Registration Token obtained");

            //get the stored registrationID; null means nothing has been stored yet,
            //so store the new token
            final String registrationID = sharedPreferences.getString("registrationID", null);
            // The token is fetched again from FirebaseInstanceId rather than taken from newToken.
            // Either branch saves it under "FCMtoken" and hands it to Freshchat when it is not
            // null; if a registrationID exists and the stored token already equals it, nothing is
            // written.
            if (registrationID == null) {
                Log.d(TAG, "Attempting a new registration with NH using FCM token");
                Log.d(TAG, "New NH Registration Successfully");
                sharedPreferences.edit().putString("registrationID", registrationID).apply();
                sharedPreferences.edit().putString("FCMtoken", token).apply();
                if (token != null)
                    Freshchat.getInstance(getBaseContext()).setPushRegistrationToken(token);
            }
            //if the stored token is different refresh it
            else if (!sharedPreferences.getString("FCMtoken", "").equals(token)) {
                Log.d(TAG, "NH Registration refreshing with token");
                Log.d(TAG, "New NH Registration Successfully");
                sharedPreferences.edit().putString("registrationID", registrationID).apply();
                sharedPreferences.edit().putString("FCMtoken", token).apply();
                if (token != null)
                    Freshchat.getInstance(getBaseContext()).setPushRegistrationToken(token);
            }
        } catch (Exception e) {
            // Any failure, including one from Freshchat, is only logged, so a stored token that
            // was not yet replaced stays until the next callback.
            Log.e(TAG, "Failed to complete registration", e);
        }

        Log.d("notifi", "Registratiion completed yey");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("New not", "New not received");

        // Check if message contains a data payload
        if (remoteMessage.getData().containsKey("Message")) {
            // Only data payloads are handled; a message without the "Message" key is ignored,
            // badge included.
            String message = remoteMessage.getData().get("Message");
            // The badge is parsed, stored and broadcast before the emptiness check, so a message
            // whose "Message" is empty still updates the badge count.
            int badgeCount = badgeToInt(remoteMessage.getData().get("badge"));
            if (!TextUtils.isEmpty(message)) {
                sendNotification(message, badgeCount);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, int badge) {
        Context ctx = BaseApp.getAppContext();
        Intent intent = new Intent(ctx, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final NotificationID notificationID = NotificationID.INSTANCE;
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses request code 0 and the same intent, so all of them share one
        // PendingIntent. It is not one-shot, so each still opens the app after another was tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, "")
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle("GoService")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setContentText(messageBody);

        // On API 23 and up the number is set only when none of this app's own notifications is
        // showing; older devices never get setNumber.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager.getActiveNotifications().length == 0) {
                mBuilder.setNumber(badge); //visible badge count in notifications as well
            }
        }

        // From API 26 a notification needs a channel; it is created on every call, and recreating
        // an existing channel id keeps its original importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "sp_channel_id";
            mBuilder.setChannelId(channelId);
            NotificationChannel channel = new NotificationChannel(channelId, ctx.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        mBuilder.setContentIntent(contentIntent);
        // Posting with an id already in use replaces that notification, so the value from
        // NotificationID decides whether messages stack or overwrite.
        notificationManager.notify(notificationID.getId(), mBuilder.build());
    }

    /**
     * Lollipop and later get the dedicated notification drawable; older devices fall back to the
     * launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }

    /**
     * parseInt throws NumberFormatException for both null and non-numeric text, so such input
     * returns 0 with nothing stored or broadcast. For "3" it stores 3, broadcasts 3 and returns 3.
     */
    private int badgeToInt(String badgeCount) {
        int badge = 0;
        try {
            badge = Integer.parseInt(badgeCount);
            //shared preference for badge count
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("num_of_unread_notification", badge).apply();

            //local broadcast for updating the badge count on notification icon in toolbar
            Intent badgeIntent = new Intent(BADGE_UPDATE_EVENT);
            badgeIntent.putExtra(BADGE_COUNT, badge);
            LocalBroadcastManager.getInstance(this).sendBroadcast(badgeIntent);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return badge;
    }
}
