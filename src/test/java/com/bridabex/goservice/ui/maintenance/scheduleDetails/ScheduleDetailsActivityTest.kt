/*
 * A Robolectric test walks from the main screen to one maintenance schedule's details and makes
 * the backend refuse the first activation. It then retries from the error snackbar and checks that
 * the retry activates the schedule rather than asking to deactivate it, and that the toolbar keeps
 * a single menu item. A fresh backend is started before each test and stopped after it. Between UI
 * steps the test edits the backend's JSON state to steer what the server answers.
 */
package com.bridabex.goservice.ui.maintenance.scheduleDetails

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.maintenance.schedule.MaintenanceScheduleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleDetailsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * Finds the record with this scheduleId in the backend's schedules; changing its fields in
     * place is how the test changes what the server answers next.
     */
    private fun schedule(id: Int) = AppHost.item(backend, "schedules", "scheduleId", id)

    @Test
    fun failedActivationIsRetriedAsAnActivationAndTheMenuStaysSingle() {
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signInPartner(backend)).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_maintenance)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.maintenance_schedule_button).findViewById<View>(R.id.button_container).performClick()
        val list = Robolectric.buildActivity(MaintenanceScheduleActivity::class.java, AppHost.nextStarted(main)).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recycler_view)
        // The list loads asynchronously, so a row can only be clicked once all six schedules are
        // bound.
        AppHost.await("the schedules") { rv.adapter?.itemCount == 6 }
        // The second row opens the details screen; the later steps assume it shows schedule 302.
        AppHost.rows(rv)[1].findViewById<View>(R.id.root_layout).performClick()
        val details = Robolectric.buildActivity(ScheduleDetailsActivity::class.java, AppHost.nextStarted(list)).setup().get()

        // the server refuses the first activation (the schedule is briefly not this store's)
        synchronized(backend) { schedule(302).addProperty("storeId", 99) }
        // Activating first opens a creation screen; the result delivered below answers it as a
        // filled form would, with a name and an occurrence date.
        shadowOf(details).clickMenuItem(R.id.action_activate)
        val createIntent = AppHost.nextStarted(details)
        val result = Intent().putExtra("schedule_name", "Fryer monthly").putExtra("schedule_occurrence_date", "2030-01-15T00:00")
        shadowOf(details).receiveResult(createIntent, Activity.RESULT_OK, result)
        // The snackbar's action view exists only once the refused request has surfaced as an error
        // with a retry.
        AppHost.await("the error's retry") { details.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        // Giving the schedule back to store 1 before the retry lets the second attempt succeed.
        synchronized(backend) { schedule(302).addProperty("storeId", 1) }
        details.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()

        // A retry sent down the deactivation path would show this confirmation dialog instead of
        // activating.
        assertFalse(details.alertDialog.isShowing)   // no deactivation confirmation
        AppHost.await("the schedule activated") { details.isActivated }
        assertEquals(1, schedule(302)["statusId"].asInt)
        AppHost.await("the menu redrawn") { details.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_activate)?.title.toString() == details.getString(R.string.deactivate) }
        // Redrawing the menu after activation must replace the activate item, not add a second
        // one.
        assertEquals(1, details.findViewById<Toolbar>(R.id.toolbar).menu.size())
    }
}
