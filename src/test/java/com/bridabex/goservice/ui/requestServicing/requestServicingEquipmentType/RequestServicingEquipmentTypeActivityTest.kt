/*
 * Drives the request-service flow under Robolectric against a BackendStandIn started fresh for
 * each test and stopped after it. Each screen is reached by clicking on the previous one, reading
 * the Intent it started through AppHost.nextStarted and building the next activity from that
 * Intent, so the steps must run in screen order. The requested helper checks the final hand-off to
 * CreateWorkOrderActivity and returns the equipment details it carries. The checks test edits
 * backend items under the backend's lock before any screen loads them.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel.RequestServicingEquipmentModelActivity
import com.bridabex.goservice.ui.requestServicing.requestServicingSerialNumber.RequestServicingSerialNumberActivity
import com.bridabex.goservice.utils.qrScanner.scan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RequestServicingEquipmentTypeActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /** The equipment-type screen, opened from the home screen's "request service" button. */
    private fun openTypes(): RequestServicingEquipmentTypeActivity {
        // MainActivity is built from the signed-in Intent, and idling the main looper lets its
        // pending UI work finish before the request button is clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.request_servicing_new_button).performClick()
        val types = Robolectric.buildActivity(RequestServicingEquipmentTypeActivity::class.java, AppHost.nextStarted(main)).setup().get()
        // The type list loads asynchronously, so rows are read only after the loading wrapper
        // stops reporting loading.
        AppHost.await("the equipment types") { !types.loadingWrapper.isLoading }
        return types
    }

    /**
     * Clicks the container of the first rendered row whose textId view shows exactly text; first
     * throws if no row matches, which fails the test.
     */
    private fun tapRow(activity: Activity, list: Int, text: String, textId: Int) =
        AppHost.rows(activity.findViewById(list)).first { it.findViewById<TextView>(textId).text == text }.findViewById<View>(R.id.container).performClick()

    /** The serial-number screen for [model], tapped on the [models] screen. */
    private fun openSerials(models: Activity, model: String): RequestServicingSerialNumberActivity {
        tapRow(models, R.id.recycler_view, model, R.id.equi_name)
        return Robolectric.buildActivity(RequestServicingSerialNumberActivity::class.java, AppHost.nextStarted(models)).setup().get()
    }

    /**
     * Asserts that the next started Intent targets CreateWorkOrderActivity with quick_request set,
     * then returns its equip_details_data parcel; the !! fails the test if that extra is absent.
     */
    private fun requested(from: Activity): EquipmentDetailsResponse {
        val next = AppHost.nextStarted(from)
        assertEquals(CreateWorkOrderActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("quick_request", false))
        return next.getParcelableExtra("equip_details_data")!!
    }

    /** C6: type (searched) → model → a typed or listed serial, a typed serial of a model with none, and a scan. */
    @Test
    fun requestServiceByTypeModelSerialOrScan() {
        val types = openTypes()
        // The search field must be revealed before it is typed into; "ov" then leaves only the
        // Oven row, so the filter matches part of a name whatever its case.
        types.findViewById<View>(R.id.initialSearchId).performClick()
        types.findViewById<TextView>(R.id.inputSearch).text = "ov"
        assertEquals(listOf("Oven"), AppHost.rows(types.findViewById(R.id.recycler_view)).map { it.findViewById<TextView>(R.id.equi_type).text.toString() })
        tapRow(types, R.id.recycler_view, "Oven", R.id.equi_type)
        val models = Robolectric.buildActivity(RequestServicingEquipmentModelActivity::class.java, AppHost.nextStarted(types)).setup().get()
        AppHost.await("the models") { !models.loadingWrapper.isLoading }
        val listed = openSerials(models, "HeatMaster HM Convection 5")
        // A typed serial is sent even though the model has listed units, and the request carries
        // it with a null storeEquipmentId.
        listed.findViewById<TextView>(R.id.serial_number_custom_text).text = "HM5-NEW"
        listed.findViewById<View>(R.id.nextButton).performClick()
        requested(listed).let { assertEquals("HM5-NEW", it.serialNumber); assertNull(it.storeEquipmentId) }
        // Tapping a listed row sends that unit's serial without its "SN# " prefix, together with
        // its storeEquipmentId, 108.
        tapRow(listed, R.id.recycler_view, "SN# HM5-2001", R.id.serial_number_text)
        requested(listed).let { assertEquals("HM5-2001", it.serialNumber); assertEquals(108, it.storeEquipmentId) }

        // A model with no listed serials still accepts a typed one, and the request then
        // identifies the equipment only by its equipmentModelId, 22.
        val none = openSerials(models, "HeatMaster HM Deck 2")
        none.findViewById<TextView>(R.id.serial_number_custom_text).text = "HMD-9"
        none.findViewById<View>(R.id.nextButton).performClick()
        requested(none).let {
            assertEquals("HMD-9", it.serialNumber); assertNull(it.storeEquipmentId); assertEquals(22, it.equipmentModelId)
        }

        // A scan from the types screen skips the type and model steps and resolves the serial
        // straight to unit 108.
        types.findViewById<View>(R.id.action_scan_qr).performClick()
        scan(types, "HM5-2001")
        assertEquals(108, requested(types).storeEquipmentId)
    }

    /** A type, or a scanned unit, that cannot be serviced says why. */
    @Test
    fun requestServiceChecks() {
        // Both edits are made under the backend's lock and before openTypes, so the screens load
        // the altered records.
        synchronized(backend) {
            AppHost.item(backend, "equipmentTypes", "equipmentTypeId", 3).addProperty("canRequestService", false)
            // Unit 108 is the unit that serial HM5-2001 resolves to in the scan below.
            AppHost.item(backend, "storeEquipment", "storeEquipmentId", 108).addProperty("isRetired", true)
        }
        val types = openTypes()
        tapRow(types, R.id.recycler_view, "Ice Machine", R.id.equi_type)
        // The refusal for a type is asserted immediately after the tap, so it is shown without any
        // wait.
        assertEquals("Service cannot be requested for this equipment type", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        types.findViewById<View>(R.id.action_scan_qr).performClick()
        scan(types, "HM5-2001")
        // The verdict for a scan arrives asynchronously, so the latest dialog's message is polled
        // until it names the retired state.
        AppHost.await("the reason") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString() == "This equipment is retired" }
    }
}
