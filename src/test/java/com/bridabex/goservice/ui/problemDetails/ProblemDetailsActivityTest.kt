/*
 * Robolectric tests reach a work order's problem details through its details screen. They check
 * the description, reporter, photo strip and preferred dates, including an order that has neither
 * dates nor photos. Saving the full-screen picture is checked through the download manager's
 * queued request.
 */
package com.bridabex.goservice.ui.problemDetails

import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.notesAndPictures.ImageFullScreenActivity
import com.bridabex.goservice.ui.workOrderDetails.openWorkOrder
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
class ProblemDetailsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    /**
     * Opens the work order, follows its problem details button and builds the screen from the
     * intent that was started.
     */
    private fun problem(id: Int): ProblemDetailsActivity {
        val details = openWorkOrder(id)
        details.findViewById<ViewGroup>(R.id.problem_details_button).findViewById<View>(R.id.button_container).performClick()
        return Robolectric.buildActivity(ProblemDetailsActivity::class.java, AppHost.nextStarted(details)).setup().get()
    }

    @Test
    fun problemDetailsShowThePictureFullScreenAndSaveIt() {
        val problem = problem(5001)
        assertEquals("Reach-in is at 12C since this morning", problem.findViewById<TextView>(R.id.problem_description).text.toString())
        assertEquals("Alice Manager", problem.findViewById<TextView>(R.id.name_text).text.toString())
        val photos = problem.findViewById<ViewGroup>(R.id.row_content_container)
        assertEquals(1, photos.childCount)
        // The only thumbnail opens the picture full screen.
        photos.getChildAt(0).performClick()
        val full = Robolectric.buildActivity(ImageFullScreenActivity::class.java, AppHost.nextStarted(problem)).setup().get()
        full.findViewById<View>(R.id.saveBtn).performClick()
        val downloads = shadowOf(full.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Saving queues exactly one download, whose address ends with the picture's file path.
        assertEquals(1, downloads.requestCount)
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().endsWith("files/att-5001-thermometer.png"))
    }

    @Test
    fun anOrderWithoutPreferredDatesOrPhotosShowsThemEmpty() {
        val problem = problem(5010)
        // With no preferred dates the field shows only the separator and its spaces.
        assertEquals(" - ", problem.findViewById<TextView>(R.id.preferred_dates).text.toString())
        // The no-photos label is shown when the order has no pictures.
        assertEquals(View.VISIBLE, problem.findViewById<View>(R.id.no_attached_photos).visibility)
    }
}
