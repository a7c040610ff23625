/*
 * Exercises the add-action screen as the work order details screen launches it for a result,
 * against a backend signed in during setUp. action() runs a click on the details screen, takes the
 * intent started for result, sets the details screen as caller and sets up the action screen;
 * sheetAction waits for a bottom sheet and clicks an item in its dialog. The tests cover rating a
 * finished order, adding a note and gallery pictures, saving again after a failed upload with one
 * picture removed, and a denied camera permission. Outcomes are checked by reading or counting
 * entries in backend state under its lock.
 */
package com.bridabex.goservice.ui.workOrderActions

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.notesAndPictures.MessagesAndFilesActivity
import com.bridabex.goservice.ui.workOrderDashboard.bottomSheets.AddActionBottomSheetFragment
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.ui.workOrderDetails.openWorkOrder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddActionActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    /**
     * Looks up the workOrders entry whose workOrderId equals id through AppHost.
     */
    private fun wo(id: Int) = AppHost.item(backend, "workOrders", "workOrderId", id)
    /**
     * Counts entries of the named state array whose workOrderId equals id, holding the backend
     * lock while it reads; an entry without workOrderId would throw.
     */
    private fun count(list: String, id: Int) = synchronized(backend) { backend.state().getAsJsonArray(list).count { it.asJsonObject.get("workOrderId").asInt == id } }

    /** The action screen the details screen starts with [click], as started for its result. */
    private fun action(details: WorkOrderDetailsActivity, click: () -> Unit): AddActionActivity {
        click()
        // Takes the next activity the details screen started for a result, so click must start one
        // or this line throws.
        val started = shadowOf(details).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(AddActionActivity::class.java, started)
        // The caller is set before setup(), so it is already in place while the action screen is
        // created, and the result it sets can be read through its shadow.
        shadowOf(controller.get()).setCallingActivity(ComponentName(AppHost.app, WorkOrderDetailsActivity::class.java))
        return controller.setup().get()
    }

    private fun sheetAction(a: androidx.fragment.app.FragmentActivity, id: Int) {
        // Waits until a BottomSheetDialogFragment is among the fragments, since the sheet may not
        // be added yet when the click returns.
        AppHost.await("a bottom sheet") { a.supportFragmentManager.fragments.any { it is BottomSheetDialogFragment } }
        (a.supportFragmentManager.fragments.first { it is BottomSheetDialogFragment } as BottomSheetDialogFragment).dialog!!.findViewById<View>(id).performClick()
    }

    /**
     * The fragment in action_fragment_container is cast to BaseFragment to reach its alertDialog
     * and pDialog.
     */
    private fun fragment(a: AddActionActivity) = a.supportFragmentManager.findFragmentById(R.id.action_fragment_container) as BaseFragment

    @Test
    fun ratingAFinishedOrderSatisfiesOrUnsatisfiesIt() {
        // openWorkOrder, imported from the details package, returns the details screen for order
        // 5010.
        val rateDetails = openWorkOrder(5010)
        val good = action(rateDetails) { rateDetails.findViewById<View>(R.id.satisfactory_button).performClick() }
        // Confirming with no rating set must show an alert asking for one instead of saving.
        good.findViewById<View>(R.id.confirm_button).performClick()
        assertTrue(fragment(good).alertDialog.isShowing)
        assertEquals(good.getString(R.string.please_select_a_rating), fragment(good).alertDialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        Thread.sleep(1000)   // the button takes one tap a second
        // Rating 4 is what the order's stored rating is then expected to be.
        good.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        good.findViewById<EditText>(R.id.note_edittext).setText("Dry now")
        good.findViewById<View>(R.id.confirm_button).performClick()
        AppHost.await("the satisfied order") { good.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(good).resultCode)
        assertEquals(12, wo(5010).get("status").asInt)
        assertEquals(4, wo(5010).get("rating").asInt)

        // The actions array is written under the lock before the details screen opens, so that
        // screen loads order 5009 with it.
        synchronized(backend) { wo(5009).add("actions", com.google.gson.JsonArray().apply { add(12); add(9) }) }
        val badDetails = openWorkOrder(5009)
        val bad = action(badDetails) { badDetails.findViewById<View>(R.id.unsatisfactory_button).performClick() }
        bad.findViewById<EditText>(R.id.note_edittext).setText("Still runs hot")
        bad.findViewById<View>(R.id.confirm_button).performClick()
        AppHost.await("the unsatisfied order") { bad.isFinishing }
        // The unsatisfied path stores status 10 and keeps the typed note as actionNote.
        assertEquals(10, wo(5009).get("status").asInt)
        assertEquals("Still runs hot", wo(5009).get("actionNote").asString)
    }

    @Test
    fun noteAndPicturesAreAddedToTheOrder() {
        val d = openWorkOrder(5009)
        // Counted before saving, so the check is one more note rather than a fixed total.
        val notes = count("woNotes", 5009)
        val note = action(d) { d.findViewById<View>(R.id.add_note_picture_button).performClick(); sheetAction(d, R.id.add_note_action) }
        note.findViewById<EditText>(R.id.note_edittext).setText("Thermostat replaced?")
        note.findViewById<View>(R.id.save_button).performClick()
        AppHost.await("the note") { note.isFinishing }
        assertEquals(notes + 1, count("woNotes", 5009))
        // After saving, the note screen starts the messages and files screen.
        assertEquals(MessagesAndFilesActivity::class.java.name, shadowOf(note).nextStartedActivity.component!!.className)

        // a picture picked from the gallery reaches the fragment through the host and is uploaded
        Thread.sleep(1000)   // the button takes one tap a second
        val picture = action(d) { d.findViewById<View>(R.id.add_note_picture_button).performClick(); sheetAction(d, R.id.add_picture_action) }
        picture.findViewById<View>(R.id.add_picture_button).performClick()
        sheetAction(picture, R.id.gallery_action)
        val pick = shadowOf(picture).nextStartedActivityForResult
        // The gallery pick is started with request code 1000, which receiveResult answers below.
        assertEquals(1000, pick.requestCode)
        // Writes 2048 bytes to a temp file ending in .jpg for the pick result to point to.
        val image = File.createTempFile("oven", ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Delivers the file's URI as a RESULT_OK result; the host passes it to the fragment, which
        // must add one preview row and enable save.
        shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertEquals(1, picture.findViewById<LinearLayout>(R.id.row_content_container).childCount)
        assertTrue(picture.findViewById<View>(R.id.save_button).isEnabled)
        val batches = count("woAttachments", 5009)
        picture.findViewById<View>(R.id.save_button).performClick()
        AppHost.await("the upload") { picture.isFinishing }
        // One save of pictures adds one woAttachments entry for the order.
        assertEquals(batches + 1, count("woAttachments", 5009))
    }

    @Test
    fun aPictureTakenOutAfterAFailedUploadIsNotSentWhenSavedAgain() {
        val d = openWorkOrder(5009)
        val picture = action(d) { d.findViewById<View>(R.id.add_note_picture_button).performClick(); sheetAction(d, R.id.add_picture_action) }
        for (name in listOf("oven", "door")) {
            Thread.sleep(1000)   // the button takes one tap a second
            picture.findViewById<View>(R.id.add_picture_button).performClick()
            sheetAction(picture, R.id.gallery_action)
            val pick = shadowOf(picture).nextStartedActivityForResult
            val image = File.createTempFile(name, ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
            shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        // Both picks must have added a preview row before the failed save.
        assertEquals(2, picture.findViewById<LinearLayout>(R.id.row_content_container).childCount)

        // the server cannot find the order for a moment, so the first upload fails
        val order = wo(5009)
        // Removing the order from backend state makes the next upload fail; the reference is kept
        // so it can be put back.
        synchronized(backend) { backend.state().getAsJsonArray("workOrders").remove(order) }
        picture.findViewById<View>(R.id.save_button).performClick()
        // The failed upload is detected by the progress dialog closing while the screen stays
        // open.
        AppHost.await("the failed upload") { !fragment(picture).pDialog.isShowing }
        assertTrue(!picture.isFinishing)
        // Restored before the retry so the second save can succeed.
        synchronized(backend) { backend.state().getAsJsonArray("workOrders").add(order) }

        // the user takes the first picture out and saves the other one
        picture.findViewById<LinearLayout>(R.id.row_content_container).getChildAt(0).findViewById<View>(R.id.delete_button).performClick()
        val batches = count("woAttachments", 5009)
        Thread.sleep(1000)   // the button takes one tap a second
        picture.findViewById<View>(R.id.save_button).performClick()
        AppHost.await("the upload") { picture.isFinishing }
        assertEquals(batches + 1, count("woAttachments", 5009))
        // The latest woAttachments entry is the one this save added, and its workOrderAttachments
        // must hold only the remaining picture.
        val sent = synchronized(backend) { backend.state().getAsJsonArray("woAttachments").last().asJsonObject }
        assertEquals(1, sent.getAsJsonArray("workOrderAttachments").size())
    }

    @Test
    fun aCameraDeniedInTheSystemPromptIsReported() {
        // Denied in the shadow application before the screen opens, so the camera action finds the
        // permission missing.
        shadowOf(AppHost.app).denyPermissions(Manifest.permission.CAMERA)
        val d = openWorkOrder(5009)
        val picture = action(d) { d.findViewById<View>(R.id.add_note_picture_button).performClick(); sheetAction(d, R.id.add_picture_action) }
        picture.findViewById<View>(R.id.add_picture_button).performClick()
        sheetAction(picture, R.id.camera_action)
        // Hands the fragment the answer a system prompt would give, with request code 0 and CAMERA
        // denied.
        fragment(picture).onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        AppHost.await("the denial message") {
            // The snackbar is looked up in the window's decor view, and ?. keeps the check false
            // until one is shown.
            picture.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == picture.getString(R.string.camera_permission_denied)
        }
    }
}
