/*
 * Opens the maintenance section from the main screen, then its logs screen from the intent the
 * logs button started. It checks that the single log row starts the PDF viewer with the report's
 * full link, its name and a share_enabled extra.
 */
package com.bridabex.goservice.ui.maintenance.logs

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.pdfViewer.PdfViewerActivity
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
class MaintenanceLogsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun logRowOpensItsReportInThePdfViewer() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_maintenance)
        // Idling the main looper lets the maintenance section appear before its logs button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.maintenance_logs_button).findViewById<View>(R.id.button_container).performClick()
        val logs = Robolectric.buildActivity(MaintenanceLogsActivity::class.java, AppHost.nextStarted(main)).setup().get()
        val rv = logs.findViewById<RecyclerView>(R.id.recycler_view)
        // Logs load from the backend, so the test waits until the list holds exactly one row.
        AppHost.await("the logs") { rv.adapter?.itemCount == 1 }
        val row = AppHost.rows(rv)[0].findViewById<TextView>(R.id.task_name_text)
        assertEquals("Ice machine PM", row.text.toString())
        row.performClick()

        val pdf = AppHost.nextStarted(logs)
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        // The report link is expected as the backend's base URL followed by the file path, so the
        // viewer receives a full address.
        assertEquals(backend.url() + "files/pm-report-5-ice.pdf", pdf.getStringExtra("pdf_link"))
        assertEquals("Ice machine PM", pdf.getStringExtra("pdf_name"))
        // Only the presence of share_enabled is checked, not its value.
        assertTrue(pdf.hasExtra("share_enabled"))
    }
}
