/*
 * Robolectric tests of the dashboard's expiring and recently serviced lists, and of where its rows
 * and menu items lead. openEquipmentDashboard, also used by the details and add tests, signs in,
 * opens the main screen, and switches it to the dashboard fragment. It then waits until that
 * fragment holds its equipment response. The tests change backend records under the backend lock
 * before opening the dashboard, or while details are open, and then read the lists' rows.
 */
package com.bridabex.goservice.ui.equipmentDashboard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.equipmentSearch.SearchActivity
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.utils.qrScanner.scan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class EquipmentDashboardFragmentTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /** C1: the dashboard lists what expires soon, opens details, view all, and a scanned code. */
    @Test
    fun dashboardListsExpiringEquipmentOpensDetailsSearchAndScans() {
        val main = openEquipmentDashboard(backend)
        // store 2001: HM5-2001 expires in 45 days; nothing was serviced lately
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_equi_serviced).visibility)
        // single() fails unless exactly one unit is listed as expiring.
        val row = AppHost.rows(main.findViewById(R.id.expiring_recycler_view)).single()
        assertEquals("SN #HM5-2001", row.findViewById<TextView>(R.id.serial_number_text).text.toString())

        row.findViewById<View>(R.id.container).performClick()
        val details = AppHost.nextStarted(main)
        assertEquals(EquipmentDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(108, details.getParcelableExtra<EquipDetailsData>("equip_details_data")!!.storeEquipmentId)
        // meanwhile its warranty ended: back from details with RESULT_OK, the lists reload without it
        synchronized(backend) {
            // The expiry is set long in the past while details are open, to check that a RESULT_OK
            // return makes the dashboard fetch its lists again.
            AppHost.item(backend, "storeEquipment", "storeEquipmentId", 108).addProperty("warrantyExpirationDate", "2000-01-01T00:00:00")
        }
        shadowOf(main).receiveResult(details, Activity.RESULT_OK, null)
        // The empty-state view showing means the reload has finished and the unit has left the
        // list.
        AppHost.await("the reloaded lists") { main.findViewById<View>(R.id.no_equi_expiring).visibility == View.VISIBLE }

        shadowOf(main).clickMenuItem(R.id.action_view_all)
        assertEquals(SearchActivity::class.java.name, AppHost.nextStarted(main).component!!.className)

        shadowOf(main).clickMenuItem(R.id.action_scan)
        // The scanned code resolves to the same unit, 108, that the row opened.
        scan(main, "HM5-2001")
        val scanned = AppHost.nextStarted(main)
        assertEquals(108, scanned.getParcelableExtra<EquipDetailsData>("equip_details_data")!!.storeEquipmentId)
    }

    /** "Expiring soon" holds 1 to 90 days left, soonest first; "recently serviced" the last 30 days. */
    @Test
    fun expiringSoonHoldsOneToNinetyDaysSoonestFirst() {
        // Moves a unit into store 5 with an expiry that many days from today at midnight, with
        // each change made under the backend lock.
        fun move(id: Int, days: Long) = synchronized(backend) {
            AppHost.item(backend, "storeEquipment", "storeEquipmentId", id).apply {
                addProperty("storeId", 5)
                addProperty("warrantyExpirationDate", LocalDate.now().plusDays(days).toString() + "T00:00:00")
            }
        }
        // These are the boundaries: 91 and 0 days are out, 1 and 90 are in. Soonest first puts
        // unit 101 at 1 day before unit 109 at 90 days.
        move(108, 91); move(109, 90); move(101, 1); move(105, 0)
        val main = openEquipmentDashboard(backend)
        fun serials(list: Int) = AppHost.rows(main.findViewById(list)).map { it.findViewById<TextView>(R.id.serial_number_text).text.toString() }
        assertEquals(listOf("SN #FC200-0001", "SN #IW500-2001"), serials(R.id.expiring_recycler_view))
        assertEquals(listOf("SN #FC200-0001"), serials(R.id.serviced_recycler_view))
    }
}

/** Signs the one-store account in and opens the equipment dashboard from the main menu. */
internal fun openEquipmentDashboard(backend: BackendStandIn, signedIn: Intent = AppHost.signIn(backend)): MainActivity {
    // signedIn defaults to the store user's sign-in, so callers such as the details tests can pass
    // a partner session instead.
    val main = Robolectric.buildActivity(MainActivity::class.java, signedIn).setup().get()
    shadowOf(main).clickMenuItem(R.id.action_equipment)
    // as? gives null while another fragment fills the frame, so the wait goes on until the
    // dashboard is attached and has its response.
    AppHost.await("the equipment lists") {
        (main.supportFragmentManager.findFragmentById(R.id.frame_layout) as? EquipmentDashboardFragment)?.equipmentListResponse != null
    }
    return main
}
