/*
 * A Robolectric test opens the notifications screen for the signed-in store and checks the one
 * listed message. It then marks the message seen from the row's context menu and waits until the
 * backend records the new status.
 */
package com.bridabex.goservice.ui.notifications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend(); AppHost.signIn(backend) }
    @After fun tearDown() { backend.stop() }

    @Test
    fun listsTheStoresNotificationsAndMarksOneSeen() {
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Loading is asynchronous; the store has exactly one notification.
        AppHost.await("notifications") { list.adapter?.itemCount == 1 }
        val row = AppHost.rows(list)[0]
        assertEquals("Work order #5010 is fixed, please confirm", row.findViewById<TextView>(R.id.notif_message_text).text.toString())

        row.findViewById<View>(R.id.notif_layout).showContextMenu()
        // The context menu appears as an alert dialog, and its first item is the action expected
        // to mark the notification seen.
        shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).clickOnItem(0)
        // The backend's record for notification 4 is read under its lock until its status becomes
        // 2.
        AppHost.await("the status update") {
            synchronized(backend) { AppHost.item(backend, "notifications", "notificationId", 4).get("notificationStatusId").asInt == 2 }
        }
    }
}
