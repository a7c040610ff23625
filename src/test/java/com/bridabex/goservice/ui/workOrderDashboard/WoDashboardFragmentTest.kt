/*
 * Drives the work-order dashboard inside MainActivity against the backend that AppHost starts,
 * reading what the two lists show row by row. dashboard() opens the screen through the main menu
 * and waits until the fragment holds its list response, so every assertion after it sees loaded
 * lists. It also stores the activity in main, which nextStarted later reads launched intents from.
 * Changes to the backend's JSON state are made under a lock on the backend object before a refresh
 * or a resume asks for the lists again. The tests then poll with AppHost.await until the screen
 * reflects those changes.
 */
package com.bridabex.goservice.ui.workOrderDashboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.ui.workOrders.WorkOrdersActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WoDashboardFragmentTest {
    private lateinit var backend: BackendStandIn

    /**
     * Each test gets its own backend and stops it afterwards, so edits made to its state in one
     * test never reach another.
     */
    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * Order numbers as the rows print them, with the leading '#', in adapter row order.
     */
    private fun numbers(rv: RecyclerView) = AppHost.rows(rv).map { it.findViewById<TextView>(R.id.wo_number_text).text.toString() }

    /**
     * Set by dashboard() or directly by a test; every nextStarted and clickMenuItem call goes
     * through this activity.
     */
    private lateinit var main: MainActivity

    /** The dashboard as the main screen's menu opens it, once its lists have loaded. */
    private fun dashboard(): WoDashboardFragment {
        main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_work_orders)
        lateinit var dash: WoDashboardFragment
        // Polls until the frame holds a WoDashboardFragment whose workOrderListResponse is set;
        // the also call captures the fragment on each pass, so dash is the one that passed the
        // check.
        AppHost.await("the dashboard's lists") {
            (main.supportFragmentManager.findFragmentById(R.id.frame_layout) as? WoDashboardFragment)?.also { dash = it }?.workOrderListResponse != null
        }
        return dash
    }

    @Test
    fun dashboardSplitsEmergenciesAndAwaitingAndLeadsToTheirScreens() {
        val dash = dashboard()
        val view = dash.requireView()
        val emergencies = view.findViewById<RecyclerView>(R.id.emergency_recycler_view)
        val awaiting = view.findViewById<RecyclerView>(R.id.action_recycler_view)
        // Order 5010 is listed both as an emergency and as awaiting action, one row in each list.
        assertEquals(listOf("#5010"), numbers(emergencies))
        assertEquals(listOf("#5010"), numbers(awaiting))
        // Status 10 maps to its display name in the fragment's status map.
        assertEquals("Closed - Unsatisfied", dash.allStatusesMap[10])

        // Satisfactory → the rating screen (type 2); the row → details
        AppHost.rows(awaiting)[0].findViewById<View>(R.id.acceptButton).performClick()
        // The accept button on the first awaiting row launched AddActionActivity with action_type
        // 2 and the order itself as a parcelable; launched intents are read in the order they were
        // started.
        val rate = AppHost.nextStarted(main)
        assertEquals(AddActionActivity::class.java.name, rate.component!!.className)
        assertEquals(2, rate.getIntExtra("action_type", -1))
        assertEquals(5010, rate.getParcelableExtra<WorkOrdersItem>("work_order_object")!!.workOrderId)
        AppHost.rows(awaiting)[0].performClick()
        // A tap on the row itself opens the details screen with the order's id as an int extra.
        val details = AppHost.nextStarted(main)
        assertEquals(WorkOrderDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(5010, details.getIntExtra("work_order_id", -1))

        // The server's order 5009 turns urgent and awaits a quote; pull to refresh shows it in both lists
        synchronized(backend) {
            val wo = AppHost.item(backend, "workOrders", "workOrderId", 5009)
            wo.addProperty("isUrgent", true)
            // 5009 takes 5002's quoteRequests array, which holds one request, so its row later
            // reads '1 proposal awaiting your review'.
            wo.add("quoteRequests", AppHost.item(backend, "workOrders", "workOrderId", 5002).get("quoteRequests"))
        }
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, which runs the same reload a pull gesture would without simulating
        // touch.
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh is asynchronous; two emergency rows means 5009 has been added next to 5010.
        AppHost.await("the refreshed lists") { numbers(emergencies).size == 2 }
        // Sorted so the check does not depend on the order the awaiting list uses.
        assertEquals(listOf("#5009", "#5010"), numbers(awaiting).sorted())
        val quoteRow = AppHost.rows(awaiting).first { it.findViewById<TextView>(R.id.wo_number_text).text == "#5009" }
        assertEquals("1 proposal awaiting your review", quoteRow.findViewById<TextView>(R.id.action_subtitle_text).text.toString())

        shadowOf(main).clickMenuItem(R.id.action_view_all)
        val all = AppHost.nextStarted(main)
        assertEquals(WorkOrdersActivity::class.java.name, all.component!!.className)
        // The list screen receives the dashboard's loaded response as the wo_list extra, here
        // holding 2 orders.
        assertEquals(2, all.getParcelableExtra<com.bridabex.goservice.data.response.WorkOrdersListResponse>("wo_list")!!.workOrders!!.size)
    }

    @Test
    fun aClosedUrgentOrderIsNoEmergencyAndEmptyListsSaySo() {
        // The edits come before dashboard(), so the first load already sees 5010 with status 12
        // and an empty actions array.
        synchronized(backend) {
            val wo = AppHost.item(backend, "workOrders", "workOrderId", 5010)
            wo.addProperty("status", 12); wo.add("actions", com.google.gson.JsonArray())
        }
        val view = dashboard().requireView()
        // With no row for either list, each RecyclerView is hidden and its placeholder text is
        // shown instead.
        assertEquals(View.GONE, view.findViewById<View>(R.id.emergency_recycler_view).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_open_wo).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.action_recycler_view).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.no_awaiting_wo).visibility)
    }

    @Test
    fun aFailedFirstLoadGivesWayToTheListsWhenTheScreenComesBack() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup()
        main = controller.get()
        // Removing the workOrders entry makes the first list request fail; the removed array is
        // kept so it can be put back unchanged.
        val orders = synchronized(backend) { backend.state().remove("workOrders") }   // the server fails once
        shadowOf(main).clickMenuItem(R.id.action_work_orders)
        lateinit var dash: WoDashboardFragment
        // Waits for the fragment's retry button to be on screen, which marks the failed load as
        // handled.
        AppHost.await("the retry") {
            (main.supportFragmentManager.findFragmentById(R.id.frame_layout) as? WoDashboardFragment)?.also { dash = it }?.view?.findViewById<View>(R.id.loading_view_button)?.isShown == true
        }
        synchronized(backend) { backend.state().add("workOrders", orders) }
        // Pausing and resuming the activity is what asks the fragment to load again; no retry
        // button is pressed.
        controller.pause().resume()
        AppHost.await("the lists") { dash.workOrderListResponse != null }
        // Runs pending main-looper work so the lists' visibility reflects the loaded response
        // before isShown is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(dash.requireView().findViewById<View>(R.id.emergency_recycler_view).isShown)
    }
}
