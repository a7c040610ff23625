/*
 * Drives the equipment search screen as a user would, reached from the dashboard's view-all menu
 * item. It reads what the lists show through small helpers: serial numbers, the filter chip and
 * the search result rows. The tests cover type and manufacturer filtering, prefix text search,
 * warranty and status popups, the add and scan menu items, and the results handed back from a
 * unit's details screen. Backend data is changed under the backend's monitor before the step that
 * depends on it.
 */
package com.bridabex.goservice.ui.equipmentSearch

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection.AddEquipmentTypeActivity
import com.bridabex.goservice.ui.equipmentDashboard.openEquipmentDashboard
import com.bridabex.goservice.utils.qrScanner.scan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.widget.ImageView

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * Returns the controller rather than the activity, so a test can later pause and resume the
     * screen.
     */
    private fun openSearch(): ActivityController<SearchActivity> {
        val main = openEquipmentDashboard(backend)
        shadowOf(main).clickMenuItem(R.id.action_view_all)
        return Robolectric.buildActivity(SearchActivity::class.java, AppHost.nextStarted(main)).setup()
    }

    private fun serials(search: SearchActivity) = AppHost.rows(search.findViewById(R.id.equipment_list_recycle_view))
        .map { it.findViewById<TextView>(R.id.serial_number_text).text.toString() }

    /**
     * Null when the filter container holds no type_text view, as after the cancel button is
     * pressed.
     */
    private fun chip(search: SearchActivity) =
        search.findViewById<View>(R.id.selected_equi_type_container).findViewById<TextView>(R.id.type_text)?.text?.toString()

    /**
     * The text input is revealed by clicking initialSearchId, and that click happens only while it
     * is visible, so a second call reuses the open input.
     */
    private fun type(search: SearchActivity, text: String) {
        search.findViewById<View>(R.id.initialSearchId).let { if (it.visibility == View.VISIBLE) it.performClick() }
        search.findViewById<TextView>(R.id.inputSearch).text = text
    }

    /** The search results as shown: section titles, type and manufacturer names, serial numbers. */
    private fun results(search: SearchActivity) = AppHost.rows(search.findViewById(R.id.search_result_recycle_view)).map { row ->
        listOf(R.id.section_title_text, R.id.title_text, R.id.serial_number_text).firstNotNullOf { row.findViewById<TextView>(it) }.text.toString()
    }

    /** C2: search by text, a type from the grid, add, and a scanned QR code whose text needs encoding. */
    @Test
    fun searchFiltersByTypeAndManufacturerAddsAndScans() {
        val search = openSearch().get()
        // The store starts with two units, listed as HM5-2001 then IW500-2001.
        assertEquals(listOf("SN #HM5-2001", "SN #IW500-2001"), serials(search))

        // Picking a type from the grid sets a chip and narrows the list to units of that type.
        AppHost.rows(search.findViewById(R.id.equipment_types_grid_recycle_view))
            .first { it.findViewById<TextView>(R.id.equip_type_text).text == "Ice Machine" }
            .findViewById<View>(R.id.container).performClick()
        assertEquals("Ice Machine Only", chip(search))
        assertEquals(listOf("SN #IW500-2001"), serials(search))
        // Cancel drops the chip and brings both units back.
        search.findViewById<View>(R.id.cancel_button).performClick()
        assertEquals(null, chip(search))
        assertEquals(2, serials(search).size)

        // Typed text also lists manufacturers, and choosing HeatMaster filters the list the same
        // way a type does.
        type(search, "heat")
        val results = AppHost.rows(search.findViewById(R.id.search_result_recycle_view))
        results.first { it.findViewById<TextView>(R.id.title_text)?.text == "HeatMaster" }
            .findViewById<View>(R.id.button_container).performClick()
        assertEquals("HeatMaster Only", chip(search))
        assertEquals(listOf("SN #HM5-2001"), serials(search))
        // The list keeps exactly one item decoration after its filter has changed.
        assertEquals(1, search.findViewById<RecyclerView>(R.id.equipment_list_recycle_view).itemDecorationCount)

        shadowOf(search).clickMenuItem(R.id.action_add)
        assertEquals(AddEquipmentTypeActivity::class.java.name, AppHost.nextStarted(search).component!!.className)

        // Only unit 109 carries this qrText, so the scanned text must match it character for
        // character to open that unit.
        synchronized(backend) {
            AppHost.item(backend, "storeEquipment", "storeEquipmentId", 109).addProperty("qrText", "GS 109&A#1")
        }
        shadowOf(search).clickMenuItem(R.id.action_search)
        scan(search, "GS 109&A#1")
        // The scan leads straight to the details screen, with unit 109 in equip_details_data.
        assertEquals(109, AppHost.nextStarted(search).getParcelableExtra<EquipDetailsData>("equip_details_data")!!.storeEquipmentId)
    }

    /** Words match from their start: "machine" finds the Ice Machine type and unit, "chine" nothing. */
    @Test
    fun textSearchMatchesTheStartOfAWord() {
        val search = openSearch().get()
        type(search, "machine")
        // Results come in sections, a heading row followed by its matches, so one matching type
        // and one matching unit give four rows.
        assertEquals(listOf("Equipment Types", "Ice Machine", "Equipment", "SN #IW500-2001"), results(search))
        type(search, "chine")
        // "chine" starts no word, so not even a section heading is shown.
        assertEquals(emptyList<String>(), results(search))
    }

    /** "In Warranty" also holds units expiring soon; "Expired" and the status filter narrow further. */
    @Test
    fun statusAndWarrantyFiltersNarrowTheList() {
        val search = openSearch().get()
        // Opens a filter's popup and clicks the option whose tag is the given id; the popup is the
        // latest one the application's shadow recorded.
        fun choose(button: Int, id: Int) {
            search.findViewById<View>(button).performClick()
            shadowOf(AppHost.app).latestPopupWindow.contentView.findViewWithTag<Button>(id).performClick()
        }
        choose(R.id.warranty_filter_button, 2)
        assertEquals(listOf("SN #HM5-2001"), serials(search))
        choose(R.id.warranty_filter_button, 3)
        assertEquals(listOf("SN #IW500-2001"), serials(search))
        // Filters combine: status option 2 applied on top of warranty option 3 leaves no unit.
        choose(R.id.status_filter_button, 2)
        assertEquals(emptyList<String>(), serials(search))
    }

    /** Back from details: after a move the list reloads; a retired unit is marked retired. */
    @Test
    fun backFromDetailsReloadsAfterAMoveAndMarksARetiredUnit() {
        // The controller is kept so the screen can be paused and resumed near the end.
        val controller = openSearch()
        val search = controller.get()
        // Clicks the first listed unit and returns the intent it started, which receiveResult
        // needs to match the result to its request.
        fun openFirst(): Intent {
            AppHost.rows(search.findViewById(R.id.equipment_list_recycle_view))[0].findViewById<View>(R.id.container).performClick()
            return AppHost.nextStarted(search)
        }
        val moved = openFirst()
        // Moving unit 108 to store 6 takes it out of this store, so a reload leaves only
        // IW500-2001.
        synchronized(backend) { AppHost.item(backend, "storeEquipment", "storeEquipmentId", 108).addProperty("storeId", 6) }
        // An OK result with no data is enough to start the reload.
        shadowOf(search).receiveResult(moved, Activity.RESULT_OK, null)
        // The reload goes through the backend, so the check waits for it.
        AppHost.await("the reloaded list") { serials(search) == listOf("SN #IW500-2001") }

        val retired = openFirst()
        // This result names unit 109, now the first row, in equipment_store_id.
        shadowOf(search).receiveResult(retired, Activity.RESULT_OK, Intent().putExtra("equipment_store_id", 109))
        // The retired icon is checked only after a pause and resume.
        controller.pause().resume()
        val icon = AppHost.rows(search.findViewById(R.id.equipment_list_recycle_view))[0].findViewById<ImageView>(R.id.equipment_warranty_status_image)
        // createdFromResId tells which drawable resource the icon was built from.
        assertEquals(R.drawable.ic_equipment_retired, shadowOf(icon.drawable).createdFromResId)
    }
}
