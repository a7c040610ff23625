/*
 * Checks the history screen of order 5003. Entries are listed newest or oldest first by the radio
 * buttons, and cost details appear only in the rows that carry them. The test adds two woHistory
 * entries to the backend, reaches the screen through the details screen's history button, and
 * compares every row through rows(). rows() flattens a row to its title, travel cost and part
 * count. It binds the list, lets delayed expansion work run, and reads cost views only inside a
 * non-GONE expandable container, so a collapsed or cost-free row reads 'travel:- parts:0'.
 */
package com.bridabex.goservice.ui.workOrderHistory

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.workOrderDetails.openWorkOrder
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WorkOrderHistoryActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    /** Each row as "title travel:<travel cost or -> parts:<number of part rows>". */
    private fun rows(history: WorkOrderHistoryActivity): List<String> {
        lateinit var shown: List<View>
        // The first pass binds rows; idling the main looper for a second lets posted expansion
        // work finish, and the second pass reads the rows again after it.
        repeat(2) {   // bind, then let the expansions run
            shown = AppHost.rows(history.findViewById(R.id.recycler_view))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        return shown.map { row ->
            val travel = row.findViewById<TextView>(R.id.travel_cost)
            val parts = row.findViewById<ViewGroup>(R.id.parts_container)
            // A GONE container means the row is collapsed or has no costs; its travel and part
            // views are then ignored even if they are visible.
            val costs = row.findViewById<View>(R.id.expandable_layout_container).visibility != View.GONE
            row.findViewById<TextView>(R.id.row_title).text.toString() +
                " travel:" + (if (costs && travel.visibility == View.VISIBLE) travel.text else "-") +
                " parts:" + (if (costs && parts.visibility == View.VISIBLE) parts.childCount else 0)
        }
    }

    @Test
    fun historyIsSortedNewOrOldAndEachRowShowsOnlyItsOwnCosts() {
        // 5003 gets a cost proposal with travel and two parts after its fix
        synchronized(backend) {
            // The expected order below puts this entry first when newest-first; travel 5.0 with
            // quoteCurrency '$' reads '$5.00', and its two partsQuote items give parts:2.
            backend.state().getAsJsonArray("woHistory").add(JsonParser.parseString("""{"workOrderId":5003,"insertedBy":"CoolFix Services","statusId":11,
                "statusDisplayName":"Waiting For Approval","insertedDate":"2099-01-01T10:00:00","details":{"laborCost":10.0,"travelCost":5.0,
                "totalCost":35.0,"quoteCurrency":"$","partsQuote":[{"Description":"Seal","Value":15.0},{"Description":"Glue","Value":5.0}]}}"""))
            // and an entry without a date
            backend.state().getAsJsonArray("woHistory").add(JsonParser.parseString("""{"workOrderId":5003,"statusId":13,"statusDisplayName":"On Hold"}"""))
        }
        val details = openWorkOrder(5003)
        details.findViewById<ViewGroup>(R.id.history_button).findViewById<View>(R.id.button_container).performClick()
        val history = Robolectric.buildActivity(WorkOrderHistoryActivity::class.java, AppHost.nextStarted(details)).setup().get()
        // Four rows: the two entries added here and two already recorded for 5003.
        AppHost.await("the history") { history.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 4 }

        // the user opens every row that has costs
        rows(history)
        // Only rows with a visible expand arrow are tapped, which opens their cost sections.
        AppHost.rows(history.findViewById(R.id.recycler_view))
            .filter { it.findViewById<View>(R.id.expandable_arrow).visibility == View.VISIBLE }.forEach { it.findViewById<View>(R.id.top_content_container).performClick() }
        // The entry with no date comes last when newest-first and first when oldest-first.
        val newest = listOf("Waiting For Approval travel:$5.00 parts:2", "Fixed - Awaiting Confirmation travel:- parts:0", "Open travel:- parts:0", "On Hold travel:- parts:0")
        assertEquals(newest, rows(history))
        history.findViewById<RadioButton>(R.id.old_to_new_button).performClick()
        // The same entry keeps its costs after each re-sort, so costs stay attached to their entry
        // rather than to a row position.
        assertEquals(newest.reversed(), rows(history))
        history.findViewById<RadioButton>(R.id.new_to_old_button).performClick()
        assertEquals(newest, rows(history))
    }
}
