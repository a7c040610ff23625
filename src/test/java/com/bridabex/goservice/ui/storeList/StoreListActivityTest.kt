/*
 * Drives the store list screen under Robolectric against a local backend that setUp starts and
 * tearDown stops for each test. setUp signs in as partner P100 through the sign-in screen, builds
 * the list from the intent that sign-in started, and waits until the recycler holds five items, so
 * every test begins with the stores loaded. Helpers find a row by store number, read a store
 * record from backend state, and lay out the store details list to read a row's description. The
 * tests cover choosing a satellite, resetting the master and store access codes, toggling the
 * settings permission, leaving during a reset, and sharing the code table.
 */
package com.bridabex.goservice.ui.storeList

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.bridabex.goservice.ui.storeDetails.StoreDetailsActivity
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.widget.BrandSwitch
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoreListActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var listController: ActivityController<StoreListActivity>
    /**
     * Reads the controller on each access, so it returns whatever activity listController
     * currently holds.
     */
    private val list get() = listController.get()

    @Before fun setUp() {
        backend = AppHost.startBackend()
        // commit() writes synchronously, so the value is stored before the sign-in screen is built
        // on the next line.
        AppHost.app.prefs.edit().putString("license_agreement_version", "2.1").commit()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        AppHost.fillSignIn(signIn, "P100", "4321", partner = true)
        // The list is built from the intent AppHost.nextStarted returns for the sign-in screen, so
        // it receives the extras sign-in put on it.
        listController = Robolectric.buildActivity(StoreListActivity::class.java, AppHost.nextStarted(signIn)).setup()
        // The adapter is null until the list sets it, and ?. keeps the check false until then; the
        // wait ends only when exactly five items are present.
        AppHost.await("the stores") { list.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 5 }
    }

    @After fun tearDown() { backend.stop() }

    /**
     * Matches by substring of textLabel and takes the first hit; first() throws
     * NoSuchElementException when no row matches, which fails the test.
     */
    private fun row(storeNumber: String): View = AppHost.rows(list.findViewById(R.id.recycler_view))
        .first { it.findViewById<TextView>(R.id.textLabel)?.text?.contains(storeNumber) == true }

    /**
     * Looks up the backend's stores entry whose storeId equals id; it is called anew inside each
     * await so every check repeats the lookup.
     */
    private fun store(id: Int) = AppHost.item(backend, "stores", "storeId", id)

    /** The description the store details list shows on its row titled [title], as laid out on screen. */
    private fun detailRow(details: StoreDetailsActivity, title: String): String? {
        val rows = details.findViewById<ListView>(R.id.list)
        // ListView builds its child views only during layout, so measuring at 1080 wide and up to
        // 20000 tall and then laying out makes the rows exist before getChildAt reads them.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        rows.layout(0, 0, 1080, rows.measuredHeight)
        // Returns null when no laid-out row has that exact title or the matching row has no
        // description view.
        return (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == title }
            ?.findViewById<TextView>(R.id.description)?.text?.toString()
    }

    @Test
    fun pickingASatelliteMakesItTheChosenOne() {
        // The row at this same index is clicked, so the test relies on the recycler showing stores
        // in StoreListSingleton's order; indexOfFirst gives -1 when no store has satellite 1, and
        // the row lookup then fails.
        val at = StoreListSingleton.storeListSingleton.indexOfFirst { it.satelliteNumber == 1 }
        AppHost.rows(list.findViewById(R.id.recycler_view))[at].findViewById<View>(R.id.container).performClick()
        AppHost.await("the list to close") { list.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        // Both numbers are compared as one Pair, so a failure reports store and satellite
        // together.
        assertEquals("1001" to "1", StoreListSingleton.getStoreNumber() to StoreListSingleton.getSatelliteNumber())
    }

    @Test
    fun partnerResetsTheMasterAccessCode() {
        // The footer that holds the master reset button is the last recycler row.
        val footer = AppHost.rows(list.findViewById(R.id.recycler_view)).last()
        footer.findViewById<Button>(R.id.reset_master_access_code).performClick()
        list.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val old = "4321"
        AppHost.await("the new master code") {
            // Reads backend state under its lock and waits until P100's stored password differs
            // from 4321, the code used to sign in; first() throws if P100 is missing.
            synchronized(backend) { backend.state().getAsJsonArray("users").map { it.asJsonObject }.first { it.get("username").asString == "P100" }.get("password").asString != old }
        }
    }

    @Test
    fun storeDetailsResetTheAccessCodeAndAllowSettingsChanges() {
        row("1003").findViewById<View>(R.id.infoIcon).performClick()
        // The intent the info click started is checked first and then used to build the details
        // screen.
        val intent = AppHost.nextStarted(list)
        assertEquals(StoreDetailsActivity::class.java.name, intent.component!!.className)
        val details = Robolectric.buildActivity(StoreDetailsActivity::class.java, intent).setup().get()

        details.findViewById<Button>(R.id.reset_access_code).performClick()
        details.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Record 4 is the one whose accessCode the test expects to move away from 3333.
        AppHost.await("the new access code") { store(4).get("accessCode").asInt != 3333 }
        // ProgressDialog is a subclass of AlertDialog, so it is excluded; otherwise a progress
        // dialog still showing would pass as the reset message.
        AppHost.await("the reset message") { org.robolectric.shadows.ShadowDialog.getLatestDialog().let { it is android.app.AlertDialog && it !is android.app.ProgressDialog } }
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The permission is captured before toggling, so the await below passes on any change and
        // not on a fixed value.
        val allowed = store(4).get("editGoServiceSettings").asBoolean
        details.findViewById<BrandSwitch>(R.id.changeSettingsSwitch).performClick()
        // Runs queued main-looper work so anything the switch click posted happens before the
        // latest dialog is read, here an androidx AlertDialog rather than the platform one above.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.await("the settings permission") { store(4).get("editGoServiceSettings").asBoolean != allowed }
        // Index 3 of store_details_list is the title of the row compared here, and the access code
        // is read as a string to match the text on screen.
        assertEquals(store(4).get("accessCode").asString, detailRow(details, details.resources.getStringArray(R.array.store_details_list)[3]))
    }

    /** Lets the app run a while, the stand-in answering, as a user who has left the screen would. */
    private fun runAWhile() {
        // Runs about 2000 ms of wall time in 20 ms steps, advancing the main looper's clock and
        // also sleeping so backend threads get real time to reply.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }

    /**
     * Checks every dialog shown during the test, not only the latest, for a platform AlertDialog
     * with exactly this message.
     */
    private fun shown(message: String) = ShadowDialog.getShownDialogs().any { it is android.app.AlertDialog && shadowOf(it).message?.toString() == message }

    @Test
    fun leavingDuringAResetShowsNoMessageOnTheClosedScreen() {
        row("1003").findViewById<View>(R.id.infoIcon).performClick()
        val details = Robolectric.buildActivity(StoreDetailsActivity::class.java, AppHost.nextStarted(list)).setup()
        // The stand-in answers only once the user has left both screens.
        synchronized(backend) {
            details.get().findViewById<Button>(R.id.reset_access_code).performClick()
            details.get().alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The details screen is destroyed while the lock is still held, before any reply to
            // its reset can be handled.
            details.pause().stop().destroy()

            AppHost.rows(list.findViewById(R.id.recycler_view)).last().findViewById<Button>(R.id.reset_master_access_code).performClick()
            list.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The list goes the same way after the master reset, and the lock is released only
            // when this block ends.
            listController.pause().stop().destroy()
        }
        // Replies can arrive only now, and the asserts check that neither reset message appeared
        // on the destroyed screens.
        runAWhile()
        assertFalse(shown(list.getString(R.string.this_access_code_has_been_reset)))
        assertFalse(shown(list.getString(R.string.master_has_been_reset)))
    }

    @Test
    fun dismissingTheSettingsQuestionLeavesTheSwitchAsItWas() {
        row("1003").findViewById<View>(R.id.infoIcon).performClick()
        val details = Robolectric.buildActivity(StoreDetailsActivity::class.java, AppHost.nextStarted(list)).setup().get()
        val switch = details.findViewById<BrandSwitch>(R.id.changeSettingsSwitch)
        val was = switch.isChecked
        switch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).cancel()   // as back or a tap outside does
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(was, switch.isChecked)
    }

    @Test
    fun sharingSendsTheAccessCodesTable() {
        // Clicks the share item through the shadow, without opening the options menu.
        shadowOf(list).clickMenuItem(R.id.action_share)
        val share = AppHost.nextStarted(list)
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, share.action)
        val html = share.getStringExtra(android.content.Intent.EXTRA_HTML_TEXT)!!
        assertTrue(html.contains("1002") && html.contains("2222"))
        // Exactly one stream URI must travel with the HTML text.
        assertEquals(1, share.getParcelableArrayListExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!.size)
    }
}
