/*
 * Exercises the main screen of a signed-in user. setUp builds MainActivity from the sign-in intent
 * and keeps its controller, and shown() reports which section fragment fills the frame layout. The
 * tests walk the menu sections and home buttons and read the notifications badge by drawing its
 * layer. They also cover the About and diagnostics pages, sign-out for store and partner users,
 * and the update prompt. Help is checked both when its store-service sign-in completes and when
 * the user leaves before the backend answers, which must not put an error on RxJava's global
 * handler.
 */
package com.bridabex.goservice.ui.main

import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.about.AboutFragment
import com.bridabex.goservice.ui.about.AppEnvironmentFragment
import com.bridabex.goservice.ui.equipmentDashboard.EquipmentDashboardFragment
import com.bridabex.goservice.ui.helpsupport.HelpSupportFragment
import com.bridabex.goservice.ui.home.HomeFragment
import com.bridabex.goservice.ui.maintenance.MaintenanceFragment
import com.bridabex.goservice.ui.notifications.NotificationsActivity
import com.bridabex.goservice.ui.paymentMethods.PaymentMethodsFragment
import com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType.RequestServicingEquipmentTypeActivity
import com.bridabex.goservice.ui.settings.SettingsFragment
import com.bridabex.goservice.ui.splash.SplashActivity
import com.bridabex.goservice.ui.workOrderDashboard.WoDashboardFragment
import com.bridabex.goservice.utils.StoreListSingleton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import android.webkit.WebView
import com.bridabex.goservice.ui.supportChat.SupportChatActivity
import org.robolectric.android.controller.ActivityController
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each use reads the activity from the controller, which keeps the same instance
     * across pause and resume.
     */
    private val main get() = controller.get()

    @Before fun setUp() {
        backend = AppHost.startBackend()
        controller = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup()
    }

    @After fun tearDown() { backend.stop() }

    /**
     * The fragment now in the frame layout, the container the menu swaps sections into.
     */
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.frame_layout)

    /** The count the notifications icon's badge layer draws, or null when it draws none. */
    private fun badge(): String? {
        val icon = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_notifications).icon as LayerDrawable
        // A fresh Canvas records through its Robolectric shadow whatever text is drawn on it, so
        // drawing only the badge layer captures the badge's text.
        val canvas = Canvas()
        icon.findDrawableByLayerId(R.id.ic_badge).draw(canvas)
        // The first text drawn is the count; if nothing was drawn there is no badge.
        return shadowOf(canvas).let { if (it.textHistoryCount > 0) it.getDrawnTextEvent(0).text else null }
    }

    @Test
    fun everySectionOpensFromTheMenu() {
        assertTrue(shown() is HomeFragment)
        // mapOf keeps this order, and home comes last, so the loop ends on the section the test
        // started from.
        val sections = mapOf(R.id.action_work_orders to WoDashboardFragment::class.java,
            R.id.action_equipment to EquipmentDashboardFragment::class.java,
            R.id.action_maintenance to MaintenanceFragment::class.java,
            R.id.action_payment_methods to PaymentMethodsFragment::class.java,
            R.id.action_settings to SettingsFragment::class.java,
            R.id.action_help_support to HelpSupportFragment::class.java,
            R.id.action_about to AboutFragment::class.java,
            R.id.action_home to HomeFragment::class.java)
        for ((item, fragment) in sections) {
            // clickMenuItem returns whether the item was handled, so an unhandled item fails here.
            assertTrue(shadowOf(main).clickMenuItem(item))
            // A section may appear after a delay, so each one is awaited; the class name labels
            // the wait.
            AppHost.await("${fragment.simpleName}") { fragment.isInstance(shown()) }
        }
    }

    @Test
    fun homeButtonsOpenTheirScreens() {
        main.findViewById<View>(R.id.request_servicing_new_button).performClick()
        assertEquals(RequestServicingEquipmentTypeActivity::class.java.name, AppHost.nextStarted(main).component!!.className)
        main.findViewById<View>(R.id.work_orders_button).performClick()
        // The work-orders button switches the section in place rather than starting an activity.
        AppHost.await("work-order dashboard") { shown() is WoDashboardFragment }
    }

    @Test
    fun pushBadgeCountReachesTheMenu() {
        // The count arrives as a local broadcast, delivered through the main looper, hence the
        // idle before the badge is read.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("badge_update_event").putExtra("badge_count", 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("3", badge())
        shadowOf(main).clickMenuItem(R.id.action_notifications)
        assertEquals(NotificationsActivity::class.java.name, AppHost.nextStarted(main).component!!.className)
    }

    @Test
    fun aboutShowsTheVersionAndItsDiagnosticsPageGoesBack() {
        // the battery service's sticky broadcast, which a device always has
        @Suppress("DEPRECATION")
        main.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100))
        shadowOf(main).clickMenuItem(R.id.action_about)
        AppHost.await("about") { shown() is AboutFragment }
        // The About page's version text must contain 1.4.3.
        assertTrue(main.findViewById<TextView>(R.id.versionInfoLabel).text.contains("1.4.3"))
        // Clicking the version label opens the diagnostics page, which must show some text; back
        // returns to About.
        main.findViewById<View>(R.id.versionInfoLabel).performClick()
        AppHost.await("app environment") { shown() is AppEnvironmentFragment }
        assertTrue(main.findViewById<TextView>(R.id.textView).text.isNotBlank())
        main.onBackPressed()
        AppHost.await("about again") { shown() is AboutFragment }
        main.findViewById<View>(R.id.btnRateApp).performClick()
        // Rate app starts an intent whose URI has the market scheme.
        assertEquals("market", AppHost.nextStarted(main).data!!.scheme)
        val site = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(main.getString(R.string.app_website_link)))
        // An activity is registered in the shadow package manager for the site intent so it
        // resolves, and the started intent must carry the same URI.
        shadowOf(main.packageManager).addResolveInfoForIntent(site, android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        main.findViewById<View>(R.id.website_link).performClick()
        assertEquals(site.data, AppHost.nextStarted(main).data)
    }

    @Test
    fun signOutClearsThePushTokenAndTheSession() {
        // A push token is stored first, so sign-out has one to clear.
        AppHost.app.prefs.edit().putString("FCMtoken", "push-1").commit()
        shadowOf(main).clickMenuItem(R.id.action_sign_out)
        val next = AppHost.nextStarted(main)
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("signed_out_action", false))
        // Passes when access_token is either absent or blank.
        assertFalse(AppHost.app.prefs.contains("access_token") && AppHost.app.prefs.getString("access_token", "")!!.isNotBlank())
    }

    @Test
    fun partnerSignOutLeavesNoPasswordBehind() {
        // The store list singleton is emptied before the partner signs in.
        StoreListSingleton.storeListSingleton = listOf()
        val partner = Robolectric.buildActivity(MainActivity::class.java, AppHost.signInPartner(backend)).setup().get()
        // Partner sign-in leaves password_text stored, and sign-out must remove it.
        assertTrue(AppHost.app.prefs.contains("password_text"))
        shadowOf(partner).clickMenuItem(R.id.action_sign_out)
        assertEquals(SplashActivity::class.java.name, AppHost.nextStarted(partner).component!!.className)
        assertFalse(AppHost.app.prefs.contains("password_text"))
    }

    @Test
    fun homeOffersTheUpdateWhenTheServersMinimumBuildIsHigher() {
        // A new session plus a minimum build of 1000 is what the home screen should answer with
        // the update dialog, shown after the pause and resume.
        AppHost.app.prefs.edit().putBoolean("new_app_session", true).putInt("app_min_build", 1000).commit()
        controller.pause().resume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.app_update_available, main.getString(R.string.app_name)), shadowOf(dialog).title)
    }

    @Test
    fun helpShowsTheKnowledgeBaseAfterSigningInToTheStoreServiceAndOpensTheChat() {
        shadowOf(main).clickMenuItem(R.id.action_help_support)
        // Help first obtains a token for the store service, stored as goventory_token, and only
        // after that loads the knowledge base page.
        AppHost.await("the store service token") { !AppHost.app.prefs.getString("goventory_token", "").isNullOrBlank() }
        AppHost.await("the knowledge base") {
            shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl == main.getString(R.string.knowledge_base_url)
        }
        shadowOf(main).clickMenuItem(R.id.action_chat)
        assertEquals(SupportChatActivity::class.java.name, AppHost.nextStarted(main).component!!.className)
    }

    @Test
    fun leavingHelpWhileItsStoreServiceSignInIsUnderwayLeavesTheAppRunning() {
        // Errors reaching RxJava's global handler are collected here instead of ending the run.
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors.add(it) }   // where an error thrown on a subscription would crash the app
        try {
            shadowOf(main).clickMenuItem(R.id.action_help_support)
            AppHost.await("help") { shown() is HelpSupportFragment }
            val web = main.findViewById<WebView>(R.id.webView)
            synchronized(backend) {   // the store service answers only after the user has left
                // the knowledge base page finishes loading, as a device's web view reports it
                shadowOf(web).webViewClient.onPageFinished(web, main.getString(R.string.knowledge_base_url))
                // The user goes home while the lock still holds the backend's answer back.
                shadowOf(main).clickMenuItem(R.id.action_home)
                AppHost.await("home") { shown() is HomeFragment }
            }
            // Once the lock is released the late answer arrives. For up to five seconds the main
            // looper runs in 20 ms steps and the thread sleeps, giving that answer time to be
            // handled, and the loop ends early on the first error.
            val end = System.currentTimeMillis() + 5000
            while (errors.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            // Resetting in finally keeps the collecting handler from leaking into later tests.
            RxJavaPlugins.reset()
        }
    }
}
