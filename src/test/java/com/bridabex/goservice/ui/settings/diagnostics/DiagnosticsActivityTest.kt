/*
 * Goes from the main screen through settings and device settings to the diagnostics screen, then
 * works its single log file: it shares the file from the row, reads it, toggles the reader's jump
 * item, shares it from the reader and deletes all logs. The file exists only because signing in
 * writes it, so sign-in must come before the screen is opened. sharedLog checks every share Intent
 * the same way, whether the share comes from the list or from the reader.
 */
package com.bridabex.goservice.ui.settings.diagnostics

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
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
class DiagnosticsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    private fun sharedLog(share: Intent): Uri {
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // single() fails unless exactly one Uri is shared, and the authority shows the file is
        // handed out through the app's content provider.
        val uri = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("com.bridabex.goservice.provider", uri.authority)
        return uri
    }

    @Test
    fun logFilesAreListedReadSharedAndDeleted() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.device_settings_button).findViewById<View>(R.id.button_container).performClick()
        val device = Robolectric.buildActivity(DeviceSettingsActivity::class.java, AppHost.nextStarted(main)).setup().get()
        device.findViewById<View>(R.id.diagnostics_button).findViewById<View>(R.id.button_container).performClick()
        val diagnostics = Robolectric.buildActivity(DiagnosticsActivity::class.java, AppHost.nextStarted(device)).setup().get()

        val rv = diagnostics.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(1, rv.adapter!!.itemCount)   // today's log, written while signing in
        val row = AppHost.rows(rv)[0]
        // Only the FranchiseeLog- prefix of the file name is checked.
        assertTrue(row.findViewById<TextView>(R.id.title).text.startsWith("FranchiseeLog-"))
        row.findViewById<View>(R.id.send_log_button).performClick()
        sharedLog(AppHost.nextStarted(diagnostics))

        // The row's container opens the reader, which is a different click target from its send
        // button.
        row.findViewById<View>(R.id.container).performClick()
        val readLog = Robolectric.buildActivity(ReadLogActivity::class.java, AppHost.nextStarted(diagnostics)).setup().get()
        // The reader shows the file's text, and that text includes the entry logged when the
        // sign-in button was clicked.
        assertTrue(readLog.findViewById<TextView>(R.id.logText).text.contains("Sign In Button Clicked"))
        val menu = readLog.findViewById<Toolbar>(R.id.toolbar).menu
        // Each press of action_end flips its title, first to the top string and then back to the
        // end string, so the item works as a toggle.
        menu.performIdentifierAction(R.id.action_end, 0)
        assertEquals(readLog.getString(R.string.top), menu.findItem(R.id.action_end).title.toString())
        menu.performIdentifierAction(R.id.action_end, 0)
        assertEquals(readLog.getString(R.string.end), menu.findItem(R.id.action_end).title.toString())
        // Uploading from the reader produces the same kind of share Intent as the row's send
        // button.
        menu.performIdentifierAction(R.id.action_upload, 0)
        sharedLog(AppHost.nextStarted(readLog))

        // Delete asks for confirmation first, and only the positive button removes the files.
        diagnostics.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete, 0)
        diagnostics.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the deletion update the list, after which the adapter holds zero rows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, rv.adapter!!.itemCount)
    }
}
