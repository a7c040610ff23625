/*
 * Walks from the main screen through settings and device settings to SendLogSupportActivity, then
 * checks its field validation and the log upload that the BackendStandIn records. Contact details
 * are written to prefs before the screens open, so the form's From field shows the saved name. The
 * upload is read from the backend's state under its lock once the success alert shows, and
 * confirming that alert finishes the activity.
 */
package com.bridabex.goservice.ui.sendLogs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.settings.DeviceSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendLogSupportActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun checkedFormUploadsTheZippedLogs() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        // commit writes synchronously, so the values are stored before the send screen reads them.
        AppHost.app.prefs.edit().putString("contact_info_name", "Dave Diner").putString("contact_info_email", "dave@burger").commit()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        // The settings section is opened by a menu click, and idling lets it lay out before its
        // device settings button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.device_settings_button).findViewById<View>(R.id.button_container).performClick()
        val device = Robolectric.buildActivity(DeviceSettingsActivity::class.java, AppHost.nextStarted(main)).setup().get()
        device.findViewById<View>(R.id.send_log_button).findViewById<View>(R.id.button_container).performClick()
        val send = Robolectric.buildActivity(SendLogSupportActivity::class.java, AppHost.nextStarted(device)).setup().get()
        assertEquals("Dave Diner", send.findViewById<EditText>(R.id.textFrom).text.toString())

        // a bad e-mail and no subject stop the form
        shadowOf(send).clickMenuItem(R.id.action_send_logs)
        // Both errors come from a single send attempt, so the form checks every field rather than
        // stopping at the first bad one.
        assertEquals(send.getString(R.string.error_invalid_email), send.findViewById<EditText>(R.id.textEmail).error.toString())
        assertEquals(send.getString(R.string.error_field_required), send.findViewById<EditText>(R.id.textSubject).error.toString())

        send.findViewById<EditText>(R.id.textEmail).setText("dave@burger.example")
        send.findViewById<EditText>(R.id.textSubject).setText("App freezes")
        send.findViewById<EditText>(R.id.textMessage).setText("On the work orders screen")
        shadowOf(send).clickMenuItem(R.id.action_send_logs)
        // Sending is asynchronous, and the success alert is what marks the upload as finished.
        AppHost.await("the success alert") { send.alertDialog.isShowing }
        // The backend state is read under the backend's lock, like every other access to it in
        // these tests.
        val uploads = synchronized(backend) { backend.state().getAsJsonArray("uploadedLogs") }
        assertEquals(1, uploads.size())
        val upload = uploads[0].asJsonObject
        // 2001 is the signed-in store's number, and the same number appears in the archive name
        // below.
        assertEquals("2001", upload["storeNumber"].asString)
        assertEquals("dave@burger.example", upload["email"].asString)
        assertEquals("App freezes", upload["subject"].asString)
        // The archive name is FR_Android_, the store number, exactly fourteen digits and .zip;
        // only the digit count is checked, not what the digits mean.
        assertTrue(upload["archiveFileName"].asString.matches(Regex("FR_Android_2001_\\d{14}\\.zip")))
        assertTrue(upload["archiveSize"].asInt > 0)
        // Idling after the positive click lets the click's work run, after which the activity
        // reports that it is finishing.
        send.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(send.isFinishing)
    }
}
