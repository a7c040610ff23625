/*
 * Checks what the work-order details screen shows and starts for several seeded orders, and that
 * actions taken there reach the backend and come back as a reloaded screen. openWorkOrder builds
 * the activity with only a work_order_id extra and waits until the order number appears, so each
 * test begins on loaded details; the history test reuses it. Buttons are judged by exact VISIBLE
 * visibility through shows. Started screens are read with nextStarted or
 * nextStartedActivityForResult. Backend edits made mid-test are followed by a click, a result or a
 * snackbar action that makes the screen fetch the order again.
 */
package com.bridabex.goservice.ui.workOrderDetails

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.notesAndPictures.MessagesAndFilesActivity
import com.bridabex.goservice.ui.problemDetails.ProblemDetailsActivity
import com.bridabex.goservice.ui.serviceCompany.ServiceCompanyActivity
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import com.bridabex.goservice.ui.workOrderDashboard.bottomSheets.AddActionBottomSheetFragment
import com.bridabex.goservice.ui.workOrderHistory.WorkOrderHistoryActivity
import com.google.gson.JsonArray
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
class WorkOrderDetailsActivityTest {
    private lateinit var backend: BackendStandIn

    /**
     * The intent signIn returns is unused here; the tests need only the effects of signing in
     * before the details screen is built.
     */
    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    private fun wo(id: Int) = AppHost.item(backend, "workOrders", "workOrderId", id)
    /**
     * Counts the woHistory entries of order id, read under the backend's lock; the cancel step
     * compares it before and after.
     */
    private fun history(id: Int) = synchronized(backend) { backend.state().getAsJsonArray("woHistory").count { it.asJsonObject.get("workOrderId").asInt == id } }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
     */
    private fun shows(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun detailsShowTheOrderLeadToItsScreensAndCancelIt() {
        val details = openWorkOrder(5009)
        assertEquals("Oven temperature off", details.findViewById<TextView>(R.id.wo_problem_title).text.toString())
        assertEquals("Dispatch Confirmed", details.findViewById<TextView>(R.id.wo_details_status_text).text.toString())
        // Order 5009's status offers cancelling but not retrying, rating or reviewing.
        assertTrue(shows(details, R.id.cancel_work_order_button))
        assertTrue(!shows(details, R.id.retry_work_order_button) && !shows(details, R.id.satisfactory_button) && !shows(details, R.id.review_button))
        // work log and related equipment belong to maintenance orders
        assertTrue(!shows(details, R.id.work_log_button) && !shows(details, R.id.related_equipment_button))

        // Each button is an included layout whose clickable part is button_container; every one of
        // the four screens gets the same order as work_order_object.
        val screens = mapOf(R.id.problem_details_button to ProblemDetailsActivity::class.java, R.id.history_button to WorkOrderHistoryActivity::class.java,
            R.id.messages_and_files_button to MessagesAndFilesActivity::class.java, R.id.service_company_button to ServiceCompanyActivity::class.java)
        for ((button, screen) in screens) {
            details.findViewById<ViewGroup>(button).findViewById<View>(R.id.button_container).performClick()
            val next = AppHost.nextStarted(details)
            assertEquals(screen.name, next.component!!.className)
            assertEquals(5009, next.getParcelableExtra<WorkOrdersItem>("work_order_object")!!.workOrderId)
        }

        // the sheet's "add note" opens the note screen for result 4
        details.findViewById<View>(R.id.add_note_picture_button).performClick()
        // The sheet is added asynchronously, so the test waits for its fragment tag before
        // reaching into its dialog.
        AppHost.await("the add-action sheet") { details.supportFragmentManager.findFragmentByTag("add_action_bottom_sheet") != null }
        val sheet = details.supportFragmentManager.findFragmentByTag("add_action_bottom_sheet") as AddActionBottomSheetFragment
        sheet.dialog!!.findViewById<View>(R.id.add_note_action).performClick()
        // The note screen is started for a result with request code 4 and action_type 4; this
        // record's intent is later fed back as that result.
        val note = shadowOf(details).nextStartedActivityForResult
        assertEquals(AddActionActivity::class.java.name, note.intent.component!!.className)
        assertEquals(4, note.requestCode)
        assertEquals(4, note.intent.getIntExtra("action_type", -1))

        // cancel: confirm with a note → the server closes it → the screen reloads without the button
        val before = history(5009)
        details.findViewById<View>(R.id.cancel_work_order_button).performClick()
        // The confirmation is the latest dialog shown; its positive button sends the cancel
        // request.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The status text changing to 'Closed - Cancelled' shows the screen reloaded the order
        // after the backend accepted the cancel.
        AppHost.await("the cancelled order") { details.findViewById<TextView>(R.id.wo_details_status_text).text == "Closed - Cancelled" }
        assertTrue(!shows(details, R.id.cancel_work_order_button))
        assertEquals(before + 1, history(5009))

        // a result of the note screen reloads the details
        synchronized(backend) { wo(5009).addProperty("title", "Oven runs hot") }
        // Delivering RESULT_OK for the note intent, whose request code is 4, is what triggers that
        // reload.
        shadowOf(details).receiveResult(note.intent, Activity.RESULT_OK, null)
        AppHost.await("the reloaded details") { details.findViewById<TextView>(R.id.wo_problem_title).text == "Oven runs hot" }
    }

    @Test
    fun eachOrderOffersTheActionsTheServerAllows() {
        // Order 5002 carries one quote request, and each request is a child view of the container.
        val quote = openWorkOrder(5002)
        val quotes = quote.findViewById<ViewGroup>(R.id.quote_requests_container)
        assertEquals(1, quotes.childCount)
        quotes.getChildAt(0).performClick()
        // Reviewing a quote starts AddActionActivity with request code 0, action_type 0 and the
        // quote's id 701 as an int extra.
        val review = shadowOf(quote).nextStartedActivityForResult
        assertEquals(0, review.requestCode)
        assertEquals(0, review.intent.getIntExtra("action_type", -1))
        assertEquals(701, review.intent.getIntExtra("work_order_quote_id_object", -1))

        val rate = openWorkOrder(5003)
        // Order 5003 is waiting to be rated, so both rating buttons appear and cancelling does
        // not.
        assertTrue(shows(rate, R.id.satisfactory_button) && shows(rate, R.id.unsatisfactory_button) && !shows(rate, R.id.cancel_work_order_button))
        rate.findViewById<View>(R.id.unsatisfactory_button).performClick()
        // Unsatisfactory uses action_type 3, next to 2 for satisfactory on the dashboard.
        assertEquals(3, shadowOf(rate).nextStartedActivityForResult.intent.getIntExtra("action_type", -1))

        // a store user cannot review a pending request, but may cancel it
        val pending = openWorkOrder(5004)
        assertTrue(!shows(pending, R.id.review_button) && shows(pending, R.id.cancel_work_order_button))
    }

    @Test
    fun retryOfAFailedRetryRetries() {
        // Order 5007 is one the screen offers to retry rather than cancel.
        val details = openWorkOrder(5007)
        assertTrue(shows(details, R.id.retry_work_order_button) && !shows(details, R.id.cancel_work_order_button))
        // An empty actions array makes the retry request fail, which the screen reports in a
        // Snackbar with an action.
        synchronized(backend) { wo(5007).add("actions", JsonArray()) }
        details.findViewById<View>(R.id.retry_work_order_button).performClick()
        lateinit var snackbar: View
        // The Snackbar is attached to the window's decor view, so its action view is looked up
        // there by the material library's id.
        AppHost.await("the error snackbar") {
            details.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.also { snackbar = it } != null
        }
        // With 16 in the actions array the same request succeeds when the Snackbar action repeats
        // it.
        synchronized(backend) { wo(5007).add("actions", JsonArray().apply { add(16) }) }
        snackbar.performClick()
        AppHost.await("the retried order") { details.findViewById<TextView>(R.id.wo_details_status_text).text == "Open" }
        // The backend's own record now holds status 1, matching the 'Open' label.
        assertEquals(1, synchronized(backend) { wo(5007).get("status").asInt })
        assertTrue(shows(details, R.id.cancel_work_order_button) && !shows(details, R.id.retry_work_order_button))
    }
}

/** Details of work order [id] as the dashboard and the list open them, once they show it. */
internal fun openWorkOrder(id: Int): WorkOrderDetailsActivity {
    val details = Robolectric.buildActivity(WorkOrderDetailsActivity::class.java,
        Intent(AppHost.app, WorkOrderDetailsActivity::class.java).putExtra("work_order_id", id)).setup().get()
    // Returning only after the number text reads '#' plus id lets callers assert on loaded details
    // without polling themselves.
    AppHost.await("work order $id") { details.findViewById<TextView>(R.id.wo_number_text).text == "#$id" }
    return details
}
