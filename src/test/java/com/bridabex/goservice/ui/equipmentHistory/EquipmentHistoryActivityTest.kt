/*
 * Checks the equipment history screen for one unit. Two dated events are written into the
 * backend's JSON state. Then the unit's details screen is opened and its history button pressed,
 * and the history activity is built from the intent that press started. Rows are read before and
 * after the old-to-new button to check both orders.
 */
package com.bridabex.goservice.ui.equipmentHistory

import android.view.View
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.equipmentDetails.openDetails
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class EquipmentHistoryActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /** C4: the history of a unit, newest first, and old to new on request. */
    @Test
    fun historyListsEventsAndSortsThem() {
        // The backend's JSON state is changed only while its monitor is held, as in every test
        // here.
        synchronized(backend) {
            // Ages are days before today. The 300-day-old addition is older than the 5-day-old
            // service, so newest first puts "Serviced" on top.
            for ((what, ago) in listOf("Equipment added" to 300L, "Serviced" to 5L)) {
                backend.state().getAsJsonArray("equipmentHistory").add(JsonObject().apply {
                    addProperty("storeEquipmentId", 108); addProperty("serialNumber", "HM5-2001")
                    addProperty("displayMessage", what); addProperty("actionMessage", what)
                    addProperty("actionDate", LocalDate.now().minusDays(ago).toString() + "T10:00:00"); addProperty("userName", "Store 2001")
                })
            }
        }
        val ed = openDetails(backend, AppHost.signIn(backend), "HM5-2001")
        ed.findViewById<View>(R.id.equipment_history_button).findViewById<View>(R.id.button_container).performClick()
        val history = Robolectric.buildActivity(EquipmentHistoryActivity::class.java, AppHost.nextStarted(ed)).setup().get()
        // Rows are read only after loading ends, since until then the list may still be empty.
        AppHost.await("the history") { !history.loadingWrapper.isLoading }
        assertEquals("SN #HM5-2001", history.findViewById<TextView>(R.id.serial_number_text).text.toString())
        // A local function, so each call reads the rows afresh after the sort button has
        // re-ordered them.
        fun events() = AppHost.rows(history.findViewById(R.id.recycler_view)).map { it.findViewById<TextView>(R.id.equip_status_text).text.toString() }
        assertEquals(listOf("Serviced", "Equipment added"), events())
        history.findViewById<View>(R.id.old_to_new_button).performClick()
        assertEquals(listOf("Equipment added", "Serviced"), events())
    }
}
