/*
 * Tests the maintenance schedule list and a schedule's details screen. openList goes from the main
 * screen's maintenance section to the list, and each details, create or tasks screen is built from
 * the intent the previous click started. Results are passed back by hand through shadows. After
 * each change the test reads the backend's schedule record and the per-type equipment counts the
 * details screen shows. The partner test depends on step order: view the active schedule, activate
 * an inactive one, deactivate it, open its tasks, then go back.
 */
package com.bridabex.goservice.ui.maintenance.schedule

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.maintenance.createSchedule.CreateScheduleActivity
import com.bridabex.goservice.ui.maintenance.scheduleDetails.ScheduleDetailsActivity
import com.bridabex.goservice.ui.maintenance.tasks.MaintenanceTasksActivity
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MaintenanceScheduleActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * Finds a schedule in the backend's schedules array by scheduleId; the tests read its fields
     * after each change.
     */
    private fun schedule(id: Int) = AppHost.item(backend, "schedules", "scheduleId", id)

    /** The schedule list, opened from the main screen's maintenance section. */
    private fun openList(mainIntent: Intent): MaintenanceScheduleActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_maintenance)
        // The idle lets the maintenance section show before its schedule button is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.maintenance_schedule_button).findViewById<View>(R.id.button_container).performClick()
        return Robolectric.buildActivity(MaintenanceScheduleActivity::class.java, AppHost.nextStarted(main)).setup().get()
    }

    /**
     * One entry per equipment-type row in a schedule's details, as the count text reads.
     */
    private fun counts(details: ScheduleDetailsActivity) = AppHost.rows(details.findViewById(R.id.recycler_view))
        .map { it.findViewById<TextView>(R.id.nb_of_equipment_text).text.toString() }

    @Test
    fun scheduleWithoutANameIsListed() {
        // With scheduleName removed, schedule 304 must still be listed: two rows, the second
        // reading "Ice quarterly".
        synchronized(backend) { schedule(304).remove("scheduleName") }
        val rv = openList(AppHost.signIn(backend)).findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.await("the schedules") { rv.adapter?.itemCount == 2 }
        assertEquals("Ice quarterly", AppHost.rows(rv)[1].findViewById<TextView>(R.id.schedule_name_text).text.toString())
    }

    @Test
    fun partnerActivatesAndDeactivatesAScheduleAndSeesItsTasks() {
        synchronized(backend) { AppHost.item(backend, "storeEquipment", "storeEquipmentId", 104).addProperty("isRetired", false) }   // a fryer in use
        val list = openList(AppHost.signInPartner(backend))
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        // Six rows: three recurrence headers, each followed by one schedule.
        AppHost.await("the schedules") { rv.adapter?.itemCount == 6 }
        // Headers at index 0 and 2 leave row 1 for the monthly schedule 302 and row 3 for the
        // quarterly 301.
        val rows = AppHost.rows(rv)
        // one header per recurrence: Monthly (302), Quarterly (301), Yearly (303)
        assertEquals("Monthly Maintenance", rows[0].findViewById<TextView>(R.id.section_title_text).text.toString())
        assertEquals("Quarterly Maintenance", rows[2].findViewById<TextView>(R.id.section_title_text).text.toString())
        // the active schedule's last work order
        rows[3].findViewById<View>(R.id.root_layout).performClick()
        val active = Robolectric.buildActivity(ScheduleDetailsActivity::class.java, AppHost.nextStarted(list)).setup().get()
        // its types with the store's equipment of each: two refrigerators, one ice machine
        assertEquals(listOf("2 pieces of equipment", "1 piece of equipment"), counts(active))
        active.findViewById<View>(R.id.view_last_wo_button).performClick()
        // The last-work-order button passes 5008 as work_order_id.
        assertEquals(5008, AppHost.nextStarted(active).getIntExtra("work_order_id", 0))

        // Row 1 is schedule 302, whose one unit is the fryer put in use above.
        AppHost.rows(rv)[1].findViewById<View>(R.id.root_layout).performClick()
        val details = Robolectric.buildActivity(ScheduleDetailsActivity::class.java, AppHost.nextStarted(list)).setup().get()
        assertEquals(listOf("1 piece of equipment"), counts(details))

        // activate: name and date on the create screen
        shadowOf(details).clickMenuItem(R.id.action_activate)
        val createIntent = AppHost.nextStarted(details)
        val create = Robolectric.buildActivity(CreateScheduleActivity::class.java, createIntent).setup().get()
        create.findViewById<EditText>(R.id.schedule_name_text).setText("Fryer monthly")
        create.findViewById<TextView>(R.id.first_occurrence_date).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = create.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // January of next year is always in the future, whatever today is.
        val year = Calendar.getInstance().get(Calendar.YEAR) + 1
        // The day is selected and then the dialog's OK is pressed, which is what hands the date to
        // the create screen.
        picker.onDayOfMonthSelected(year, Calendar.JANUARY, 15)
        picker.dialog!!.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        shadowOf(create).clickMenuItem(R.id.action_activate)
        // The create screen's result intent is handed to details along with the intent that
        // started it.
        shadowOf(details).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).resultIntent)
        AppHost.await("the schedule activated") { details.isActivated }
        // The backend now holds status 1, the new name and a next occurrence on the chosen day.
        assertEquals(1, schedule(302)["statusId"].asInt)
        assertEquals("Fryer monthly", schedule(302)["storeScheduleName"].asString)
        assertTrue(schedule(302)["nextOcurrence"].asString.startsWith("$year-01-15"))
        assertEquals(listOf("1 piece of equipment"), counts(details))

        // deactivate, confirmed
        shadowOf(details).clickMenuItem(R.id.action_activate)
        // Deactivating asks first, and the positive button confirms.
        details.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the schedule deactivated") { !details.isActivated }
        assertEquals(0, schedule(302)["statusId"].asInt)
        // The equipment count is the same whether the schedule is active or not.
        assertEquals(listOf("1 piece of equipment"), counts(details))

        // the equipment row opens its tasks
        AppHost.rows(details.findViewById(R.id.recycler_view))[0].findViewById<View>(R.id.root_layout).performClick()
        // The equipment row opens the tasks screen, whose first task must be "Filter oil".
        val tasksIntent: Intent = AppHost.nextStarted(details)
        val tasks = Robolectric.buildActivity(MaintenanceTasksActivity::class.java, tasksIntent).setup().get()
        val taskRows = AppHost.rows(tasks.findViewById(R.id.recycler_view))
        assertEquals("Filter oil", taskRows[0].findViewById<TextView>(R.id.task_name_text).text.toString())

        // back reports the change, so the list reloads
        details.onBackPressed()
        // Having changed the schedule, details finishes with OK when going back.
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)
    }
}
