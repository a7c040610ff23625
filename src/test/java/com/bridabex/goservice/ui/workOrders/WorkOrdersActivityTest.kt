/*
 * Exercises the work-order list screen opened with the same intent the dashboard's View All item
 * builds. It covers text search, three filter popups, pull to refresh, empty and undated rows, and
 * a list response without filter options. setUp moves every seeded order of store 1 to store 5
 * before any screen loads; the tests then expect ten orders under All and eight under the starting
 * Open filter. Rows are compared as sorted order numbers without the '#'. labelsFit lays the
 * filter row out at a 320dp width to check that no label breaks inside a word, and pick opens a
 * filter popup and taps an entry by its exact text.
 */
package com.bridabex.goservice.ui.workOrders

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersListResponse
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.workOrderDashboard.WoDashboardFragment
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text widths, for the filter labels
class WorkOrdersActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var list: WorkOrdersActivity

    @Before fun setUp() {
        backend = AppHost.startBackend()
        // the signed-in store gets the seeded orders of store 1 as well
        synchronized(backend) { wos().filter { it.get("storeId").asInt == 1 }.forEach { it.addProperty("storeId", 5) } }
    }

    @After fun tearDown() { backend.stop() }

    /**
     * Takes no lock of its own; the callers here hold the backend lock around it.
     */
    private fun wos() = backend.state().getAsJsonArray("workOrders").map { it.asJsonObject as JsonObject }
    private fun wo(id: Int) = AppHost.item(backend, "workOrders", "workOrderId", id)

    /** The intent the dashboard's "View All" builds. */
    private fun viewAllIntent(): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_work_orders)
        AppHost.await("the dashboard") { (main.supportFragmentManager.findFragmentById(R.id.frame_layout) as? WoDashboardFragment)?.workOrderListResponse != null }
        shadowOf(main).clickMenuItem(R.id.action_view_all)
        return AppHost.nextStarted(main)
    }

    /**
     * drop(1) removes the leading '#', and sorting keeps the comparison independent of the list's
     * order.
     */
    private fun shown(): List<String> = AppHost.rows(list.findViewById(R.id.recycler_view))
        .map { it.findViewById<TextView>(R.id.wo_number_text).text.toString().drop(1) }.sorted()

    private fun search(text: String) = list.findViewById<EditText>(R.id.inputSearch).setText(text)

    /** On a small phone's width (320dp) no filter label breaks inside a word. */
    private fun labelsFit() {
        val filters = list.findViewById<View>(R.id.status_filter_button).parent as ViewGroup
        // The width is 320dp converted to pixels at the device density with mode EXACTLY; a height
        // spec of 0 is UNSPECIFIED, so the row takes whatever height its labels need.
        filters.measure(View.MeasureSpec.makeMeasureSpec((320 * list.resources.displayMetrics.density).toInt(), View.MeasureSpec.EXACTLY), 0)
        filters.layout(0, 0, filters.measuredWidth, filters.measuredHeight)
        // Every child of the filter row is cast to Button, so a child of another type fails the
        // cast.
        for (b in (0 until filters.childCount).map { filters.getChildAt(it) as Button }) {
            val lines = (0 until b.layout.lineCount).map { b.layout.text.substring(b.layout.getLineStart(it), b.layout.getLineEnd(it)) }
            // Every line but the last must end with a space, so each break falls between words;
            // the failure message prints how the label was split.
            lines.dropLast(1).forEach { assertEquals("${b.text} breaks as $lines", ' ', it.last()) }
        }
    }

    /**
     * Only sets list; each test calls it after editing the backend so the first load sees those
     * edits.
     */
    private fun open() { list = Robolectric.buildActivity(WorkOrdersActivity::class.java, viewAllIntent()).setup().get() }

    @Test
    fun searchFiltersAndSwipeNarrowTheList() {
        open()
        // the status filter starts on "Open"
        assertEquals("Open", list.findViewById<Button>(R.id.status_filter_button).text.toString())
        // Eight orders pass the Open filter.
        assertEquals(listOf("5001", "5002", "5003", "5004", "5007", "5008", "5009", "5010"), shown())
        labelsFit()

        list.findViewById<View>(R.id.initialSearchId).performClick()
        // Search ignores case: 'OVEN' matches three orders, 'door' two, and '50', part of every
        // number, all eight.
        search("OVEN")
        assertEquals(listOf("5002", "5007", "5009"), shown())
        search("door")
        assertEquals(listOf("5003", "5007"), shown())
        search("50")
        assertEquals(8, shown().size)
        // Cancelling the search restores the full list before the filters are tried.
        list.findViewById<View>(R.id.cancel_search_button).performClick()

        // Filters combine: Awaiting Action keeps four orders, Closed keeps 5005 and 5006, and with
        // status All the Maintenance type leaves only 5008.
        pick(list, R.id.status_filter_button, "Awaiting Action")
        assertEquals(listOf("5002", "5003", "5004", "5010"), shown())
        labelsFit()
        pick(list, R.id.status_filter_button, "Closed")
        assertEquals(listOf("5005", "5006"), shown())
        pick(list, R.id.status_filter_button, "All")
        pick(list, R.id.types_filter_button, "Maintenance")
        assertEquals(listOf("5008"), shown())
        labelsFit()
        pick(list, R.id.types_filter_button, "All Types")
        // a maintenance order matches through the types of its equipment
        pick(list, R.id.eq_types_filter_button, "Refrigerator")
        // Status is still All here, so the closed 5005 is kept alongside the open refrigerator
        // orders.
        assertEquals(listOf("5001", "5003", "5005", "5008"), shown())
        labelsFit()

        // the server closes 5001; pull to refresh shows it closed
        synchronized(backend) { wo(5001).addProperty("status", 2) }
        // With Open and Refrigerator both active, 5001 drops out after the refresh, leaving 5003
        // and 5008.
        pick(list, R.id.status_filter_button, "Open")
        // The refresh is triggered by calling the private mListener of SwipeRefreshLayout, as a
        // pull gesture would.
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppHost.await("the refreshed list") { shown() == listOf("5003", "5008") }

        // A row's root_layout takes the tap that opens the details screen.
        AppHost.rows(list.findViewById(R.id.recycler_view)).first().findViewById<View>(R.id.root_layout).performClick()
        val details = AppHost.nextStarted(list)
        assertEquals(WorkOrderDetailsActivity::class.java.name, details.component!!.className)
    }

    @Test
    fun rowsWithoutAReadableDateShowNone() {
        synchronized(backend) {
            // 5009 loses its date, 5010 gets text no date format reads, and 5008 loses
            // scheduleFrom; each should still get a row.
            wo(5009).remove("modifiedDate")
            wo(5010).addProperty("modifiedDate", "yesterday")
            wo(5008).remove("scheduleFrom")
        }
        open()
        pick(list, R.id.status_filter_button, "All")
        assertEquals(10, shown().size)
        val dates = AppHost.rows(list.findViewById(R.id.recycler_view))
            .associate { it.findViewById<TextView>(R.id.wo_number_text).text.toString() to it.findViewById<TextView>(R.id.wo_date_text).text.toString() }
        // The prefixes stay but no date follows them; 5008 is labelled 'For ' where the other two
        // read 'Since '.
        assertEquals(listOf("Since ", "Since ", "For "), listOf(dates["#5009"], dates["#5010"], dates["#5008"]))
    }

    @Test
    fun aRefreshAfterAnEmptyListShowsTheListAgain() {
        // Moving store 5's orders to store 99 empties the first load; onEach keeps the moved
        // objects so they can be moved back.
        val mine = synchronized(backend) { wos().filter { it.get("storeId").asInt == 5 }.onEach { it.addProperty("storeId", 99) } }
        open()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty_wo_text).visibility)
        synchronized(backend) { mine.forEach { it.addProperty("storeId", 5) } }
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Waits on an adapter rather than a row count; the assertions below then check that the
        // list, the search bar and the empty text switched back.
        AppHost.await("the refreshed list") { list.findViewById<RecyclerView>(R.id.recycler_view).adapter != null }
        assertEquals(8, shown().size)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(R.id.recycler_view, R.id.search_bar_view, R.id.empty_wo_text).map { list.findViewById<View>(it).visibility })
    }

    @Test
    fun theSearchWorksWhenTheServerSendsNoFilters() {
        val intent = viewAllIntent()
        // Copies the dashboard's response with both filter option lists null and replaces the
        // extra, so only the missing filters differ from a normal start.
        intent.putExtra("wo_list", intent.getParcelableExtra<WorkOrdersListResponse>("wo_list")!!.copy(leftFilterOptions = null, rightFilterOptions = null))
        list = Robolectric.buildActivity(WorkOrdersActivity::class.java, intent).setup().get()
        // All ten orders show here, against eight under the Open filter in a normal start.
        assertEquals(10, shown().size)
        list.findViewById<View>(R.id.initialSearchId).performClick()
        search("OVEN")
        assertEquals(listOf("5002", "5007", "5009"), shown())
    }
}

/** Opens the filter popup of [buttonId] on [screen] and taps its [name] entry. */
internal fun pick(screen: Activity, buttonId: Int, name: String) {
    // The popup is the application's latest PopupWindow; its container holds one Button per entry,
    // and first throws if no entry has exactly that text.
    screen.findViewById<View>(buttonId).performClick()
    val popup = shadowOf(AppHost.app).latestPopupWindow.contentView.findViewById<ViewGroup>(R.id.container)
    (0 until popup.childCount).map { popup.getChildAt(it) as Button }.first { it.text == name }.performClick()
}
