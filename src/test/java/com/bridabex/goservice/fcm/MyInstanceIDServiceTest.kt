/*
 * Covers both routes a push takes into the app: FCM messages handed to
 * MyInstanceIDService.onMessageReceived, and bundles passed to NotificationHandler.onReceive.
 * Robolectric's shadow NotificationManager records what was posted, and the shadow of each content
 * PendingIntent shows the intent it would start. The paired cases post two texts back to back and
 * check that each notification still opens the splash screen.
 */
package com.bridabex.goservice.fcm

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.ui.splash.SplashActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyInstanceIDServiceTest {
    @Test
    fun pushMessageShowsANotificationThatOpensTheAppAndStoresTheUnreadCount() {
        // Firebase is started by hand because these tests do not go through AppHost.startBackend.
        FirebaseApp.initializeApp(AppHost.app)
        val service = Robolectric.buildService(MyInstanceIDService::class.java).create().get()
        // The badge arrives as the string "4" in the message data and is expected in prefs as the
        // int 4.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("Message", "Work order 5009 was updated").addData("badge", "4").build())

        val manager = AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single also fails the test if the message posted more than one notification.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Work order 5009 was updated", shadowOf(notification).contentText)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component!!.className)
        assertEquals(4, AppHost.app.prefs.getInt("num_of_unread_notification", 0))
    }

    @Test
    fun eachOfTwoPushNotificationsOpensTheApp() {
        FirebaseApp.initializeApp(AppHost.app)
        val service = Robolectric.buildService(MyInstanceIDService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("Message", "Work order 5009 was updated").build())
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("Message", "Work order 5011 was updated").build())
        tapEach(2)
    }

    @Test
    fun eachOfTwoHubNotificationsOpensTheApp() {
        val handler = NotificationHandler()
        handler.onReceive(AppHost.app, Bundle().apply { putString("Message", "Work order 5009 was updated") })
        handler.onReceive(AppHost.app, Bundle().apply { putString("Message", "Work order 5011 was updated") })
        tapEach(2)
    }

    /** Taps each of the [count] notifications shown; every tap opens the splash screen. */
    private fun tapEach(count: Int) {
        val manager = AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(manager).allNotifications
        assertEquals(count, shown.size)
        for (notification in shown) {
            // send fires the PendingIntent, and Robolectric queues the activity it starts on the
            // application, so each nextStartedActivity call takes the one from this tap.
            notification.contentIntent.send()
            assertEquals(SplashActivity::class.java.name, shadowOf(AppHost.app).nextStartedActivity.component!!.className)
        }
    }
}
