/*
 * Switches the app's environment to Local from settings and follows the resulting restart through
 * splash and sign-in. The preference is first forced to environment 0 and the repositories are
 * rebuilt, so the switch is a real change. Choosing list entry 3 must store 3, clear the access
 * token and start SplashActivity flagged as signed out, and reaching MainActivity at the end shows
 * that sign-in against the BackendStandIn worked.
 */
package com.bridabex.goservice.ui.settings

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.bridabex.goservice.ui.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun choosingLocalRestartsSignedOutAndSignsInAgainstTheStandIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        val prefs = AppHost.app.prefs
        prefs.edit().putInt("service_environment", 0).commit()   // the app was on the development server
        // Rebuilds the repositories from the value just written, so they match environment 0
        // before the switch.
        AppHost.app.initializeAppRepositories()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        shadowOf(Looper.getMainLooper()).idle()
        val row = main.findViewById<View>(R.id.change_environment_button)
        // The environment row must be visible before it can be clicked.
        assertEquals(View.VISIBLE, row.visibility)
        row.findViewById<View>(R.id.button_container).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 3 is the fourth entry, Local, and it is stored as service_environment 3.
        dialog.listView.performItemClick(null, 3, 3)   // Local

        assertEquals(3, prefs.getInt("service_environment", -1))
        // isNullOrBlank accepts a removed token as well as an emptied one.
        assertTrue(prefs.getString("access_token", "").isNullOrBlank())
        val restart = AppHost.nextStarted(main)
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // The restart carries signed_out_action set to true, and from there splash sends the user
        // on to sign-in.
        assertTrue(restart.getBooleanExtra("signed_out_action", false))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).setup().get()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, AppHost.nextStarted(splash)).setup().get()
        AppHost.fillSignIn(signIn, "2001", "5555")   // the tenants and the sign-in come from the stand-in
        // Reaching MainActivity shows that the sign-in worked end to end in the new environment.
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted(signIn).component!!.className)
    }
}
