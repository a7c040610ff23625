/*
 * Follows a work order's details screen into its work log and related equipment screens, building
 * each from the intent the previous screen started, against a backend signed in during setUp. The
 * test waits for work order 5008 to load, checks the two task counters in the work log, and opens
 * the second task's details. It then opens the first related equipment row and inspects the parcel
 * handed to the equipment details screen.
 */
package com.bridabex.goservice.ui.workLog

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.relatedEquipment.RelatedEquipmentActivity
import com.bridabex.goservice.ui.workLogDetails.WorkLogDetailsActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkLogActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    @Test
    fun maintenanceTasksAndRelatedEquipmentLeadToTheirDetails() {
        val details = Robolectric.buildActivity(WorkOrderDetailsActivity::class.java,
            Intent(AppHost.app, WorkOrderDetailsActivity::class.java).putExtra("work_order_id", 5008)).setup().get()
        // Waits for the work log button to turn visible, taken as the sign that order 5008 has
        // loaded.
        AppHost.await("work order 5008") { details.findViewById<View>(R.id.work_log_button).visibility == View.VISIBLE }
        // Each entry button is a group whose inner button_container receives the click.
        fun open(button: Int) = details.findViewById<ViewGroup>(button).findViewById<View>(R.id.button_container).performClick()

        open(R.id.work_log_button)
        val log = Robolectric.buildActivity(WorkLogActivity::class.java, AppHost.nextStarted(details)).setup().get()
        val tasks = AppHost.rows(log.findViewById(R.id.recycler_view))
        // The second row, showing 0/1, is the one opened next, and its task is expected to show as
        // not done with the requires-service text visible.
        assertEquals(listOf("1/1", "0/1"), tasks.map { it.findViewById<TextView>(R.id.equip_tasks_text).text.toString() })
        tasks[1].findViewById<View>(R.id.container).performClick()
        val task = Robolectric.buildActivity(WorkLogDetailsActivity::class.java, AppHost.nextStarted(log)).setup().get()
        assertEquals("Check door gaskets", task.findViewById<TextView>(R.id.task_name_text).text.toString())
        assertEquals(task.getString(R.string.not_done), task.findViewById<TextView>(R.id.task_status_text).text.toString())
        assertEquals(View.VISIBLE, task.findViewById<View>(R.id.requires_service_text).visibility)

        Thread.sleep(1000)   // the buttons take one tap a second
        open(R.id.related_equipment_button)
        // Built from the intent the details screen started, so the details screen is reused
        // instead of being rebuilt.
        val related = Robolectric.buildActivity(RelatedEquipmentActivity::class.java, AppHost.nextStarted(details)).setup().get()
        AppHost.rows(related.findViewById(R.id.recycler_view))[0].findViewById<View>(R.id.container).performClick()
        val equipment = AppHost.nextStarted(related)
        assertEquals(EquipmentDetailsActivity::class.java.name, equipment.component!!.className)
        // EquipDetailsData travels as a Parcelable extra, and the first related row must carry
        // equipment 101 of store 1001.
        val data = equipment.getParcelableExtra<EquipDetailsData>("equip_details_data")!!
        assertEquals(101, data.storeEquipmentId)
        assertEquals("1001", data.storeNumber)
    }
}
