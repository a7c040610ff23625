/*
 * Robolectric tests of the add-equipment form, reached the way a user reaches it. The dashboard's
 * view-all item opens search, its add item opens the type list, and a tapped type opens the
 * information form. openAdd builds each activity from the intent the previous one started, and
 * waits on each loading flag so that later lookups find filled lists. choose and date fill the
 * form through its dialogs. The first test submits a unit, reads the stored record, then passes
 * each screen's result back up the chain until search lists the unit. The second test checks that
 * a manufacturer with no models opens no model dialog.
 */
package com.bridabex.goservice.ui.addEquipment.addEquipmentInformation

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.SearchableListObjectModel
import com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection.AddEquipmentTypeActivity
import com.bridabex.goservice.ui.equipmentDashboard.openEquipmentDashboard
import com.bridabex.goservice.ui.equipmentSearch.SearchActivity
import com.google.gson.JsonObject
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AddEquipmentInformationActivityTest {
    /**
     * A new backend is started before each test and stopped after it, so changes such as the model
     * added in the second test do not reach other tests.
     */
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /** Opens the add screen for [type] the way a user does: search screen, add, pick the type. */
    private fun openAdd(type: String): Triple<SearchActivity, AddEquipmentTypeActivity, AddEquipmentInformationActivity> {
        val main = openEquipmentDashboard(backend)
        shadowOf(main).clickMenuItem(R.id.action_view_all)
        // Each screen is built from the intent its predecessor started, so these steps must follow
        // the app's own navigation order.
        val search = Robolectric.buildActivity(SearchActivity::class.java, AppHost.nextStarted(main)).setup().get()
        shadowOf(search).clickMenuItem(R.id.action_add)
        val types = Robolectric.buildActivity(AddEquipmentTypeActivity::class.java, AppHost.nextStarted(search)).setup().get()
        // The type rows exist only after loading ends. Looking them up earlier would make first
        // throw NoSuchElementException.
        AppHost.await("the equipment types") { !types.loadingWrapper.isLoading }
        AppHost.rows(types.findViewById(R.id.recycler_view)).first { it.findViewById<TextView>(R.id.equi_type).text == type }
            .findViewById<View>(R.id.container).performClick()
        val add = Robolectric.buildActivity(AddEquipmentInformationActivity::class.java, AppHost.nextStarted(types)).setup().get()
        AppHost.await("the manufacturers") { !add.loadingWrapper.isLoading }
        return Triple(search, types, add)
    }

    /** Taps [container] and picks [name] in the list dialog it opens. */
    private fun choose(add: Activity, container: Int, name: String) {
        add.findViewById<View>(container).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.search_list_view)
        // The row index is found by matching each adapter item's name, so the pick does not depend
        // on list order. first throws if no item has that name.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as SearchableListObjectModel).name == name }, 0)
    }

    private fun date(add: AddEquipmentInformationActivity, container: Int, day: LocalDate) {
        add.findViewById<View>(container).performClick()
        // Idling runs the work the click posted, so the picker fragment is attached before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        (add.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog).apply {
            // The picker takes a zero-based month while LocalDate's monthValue is one-based, so 15
            // March is passed as (year, 2, 15).
            onDayOfMonthSelected(day.year, day.monthValue - 1, day.dayOfMonth)
            // Selecting the day only moves the picker. Notifying the listener is what hands the
            // date to the form.
            notifyOnDateListener()
            dismiss()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** C5: type, manufacturer, model, serial and warranty dates; the new unit is then listed. */
    @Test
    fun addedEquipmentIsListed() {
        val (search, types, add) = openAdd("Oven")
        choose(add, R.id.manufacturer_container, "HeatMaster")
        // Choosing a manufacturer loads its models behind a progress dialog, and the model list
        // can only be opened once that dialog hides.
        AppHost.await("the models") { !add.pDialog.isShowing }
        choose(add, R.id.model_container, "HM Deck 2")
        add.findViewById<TextView>(R.id.serial_number).text = "HMD-77"
        date(add, R.id.startDateContainer, LocalDate.now().minusDays(10))
        // With only the start date set, the add button stays disabled, so the expiry date is
        // required before submitting.
        assertFalse(add.findViewById<View>(R.id.add_button).isEnabled)
        date(add, R.id.expiryDateContainer, LocalDate.now().plusDays(300))
        add.findViewById<View>(R.id.add_button).performClick()
        AppHost.await("the equipment added") { add.isFinishing }
        // The backend's state is read under the same lock that guards every change the tests make
        // to it.
        val added = synchronized(backend) {
            backend.state().getAsJsonArray("storeEquipment").map { it.asJsonObject }.first { it["serialNumber"].asString == "HMD-77" }
        }
        assertEquals(5, added["storeId"].asInt)
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so any time part the
        // backend stores is ignored.
        assertEquals(LocalDate.now().plusDays(300).toString(), added["warrantyExpirationDate"].asString.take(10))

        // Results are handed back by hand. The form's result goes to the type list, which must
        // then finish. The type list's result goes to search, which must list the new serial.
        shadowOf(types).receiveResult(add.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertTrue(types.isFinishing)
        shadowOf(search).receiveResult(types.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        AppHost.await("the new unit listed") {
            AppHost.rows(search.findViewById(R.id.equipment_list_recycle_view)).any { it.findViewById<TextView>(R.id.serial_number_text).text == "SN #HMD-77" }
        }
    }

    /** A manufacturer with no models leaves the model field with no dialog, not the last one's. */
    @Test
    fun manufacturerWithoutModelsLeavesNoModelDialog() {
        synchronized(backend) {   // FrostCo also makes a dishwasher, whose model is gone before it is picked
            backend.state().getAsJsonArray("models").add(JsonObject().apply {
                addProperty("equipmentModelId", 52); addProperty("equipmentTypeId", 5); addProperty("manufacturerId", 1)
                addProperty("equipmentModelName", "FC Wash")
            })
        }
        // The first manufacturer's models are loaded first, so a model dialog for that
        // manufacturer already exists before the second one is picked.
        val add = openAdd("Dishwasher").third
        choose(add, R.id.manufacturer_container, "HeatMaster")
        AppHost.await("the models") { !add.pDialog.isShowing }
        // Model 52 is removed only after the form has loaded, so choosing its manufacturer now
        // returns an empty model list for this type.
        synchronized(backend) { backend.state().getAsJsonArray("models").removeAll { it.asJsonObject["equipmentModelId"].asInt == 52 } }
        Thread.sleep(1100)   // the manufacturer field takes one tap a second
        choose(add, R.id.manufacturer_container, "FrostCo")
        AppHost.await("the empty model list") { !add.pDialog.isShowing }
        // The latest dialog is kept so the identity check below can tell whether tapping the model
        // field opened any dialog.
        val before: Dialog = ShadowDialog.getLatestDialog()
        add.findViewById<View>(R.id.model_container).performClick()
        // This is a check of identity, not equality: the same object means no new dialog and no
        // re-shown earlier model dialog appeared.
        assertTrue(ShadowDialog.getLatestDialog() === before)
        assertEquals("", add.findViewById<TextView>(R.id.model).text.toString())
    }
}
