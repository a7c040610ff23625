/*
 * Robolectric tests open a work order's notes and pictures screen and check how notes and picture
 * batches are ordered, filtered and shown. Each test starts a backend, signs in and edits its
 * notes and attachments under its lock. It then opens work order 5003 and follows the messages and
 * files button. Rows are compared through content(), one compact string per row.
 */
package com.bridabex.goservice.ui.notesAndPictures

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.workOrderDetails.openWorkOrder
import com.bridabex.goservice.ui.workOrders.pick
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesAndFilesActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    private fun rows(a: MessagesAndFilesActivity) = AppHost.rows(a.findViewById(R.id.recycler_view))

    /**
     * Turns a row into its title, a colon, then the note text when the text view is visible,
     * otherwise the number of thumbnails in the content strip; a note gives MESSAGE:Seal holds and
     * a batch of two pictures gives PHOTOS:2.
     */
    private fun content(row: View) = row.findViewById<TextView>(R.id.row_title).text.toString() + ":" +
        if (row.findViewById<View>(R.id.row_content_text).visibility == View.VISIBLE) row.findViewById<TextView>(R.id.row_content_text).text
        else row.findViewById<ViewGroup>(R.id.row_content_container).childCount

    @Test
    fun notesAndPicturesAreListedNewestFirstAndFiltered() {
        // a note written two days after the pictures
        synchronized(backend) {
            // The pictures are dated below; this note is two days later, so it must be listed
            // above them.
            val note = JsonObject(); note.addProperty("workOrderId", 5003); note.addProperty("note", "Seal holds")
            note.addProperty("insertedDate", "2099-01-03T10:00:00"); note.addProperty("insertedByName", "Dave Diner")
            backend.state().getAsJsonArray("woNotes").add(note)
            // and one without a date
            backend.state().getAsJsonArray("woNotes").add(JsonObject().apply { addProperty("workOrderId", 5003); addProperty("note", "Undated") })
            // Dating the picture batch fixes its place relative to the new note in the expected
            // order.
            AppHost.item(backend, "woAttachments", "workOrderId", 5003).addProperty("insertedDate", "2099-01-01T10:00:00")
        }
        val details = openWorkOrder(5003)
        details.findViewById<ViewGroup>(R.id.messages_and_files_button).findViewById<View>(R.id.button_container).performClick()
        val files = Robolectric.buildActivity(MessagesAndFilesActivity::class.java, AppHost.nextStarted(details)).setup().get()
        // The adapter stays empty until the load returns, so the test waits for the first rows.
        AppHost.await("the notes and pictures") { files.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }

        // Newest first, with the note that has no date placed last.
        assertEquals(listOf("MESSAGE:Seal holds", "PHOTOS:2", "MESSAGE:Please check the seal tonight", "MESSAGE:Undated"), rows(files).map { content(it) })
        // Selecting Pictures keeps only the batch; selecting Notes keeps the three notes in their
        // same order.
        pick(files, R.id.attachments_filter_button, "Pictures")
        assertEquals(listOf("PHOTOS:2"), rows(files).map { content(it) })
        pick(files, R.id.attachments_filter_button, "Notes")
        assertEquals(listOf("MESSAGE:Seal holds", "MESSAGE:Please check the seal tonight", "MESSAGE:Undated"), rows(files).map { content(it) })

        // a thumbnail opens the picture full screen
        pick(files, R.id.attachments_filter_button, "All Attachments")
        (rows(files)[1].findViewById<ViewGroup>(R.id.row_content_container)).getChildAt(1).performClick()
        // After filtering back to all, clicking the batch row's second thumbnail starts the
        // full-screen image screen carrying the uploader's name.
        val full = AppHost.nextStarted(files)
        assertEquals(ImageFullScreenActivity::class.java.name, full.component!!.className)
        assertEquals("CoolFix Services", full.getStringExtra("imageUploader"))
    }

    @Test
    fun aPictureBatchWithoutItsListShowsAnEmptyStrip() {
        // Removing the batch's attachment list must not break the row: it still appears, with zero
        // thumbnails.
        synchronized(backend) { AppHost.item(backend, "woAttachments", "workOrderId", 5003).remove("workOrderAttachments") }
        val details = openWorkOrder(5003)
        details.findViewById<ViewGroup>(R.id.messages_and_files_button).findViewById<View>(R.id.button_container).performClick()
        val files = Robolectric.buildActivity(MessagesAndFilesActivity::class.java, AppHost.nextStarted(details)).setup().get()
        AppHost.await("the notes and pictures") { files.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }
        pick(files, R.id.attachments_filter_button, "Pictures")
        assertEquals(listOf("PHOTOS:0"), rows(files).map { content(it) })
    }
}
