/*
 * Checks where the splash screen sends the user: to sign-in when nobody is signed in, to the main
 * screen once signed in with the push token registered, and to a work order's details for a deep
 * link. Only the tests that talk to the server start a BackendStandIn, and each stops it in
 * finally. Two more tests cover edge cases of a deep link: leaving before its sign-in answers, and
 * a denied storage permission.
 */
package com.bridabex.goservice.ui.splash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherStartsSplashThenSignInWhenNobodyIsSignedIn() {
        val app = RuntimeEnvironment.getApplication()
        // The test application must be the app's BaseApp for the launch path to run as it does on
        // a device.
        assertTrue(app is BaseApp)
        // what the manifest's FirebaseInitProvider does on a device
        assertNotNull(FirebaseApp.initializeApp(app))
        // The manifest's launch entry must point at SplashActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // With no one signed in, splash goes straight to SignInActivity.
        val next = AppHost.nextStarted(splash)
        assertEquals(SignInActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun signedInUserGoesToTheMainScreenAfterThePushTokenIsRegistered() {
        val backend = AppHost.startBackend()
        try {
            AppHost.signIn(backend)
            // The stored FCM token is sent by splash to the server, and it appears as a single
            // entry in pushTokens.
            AppHost.app.prefs.edit().putString("FCMtoken", "push-2").commit()
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(MainActivity::class.java.name, AppHost.nextStarted(splash).component!!.className)
            assertEquals(1, backend.state().getAsJsonArray("pushTokens").size())
        } finally { backend.stop() }
    }

    @Test
    fun deepLinkToAWorkOrderOpensItsDetails() {
        val backend = AppHost.startBackend()
        try {
            // The woId value 5011 becomes the work_order_id extra; no sign-in precedes the link,
            // so splash signs in itself through the backend.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("goservice://open?woId=5011"))
            val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
            val next = AppHost.nextStarted(splash)
            assertEquals(WorkOrderDetailsActivity::class.java.name, next.component!!.className)
            assertEquals(5011, next.getIntExtra("work_order_id", 0))
        } finally { backend.stop() }
    }

    @Test
    fun leavingADeepLinkBeforeItsSignInAnswersSignsNobodyIn() {
        val backend = AppHost.startBackend()
        try {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("goservice://open?woId=5011"))
            // The stand-in answers only once the user has left the splash screen.
            synchronized(backend) { Robolectric.buildActivity(SplashActivity::class.java, link).setup().pause().stop().destroy() }
            // For two seconds the test idles the looper and sleeps in 20 ms steps, giving any late
            // reply time to arrive and be handled.
            val end = System.currentTimeMillis() + 2000
            while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
            // With no token saved, the reply to the abandoned sign-in was not acted on.
            assertFalse(AppHost.app.prefs.contains("access_token"))
        } finally { backend.stop() }
    }

    @Test
    fun deepLinkTellsTheUserWhenStorageIsDenied() {
        val backend = AppHost.startBackend()
        try {
            // The denial is set before the screen is built, so splash has to ask for storage.
            shadowOf(AppHost.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("goservice://open?woId=5011"))
            val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
            // The permission request is made asynchronously, so the test waits until the shadow
            // records one.
            AppHost.await("the storage question") { shadowOf(splash).lastRequestedPermission != null }
            // Request code 1 and a denied result pass the user's refusal to the screen.
            splash.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
            // The denial message appears asynchronously as a snackbar, so its text is polled.
            AppHost.await("the denial message") {
                splash.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == splash.getString(R.string.storage_permission_denied)
            }
        } finally { backend.stop() }
    }
}
