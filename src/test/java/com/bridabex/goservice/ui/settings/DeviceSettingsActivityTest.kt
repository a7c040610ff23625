/*
 * Checks that device settings keep contact info across a reopen, and that turning off fingerprint
 * sign-in clears its stored data. The fingerprint permission, sensor, enrolment, secure keyguard
 * and saved prefs are all set before the settings screen is built, because the test expects the
 * switch to open enabled and checked from those conditions. The same Intent is then reused to
 * build a second screen, and its fields must show what the first screen saved.
 */
package com.bridabex.goservice.ui.settings

import android.Manifest
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.app.KeyguardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.widget.BrandSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun contactInfoIsSavedAndFingerprintSignInTurnsOff() {
        val app = AppHost.app
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        // a device with an enrolled fingerprint and a secure lock screen
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        // A detected sensor with one enrolled fingerprint, together with the secure keyguard set
        // below, are the device conditions under which the switch is expected to be enabled.
        Shadow.extract<ShadowFingerprintManager>(app.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsKeyguardSecure(true)
        // With saved fingerprint sign-in data in prefs, the switch is expected to start checked.
        app.prefs.edit().putString("fingerprint_restaurant_text", "2001").putString("encrypted_access_code_text", "x").commit()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.device_settings_button).findViewById<View>(R.id.button_container).performClick()
        // The Intent is kept so the same screen can be built a second time below.
        val deviceIntent = AppHost.nextStarted(main)
        val device = Robolectric.buildActivity(DeviceSettingsActivity::class.java, deviceIntent).setup().get()

        // No save button is pressed, yet the reopened screen shows these values, so typing them is
        // enough to store them.
        device.findViewById<EditText>(R.id.nameText).setText("Dave Diner")
        device.findViewById<EditText>(R.id.phoneText).setText("3035550105")
        device.findViewById<EditText>(R.id.emailText).setText("dave@burger.example")
        val fingerprint = device.findViewById<BrandSwitch>(R.id.fingerprintSwitch)
        assertEquals(true, fingerprint.isEnabled && fingerprint.isChecked)
        // A single tap turns the option off and clears both stored fingerprint values at once,
        // because the checks run right after it with no wait.
        fingerprint.performClick()
        // Passing true as the default makes this assertion fail if the key was never written at
        // all.
        assertFalse(app.prefs.getBoolean("fingerprint_sign_in_enabled", true))
        assertFalse(app.prefs.contains("fingerprint_restaurant_text") || app.prefs.contains("encrypted_access_code_text"))

        // the screen opened again shows what was saved
        val again = Robolectric.buildActivity(DeviceSettingsActivity::class.java, deviceIntent).setup().get()
        assertEquals("Dave Diner", again.findViewById<EditText>(R.id.nameText).text.toString())
        // The phone is compared with what the first screen shows rather than the typed digits, so
        // any formatting applied on entry still passes.
        assertEquals(device.findViewById<EditText>(R.id.phoneText).text.toString(), again.findViewById<EditText>(R.id.phoneText).text.toString())
        assertEquals("dave@burger.example", again.findViewById<EditText>(R.id.emailText).text.toString())
        // The reopened switch reflects the cleared prefs and starts unchecked.
        assertFalse(again.findViewById<BrandSwitch>(R.id.fingerprintSwitch).isChecked)
    }
}
