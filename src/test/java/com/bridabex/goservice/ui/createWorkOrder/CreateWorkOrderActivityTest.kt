/*
 * Robolectric tests of the service request form, as a store user fills it in and as a partner
 * reviews requests. ready waits for the form's data before any field is touched. choose drives the
 * date picker and then the time picker that opens after it. Every flow ends in the review screen,
 * which the form starts for a result: submit builds it from that intent, presses submit, and idles
 * the looper until it finishes with RESULT_OK. After that, the tests read the work orders the
 * backend holds. The first test covers complaint type, time-window clamping, camera permission and
 * the photo. The second approves one request and rejects another.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.reviewWorkOrder.ReviewWorkOrderActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.ImagePicker
import com.bridabex.goservice.utils.preferredServiceDateFormatter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CreateWorkOrderActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() {
        backend = AppHost.startBackend()
        // the app's one ImagePicker keeps the photo folder of the first test's app
        ImagePicker::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    @After fun tearDown() { backend.stop() }

    /**
     * The work orders are read under the backend lock. The size and last element of this list are
     * compared before and after a submit.
     */
    private fun wos() = synchronized(backend) { backend.state().getAsJsonArray("workOrders").map { it.asJsonObject as JsonObject } }
    private fun wo(id: Int) = AppHost.item(backend, "workOrders", "workOrderId", id)

    private fun ready(create: CreateWorkOrderActivity) = AppHost.await("the request form") { !create.loadingWrapper.isLoading }

    /** Picks a day [days] ahead at [hour]:[minute] in the date and time pickers the label opens. */
    private fun choose(create: CreateWorkOrderActivity, label: Int, days: Int, hour: Int, minute: Int) {
        Thread.sleep(1000)   // the labels take one tap a second
        create.findViewById<View>(label).performClick()
        // The picker is shown after the click rather than during it, so it is waited for by its
        // tag instead of being looked up at once.
        AppHost.await("the date picker") { create.supportFragmentManager.findFragmentByTag("Datepickerdialog") != null }
        val day = Calendar.getInstance().apply { add(Calendar.DATE, days) }
        val dates = create.supportFragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // Calendar months are zero-based like the picker's, so the fields pass straight through.
        // Calling the listener directly does what pressing OK would do.
        dates.onDateSetListener.onDateSet(dates, day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DATE])
        dates.dismiss()
        // The time picker appears only after a date is set, so the date must be chosen first and
        // the time second.
        AppHost.await("the time picker") { create.supportFragmentManager.findFragmentByTag("Timepickerdialog") != null }
        val times = create.supportFragmentManager.findFragmentByTag("Timepickerdialog") as TimePickerDialog
        times.onTimeSetListener.onTimeSet(times, hour, minute, 0)
        times.dismiss()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The expected label text is built with the formatter the app uses, so the assertions do not
     * depend on its pattern: tomorrow at the given hour, minute 0.
     */
    private fun tomorrowAt(hour: Int) = preferredServiceDateFormatter.format(Calendar.getInstance().apply {
        add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }.time)

    /** Submits the review screen [create] started, and waits until it closes. */
    private fun submit(create: CreateWorkOrderActivity) {
        val next = shadowOf(create).nextStartedActivityForResult
        // The form must start review with request code 1510. Any other code fails here, before the
        // review screen is built.
        assertEquals(1510, next.requestCode)
        val review = Robolectric.buildActivity(ReviewWorkOrderActivity::class.java, next.intent).setup().get()
        review.findViewById<View>(R.id.pay_and_submit_button).performClick()
        // Each poll idles the main looper for half a second so the review screen's posted and
        // delayed work runs. The wait ends once that screen finishes.
        AppHost.await("the submitted request") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); review.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(review).resultCode)
    }

    @Test
    fun aStoreRequestsServiceForItsEquipmentWithAPhotoForTheOwnersReview() {
        // The main screen's getQRInfo resolves the serial as a scan would and starts that unit's
        // details screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        main.getQRInfo("HM5-2001")
        val equipment = Robolectric.buildActivity(EquipmentDetailsActivity::class.java, AppHost.nextStarted(main)).setup().get()
        // The service company row becomes visible only after the details load, so requesting
        // service before that point would act on empty data.
        AppHost.await("the equipment") { equipment.findViewById<View>(R.id.service_company_container).visibility == View.VISIBLE }
        equipment.proceedRequestServicing()
        // The form is opened for a result, so its intent is taken from
        // nextStartedActivityForResult rather than from the plain started list.
        val create = Robolectric.buildActivity(CreateWorkOrderActivity::class.java, shadowOf(equipment).nextStartedActivityForResult.intent).setup().get()
        ready(create)
        // the owner approves this store's requests, so it needs no card
        assertEquals(View.GONE, create.findViewById<View>(R.id.credit_card_container).visibility)
        assertEquals(View.GONE, create.findViewById<View>(R.id.add_credit_card_container).visibility)

        // complaint type: the custom one, with the user's own words
        create.findViewById<View>(R.id.complaint_type_container).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.search_list_view)
        // The custom entry is found by its name. Picking it opens a second dialog for free text.
        val other = (0 until list.adapter.count).first { (list.adapter.getItem(it) as com.bridabex.goservice.data.model.SearchableListObjectModel).name == "Other (describe)" }
        list.performItemClick(null, other, other.toLong())
        // The free-text dialog is cast to the platform AlertDialog, so the test fails here if
        // another dialog is the latest.
        val custom = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        custom.findViewById<EditText>(R.id.problem_type_edittext).setText("Fan grinds")
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the dismissal and the label update run before the label is checked.
        ShadowLooper.idleMainLooper()
        assertEquals("Fan grinds", create.findViewById<TextView>(R.id.complaint_type).text.toString())
        create.findViewById<EditText>(R.id.description_text).setText("Grinding noise at start")

        // dates: a start after 18:00 and an end after 18:00 are moved into tomorrow's 07:00-18:00
        choose(create, R.id.from_date, 3, 19, 0)
        // Picked at 19:00 three days out, the start becomes tomorrow at 07:00, so both the day and
        // the hour are reset.
        assertEquals(tomorrowAt(7), create.findViewById<TextView>(R.id.from_date).text.toString())
        choose(create, R.id.to_date, 3, 19, 30)
        // The end, picked at 19:30 three days out, becomes tomorrow at 18:00, the upper edge of
        // the window.
        assertEquals(tomorrowAt(18), create.findViewById<TextView>(R.id.to_date).text.toString())

        // photo: the camera permission granted from the prompt opens the camera
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.CAMERA)
        create.findViewById<View>(R.id.add_picture_button).performClick()
        AppHost.await("the photo sheet") { create.supportFragmentManager.fragments.any { it is BottomSheetDialogFragment } }
        (create.supportFragmentManager.fragments.first { it is BottomSheetDialogFragment } as BottomSheetDialogFragment).dialog!!.findViewById<View>(R.id.camera_action).performClick()
        // The permission request uses code 0, which the manual onRequestPermissionsResult call
        // below must match.
        assertEquals(0, shadowOf(create).lastRequestedPermission.requestCode)
        // Robolectric records the prompt as a started activity. Draining it here makes the next
        // read return the camera intent.
        shadowOf(create).nextStartedActivityForResult   // the system prompt
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric does not answer permission requests itself, so the grant is reported by hand
        // after the shadow's permission is changed.
        create.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(create).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(1001, camera.requestCode)
        // The camera returns no data intent, and one attachment is still expected on the form.
        shadowOf(create).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals(1, create.attachmentUris.size)

        // contact comes from the store; Next → review → submit
        assertEquals("dave@burger.example", create.findViewById<EditText>(R.id.email_text).text.toString())
        // The test sleeps one second before tapping Next, as choose does before each label tap.
        Thread.sleep(1000)
        create.findViewById<View>(R.id.next_button).performClick()
        // The count is taken just before submitting, so growth by exactly one can be put down to
        // this request.
        val before = wos().size
        submit(create)
        val created = wos().last()
        assertEquals(before + 1, wos().size)
        assertEquals("Fan grinds", created.get("title").asString)
        assertEquals(15, created.get("status").asInt)
        // Attachments are counted by the new work order's id, so exactly one photo must be linked
        // to this request.
        assertEquals(1, synchronized(backend) { backend.state().getAsJsonArray("woAttachments").count { it.asJsonObject.get("workOrderId").asInt == created.get("workOrderId").asInt } })
    }

    @Test
    fun theOwnerApprovesOneRequestAndRejectsAnother() {
        // Work order 5001 is prepared for the reject half. It gets status 15, the status the first
        // test sees on a new store request, and the action list 8, 19.
        synchronized(backend) { wo(5001).addProperty("status", 15); wo(5001).add("actions", JsonArray().apply { add(8); add(19) }) }
        AppHost.signInPartner(backend, "1001")
        // Opens a work order's details, waits for its review button, and follows it into the form
        // in review mode, loaded and ready.
        fun review(id: Int): CreateWorkOrderActivity {
            val details = Robolectric.buildActivity(WorkOrderDetailsActivity::class.java,
                Intent(AppHost.app, WorkOrderDetailsActivity::class.java).putExtra("work_order_id", id)).setup().get()
            AppHost.await("work order $id") { details.findViewById<View>(R.id.review_button).visibility == View.VISIBLE }
            details.findViewById<View>(R.id.review_button).performClick()
            val create = Robolectric.buildActivity(CreateWorkOrderActivity::class.java, shadowOf(details).nextStartedActivityForResult.intent).setup().get()
            ready(create)
            return create
        }

        val approve = review(5004)
        // In review mode the form shows the existing order's number and its contact name, not a
        // blank request.
        assertEquals("5004", approve.findViewById<TextView>(R.id.work_order_number).text.toString())
        assertEquals("Ken Kiosk", approve.findViewById<EditText>(R.id.name_text).text.toString())
        approve.findViewById<View>(R.id.next_button).performClick()
        submit(approve)
        // Approving through review and submit moves 5004 to status 1.
        assertEquals(1, wo(5004).get("status").asInt)

        val reject = review(5001)
        reject.findViewById<View>(R.id.reject_button).performClick()
        // Rejecting asks for confirmation. Only the positive button sends the rejection and closes
        // the form.
        reject.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the rejected request") { reject.isFinishing }
        assertEquals(16, wo(5001).get("status").asInt)
    }
}
