/*
 * Turns a push delivered through the Azure notifications library into a system notification that
 * opens SplashActivity when tapped. onReceive saves the context in a field and then builds the
 * notification, so sendNotification relies on onReceive having run first. Unlike the FCM service,
 * it takes its channel id from a string resource and handles no badge count.
 */
package com.bridabex.goservice.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.bridabex.goservice.R;
import com.bridabex.goservice.ui.splash.SplashActivity;
import com.bridabex.goservice.utils.NotificationID;

public class NotificationHandler extends NotificationsHandler {

    private NotificationID notificationID = NotificationID.INSTANCE;
    /**
     * Overwritten on every onReceive; sendNotification and its PendingIntent use the context that
     * arrived last.
     */
    private Context ctx;
    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        ctx = context;
        // The text is the bundle's "Message" string, posted with no emptiness check.
        String nhMessage = bundle.getString("Message");
        sendNotification(nhMessage);
    }

    private void sendNotification(String notificationMessage) {

        Intent intent = new Intent(ctx, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 and an identical intent are used for every notification, so all of them
        // share one PendingIntent. It is not one-shot, so each of them still opens the app.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, "")
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle("GoService")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage))
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setContentText(notificationMessage);

        // Channel id and name both come from string resources; recreating a channel with an
        // existing id keeps its original importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ctx.getString(R.string.notification_channel_id);
            mBuilder.setChannelId(channelId);
            NotificationChannel channel = new NotificationChannel(channelId,
                    ctx.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        mBuilder.setContentIntent(contentIntent);

        Notification notification = mBuilder.getNotification();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The id from the shared NotificationID instance decides whether this post replaces an
        // earlier one with the same id.
        mNotificationManager.notify(notificationID.getId(), mBuilder.build());
    }

    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.mipmap.ic_launcher;
    }
}
