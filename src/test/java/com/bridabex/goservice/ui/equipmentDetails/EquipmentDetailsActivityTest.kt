/*
 * Robolectric tests of the equipment details screen: what it shows, where its buttons lead, and
 * its more-menu actions (request service, QR codes, retire and move). Every test reaches the
 * screen through openDetails, which opens the dashboard and taps the unit's row in the expiring
 * list, so only units listed there can be opened. Tests change backend records under the backend
 * lock, then call reload before checking the screen again. reload fires the swipe-refresh listener
 * and waits for a new details object. pick opens the more-menu bottom sheet and taps an action by
 * its text.
 */
package com.bridabex.goservice.ui.equipmentDetails

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.ui.equipmentDashboard.openEquipmentDashboard
import com.bridabex.goservice.ui.equipmentHistory.EquipmentHistoryActivity
import com.bridabex.goservice.ui.pdfViewer.PdfViewerActivity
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.widget.ImageView
import android.widget.ListView
import com.bridabex.goservice.data.model.SearchableListObjectModel
import java.time.LocalDate
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EquipmentDetailsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * Defaults to the store user's sign-in and to the unit the dashboard lists as expiring in 45
     * days.
     */
    private fun openDetails(signedIn: Intent = AppHost.signIn(backend), serial: String = "HM5-2001") = openDetails(backend, signedIn, serial)

    /** Taps one of the screen's title buttons (they take clicks on their inner container). */
    private fun tap(ed: Activity, id: Int) = ed.findViewById<View>(id).findViewById<View>(R.id.button_container).performClick()

    private fun text(ed: Activity, id: Int) = ed.findViewById<TextView>(id).text.toString()

    private fun equipment(id: Int) = AppHost.item(backend, "storeEquipment", "storeEquipmentId", id)

    /**
     * Reads the title of the screen's current alert dialog through the AppCompat title id. The !!
     * fails if that dialog has no title view.
     */
    private fun title(ed: EquipmentDetailsActivity) = ed.alertDialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun reload(ed: EquipmentDetailsActivity) {
        // The old details object is kept so the wait can tell, by identity, when a new one has
        // replaced it.
        val before = ed.equipDetails
        // The refresh listener is read from the layout's private mListener field and called
        // directly, so no swipe gesture is needed.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(ed.findViewById(R.id.swipeLayout), "mListener").onRefresh()
        AppHost.await("the reloaded details") { ed.equipDetails !== before }
    }

    /** Chooses [action] on the bottom sheet of the toolbar's "more" button. */
    private fun pick(ed: EquipmentDetailsActivity, action: Int) {
        shadowOf(ed).clickMenuItem(R.id.action_more)
        shadowOf(Looper.getMainLooper()).idle()
        // The latest bottom sheet is used, since each pick can add another one. The action rows
        // are the siblings of the cancel row in its LinearLayout.
        val container = ed.supportFragmentManager.fragments.filterIsInstance<ActionBottomSheet>().last()
            .dialog!!.findViewById<View>(R.id.cancel_action).parent as LinearLayout
        (0 until container.childCount).map { container.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textView)?.text == ed.getString(action) }.performClick()
        // Idling lets the action's dialog or started screen appear before the caller checks for
        // it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** C3: data, warranty, work orders, the buttons, request service and a QR code made and removed. */
    @Test
    fun detailsShowTheUnitAndItsActions() {
        val ed = openDetails()
        assertEquals("HeatMaster HM Convection 5", text(ed, R.id.equip_name_text))
        assertEquals("SN #HM5-2001", text(ed, R.id.serial_number_text))
        assertEquals("45", text(ed, R.id.warranty_remaining_days))
        assertEquals("All (1)", text(ed, R.id.all_work_orders_button))
        // Exactly one open work order row is expected for this unit.
        assertEquals(1, ed.findViewById<ViewGroup>(R.id.open_work_orders_container).childCount)

        tap(ed, R.id.equipment_history_button)
        assertEquals(EquipmentHistoryActivity::class.java.name, AppHost.nextStarted(ed).component!!.className)
        tap(ed, R.id.manuals_videos_button)
        assertEquals(21, AppHost.nextStarted(ed).getIntExtra("work_order_object", -1))
        tap(ed, R.id.customer_support_button)
        assertEquals("care@heatmaster.example", AppHost.nextStarted(ed).getStringExtra("support_email"))
        ed.findViewById<View>(R.id.service_company_phone).performClick()
        // With the call permission held, the phone row starts its intent at once, unlike in the
        // denied test at the end.
        assertEquals("tel:8005550122", AppHost.nextStarted(ed).data.toString())
        ed.findViewById<View>(R.id.service_company_email).performClick()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, AppHost.nextStarted(ed).action)

        pick(ed, R.string.request_service)
        assertEquals(CreateWorkOrderActivity::class.java.name, AppHost.nextStarted(ed).component!!.className)

        pick(ed, R.string.generate_qr_code)
        // The QR image view exists only after the code is generated, so its presence is what the
        // wait checks for.
        AppHost.await("the QR image") { ed.findViewById<View>(R.id.image_view) != null }
        assertTrue(equipment(108).has("qrCodePath"))
        ed.findViewById<View>(R.id.image_view).performClick()
        val pdf = AppHost.nextStarted(ed)
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        // The link is the backend's base URL joined with files/qr-108.pdf, so the file name
        // carries the unit's id, 108.
        assertEquals(backend.url() + "files/qr-108.pdf", pdf.getStringExtra("pdf_link"))

        pick(ed, R.string.remove_qr_code)
        // Removing the code asks for confirmation first, and only the positive button goes on.
        ed.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait needs both changes: the backend record loses qrCodePath and the image container
        // turns INVISIBLE.
        AppHost.await("the QR code removed") { !equipment(108).has("qrCodePath") && ed.findViewById<View>(R.id.qr_image_container).visibility == View.INVISIBLE }
    }

    /** Retiring is refused while a work order is open; then it is confirmed, returned and shown. */
    @Test
    fun retireWaitsForOpenWorkOrdersThenRetiresAndStopsServiceRequests() {
        val ed = openDetails()
        pick(ed, R.string.retire_equipment)
        // While work order 5009 is still open, retiring shows a refusal dialog and the backend
        // record stays unretired.
        assertEquals(ed.getString(R.string.cannot_retire_equipment), title(ed))
        assertFalse(equipment(108)["isRetired"].asBoolean)

        // Moving 5009 to status 12 and reloading is what lets the same action offer a
        // confirmation.
        synchronized(backend) { AppHost.item(backend, "workOrders", "workOrderId", 5009).addProperty("status", 12) }
        reload(ed)
        pick(ed, R.string.retire_equipment)
        ed.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the retired watermark") { ed.findViewById<View>(R.id.retired_watermark).visibility == View.VISIBLE }
        assertTrue(equipment(108)["isRetired"].asBoolean)
        // Retiring sets RESULT_OK with the unit's id, 108, under equipment_store_id.
        assertEquals(Activity.RESULT_OK, shadowOf(ed).resultCode)
        assertEquals(108, shadowOf(ed).resultIntent.getIntExtra("equipment_store_id", -1))

        pick(ed, R.string.request_service)
        // Once the unit is retired, request service shows this message instead of starting the
        // form.
        assertEquals("This equipment is retired", ed.alertDialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** A partner moves a unit to another store, once its work order is closed; the caller reloads. */
    @Test
    fun partnerMovesEquipmentToAnotherStore() {
        // A partner session opens unit FC200-0001, which the later storeId check reads as record
        // 101.
        val ed = openDetails(AppHost.signInPartner(backend, "1001"), "FC200-0001")
        pick(ed, R.string.move_equipment)
        assertEquals(ed.getString(R.string.cannot_move_equipment), title(ed))

        synchronized(backend) { AppHost.item(backend, "workOrders", "workOrderId", 5001).addProperty("status", 12) }
        reload(ed)
        pick(ed, R.string.move_equipment)
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.search_list_view)
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as SearchableListObjectModel).name }
        // Only the other stores are offered, in this order. Index 0 is picked, so the first entry
        // is the target.
        assertEquals(listOf("Restaurant 1002", "Restaurant 1003"), names)
        list.performItemClick(null, 0, 0)
        ed.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the move") { ed.isFinishing }
        // The unit's storeId becomes 3, the store of the first listed entry.
        assertEquals(3, equipment(101)["storeId"].asInt)
        assertEquals(Activity.RESULT_OK, shadowOf(ed).resultCode)
        // Unlike retiring, the move finishes with RESULT_OK and no result intent at all.
        assertEquals(null, shadowOf(ed).resultIntent)
    }

    /** With no work orders left the segment hides; once there are some again it shows. */
    @Test
    fun workOrderSegmentShowsAgainAfterAReload() {
        val ed = openDetails()
        // Setting work order 5009's storeEquipmentId to 0 detaches it, which leaves this unit with
        // no work orders.
        synchronized(backend) { AppHost.item(backend, "workOrders", "workOrderId", 5009).addProperty("storeEquipmentId", 0) }
        reload(ed)
        assertEquals(View.GONE, ed.findViewById<View>(R.id.work_orders_segment).visibility)
        synchronized(backend) { AppHost.item(backend, "workOrders", "workOrderId", 5009).addProperty("storeEquipmentId", 108) }
        reload(ed)
        assertEquals(View.VISIBLE, ed.findViewById<View>(R.id.work_orders_segment).visibility)
        // After reattaching, the single open work order row is drawn again, not doubled.
        assertEquals(1, ed.findViewById<ViewGroup>(R.id.open_work_orders_container).childCount)
    }

    /** 1 to 30 days left is "expiring soon", 31 is valid; expired, and retired above all. */
    @Test
    fun warrantyStatusFollowsRetiredExpiredAndThirtyDays() {
        val ed = openDetails()
        // Sets the expiry that many days from today and sets the retired flag. It then reloads and
        // returns the resource id the status image was made from.
        fun status(days: Long, retired: Boolean = false): Int {
            synchronized(backend) {
                equipment(108).addProperty("warrantyExpirationDate", LocalDate.now().plusDays(days).toString() + "T00:00:00")
                equipment(108).addProperty("isRetired", retired)
            }
            reload(ed)
            return shadowOf(ed.findViewById<ImageView>(R.id.equipment_warranty_status_image).drawable).createdFromResId
        }
        // 30 days is the last warning day and 31 the first valid one. -1 day counts as expired.
        assertEquals(R.drawable.ic_equipment_warning, status(30))
        assertEquals(R.drawable.ic_equipment_valid, status(31))
        assertEquals(R.drawable.ic_equipment_expired, status(-1))
        // An expired unit shows 0 days left, not a negative count.
        assertEquals("0", text(ed, R.id.warranty_remaining_days))
        // Retired outranks a valid warranty when both apply.
        assertEquals(R.drawable.ic_equipment_retired, status(31, retired = true))
    }

    /** Refusing the phone permission says so instead of dialling. */
    @Test
    fun deniedCallPermissionSaysSo() {
        val ed = openDetails()
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.CALL_PHONE)
        ed.findViewById<View>(R.id.service_company_phone).performClick()
        // The click asks for CALL_PHONE alone.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(ed).lastRequestedPermission.requestedPermissions.single())
        // Robolectric does not answer permission requests itself, so the denial is passed back by
        // hand with request code 9.
        ed.onRequestPermissionsResult(9, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        val snack = ed.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(ed.getString(R.string.call_permission_denied), snack.text.toString())
        // Every started intent is drained, and none of them may be a dial intent.
        assertTrue(generateSequence { shadowOf(ed).nextStartedActivity }.none { it.action == Intent.ACTION_DIAL })
    }
}

/** Details of the unit with [serial], opened from its row in the dashboard's expiring list. */
internal fun openDetails(backend: BackendStandIn, signedIn: Intent, serial: String): EquipmentDetailsActivity {
    // The unit is opened through the dashboard, so it must be in the expiring list. first throws
    // otherwise.
    val main = openEquipmentDashboard(backend, signedIn)
    AppHost.rows(main.findViewById(R.id.expiring_recycler_view))
        .first { it.findViewById<TextView>(R.id.serial_number_text).text == "SN #$serial" }
        .findViewById<View>(R.id.container).performClick()
    val ed = Robolectric.buildActivity(EquipmentDetailsActivity::class.java, AppHost.nextStarted(main)).setup().get()
    // The caller gets the screen only once loading ends, so its views hold the unit's data.
    AppHost.await("the details") { !ed.loadingWrapper.isLoading }
    return ed
}
