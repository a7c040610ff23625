/*
 * Tests the proposal cost review that the add-action screen shows when a work order's quote
 * request is opened from its details, with a backend started per test and sign-in done inside each
 * test. review() builds the details screen, waits for one quote request row and clicks it, then
 * builds the action screen from the for-result intent with the details screen as caller. It
 * returns only once the accept button is shown. The tests cover a partner adding a card and
 * accepting, a store user without a card declining, and leaving before the card arrives without
 * any Rx error reaching the handler.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.addCreditCard.AddCreditCardActivity
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.bridabex.goservice.ui.storeList.StoreListActivity
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import io.reactivex.plugins.RxJavaPlugins

@RunWith(RobolectricTestRunner::class)
class AdditionalCostReviewFragmentTest {
    private lateinit var backend: BackendStandIn

    /**
     * Sign-in is left to each test because the tests sign in as different users.
     */
    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    private fun wo(id: Int) = AppHost.item(backend, "workOrders", "workOrderId", id)

    /** The proposal screen as the details screen of [id] starts it from its quote button. */
    private fun review(id: Int): AddActionActivity {
        val details = Robolectric.buildActivity(WorkOrderDetailsActivity::class.java,
            Intent(AppHost.app, WorkOrderDetailsActivity::class.java).putExtra("work_order_id", id)).setup().get()
        // Exactly one quote request row must appear before it is clicked; a second row would keep
        // the wait from passing.
        AppHost.await("work order $id") { details.findViewById<ViewGroup>(R.id.quote_requests_container).childCount == 1 }
        details.findViewById<ViewGroup>(R.id.quote_requests_container).getChildAt(0).performClick()
        val controller = Robolectric.buildActivity(AddActionActivity::class.java, shadowOf(details).nextStartedActivityForResult.intent)
        shadowOf(controller.get()).setCallingActivity(ComponentName(AppHost.app, WorkOrderDetailsActivity::class.java))
        val review = controller.setup().get()
        // isShown is true only when the button and all its ancestors are visible and attached.
        AppHost.await("the payment card section") { review.findViewById<View>(R.id.accept_button).isShown }
        return review
    }

    @Test
    fun aCardAddedFromTheProposalIsShownAndTheProposalAccepted() {
        // the partner's store 1002 has no card; the proposal of 5002 is for it
        synchronized(backend) { wo(5002).addProperty("storeId", 3) }
        // Signs in as the partner for store 1002 after the order was changed, so the details
        // screen loads the changed order.
        AppHost.signInPartner(backend, "1002")
        val review = review(5002)
        assertEquals(View.VISIBLE, review.findViewById<View>(R.id.add_credit_card_container).visibility)
        review.findViewById<View>(R.id.add_credit_card_container).performClick()
        // The card container starts the card screen for a result, which is answered below.
        val add = shadowOf(review).nextStartedActivityForResult
        assertEquals(AddCreditCardActivity::class.java.name, add.intent.component!!.className)

        // the card screen stores a card, then returns
        synchronized(backend) {
            // A deep copy of the first card, so the existing card stays as it was and only storeId
            // and the last four digits differ.
            val card = backend.state().getAsJsonArray("cards")[0].asJsonObject.deepCopy()
            card.addProperty("storeId", 3); card.getAsJsonObject("card_info").addProperty("lastFourDigits", "1881")
            backend.state().getAsJsonArray("cards").add(card)
        }
        // RESULT_OK with no data; the review should then load the new card and show it ending in
        // 1881.
        shadowOf(review).receiveResult(add.intent, Activity.RESULT_OK, null)
        AppHost.await("the new card") { review.findViewById<TextView>(R.id.credit_card_number).text.toString() == "Visa **** 1881" }
        assertEquals(View.VISIBLE, review.findViewById<View>(R.id.credit_card_container).visibility)

        // the figures add up: subtotal + taxes + fee = total, which the work order's amount then gains
        fun shown(id: Int) = review.findViewById<TextView>(id).text.toString().removePrefix("$").toDouble()
        // Each figure is read as shown with a leading $ dropped, and the total must equal the sum
        // within 0.001.
        assertEquals(shown(R.id.subtotal) + shown(R.id.taxes) + shown(R.id.transaction_fee), shown(R.id.total), 0.001)
        assertEquals("Transaction Fee (5.0%)", review.findViewById<TextView>(R.id.transaction_fee_text).text.toString())
        // Amount taken before accepting, so the check below is that it grew by exactly the shown
        // total.
        val amount = wo(5002).get("amount").asDouble

        review.findViewById<View>(R.id.accept_button).performClick()
        AppHost.await("the accepted proposal") { review.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(review).resultCode)
        assertEquals(9, wo(5002).get("status").asInt)
        assertEquals(amount + shown(R.id.total), wo(5002).get("amount").asDouble, 0.001)
        assertEquals(0, wo(5002).getAsJsonArray("quoteRequests").size())
    }

    @Test
    fun aStoreUserWithoutACardIsToldAndCanDecline() {
        // A deep copy, so orders 5009 and 5002 do not share one quoteRequests array.
        synchronized(backend) { wo(5009).add("quoteRequests", wo(5002).get("quoteRequests").deepCopy()) }
        AppHost.signIn(backend)
        val review = review(5009)
        // Each read of nextStartedActivity removes that intent, so this drains all of them and the
        // null check below only sees one the card click might start.
        while (shadowOf(review).nextStartedActivity != null) Unit
        review.findViewById<View>(R.id.add_credit_card_container).performClick()
        val fragment = review.supportFragmentManager.findFragmentById(R.id.action_fragment_container) as AdditionalCostReviewFragment
        // For this store user the click shows an alert instead of starting the card screen.
        assertTrue(fragment.alertDialog.isShowing)
        assertEquals(null, shadowOf(review).nextStartedActivity)
        review.findViewById<TextView>(R.id.note_edittext).text = "Too expensive"
        review.findViewById<View>(R.id.decline_button).performClick()
        AppHost.await("the declined proposal") { review.isFinishing }
        assertEquals(8, wo(5009).get("status").asInt)
        // Declining must set status 8 and put 16 first in the order's actions.
        assertEquals(16, wo(5009).getAsJsonArray("actions")[0].asInt)
    }

    @Test
    fun leavingTheProposalBeforeItsCardArrivesLeavesNothingRunning() {
        synchronized(backend) { wo(5009).add("quoteRequests", wo(5002).get("quoteRequests").deepCopy()) }
        AppHost.signIn(backend)
        val details = Robolectric.buildActivity(WorkOrderDetailsActivity::class.java,
            Intent(AppHost.app, WorkOrderDetailsActivity::class.java).putExtra("work_order_id", 5009)).setup().get()
        AppHost.await("work order 5009") { details.findViewById<ViewGroup>(R.id.quote_requests_container).childCount == 1 }
        details.findViewById<ViewGroup>(R.id.quote_requests_container).getChildAt(0).performClick()
        val controller = Robolectric.buildActivity(AddActionActivity::class.java, shadowOf(details).nextStartedActivityForResult.intent)
        // what a late answer throws on the main thread would end the app
        val thrown = mutableListOf<Throwable>()
        // Collects Rx errors in thrown instead of the default handling; reset() in finally
        // restores that handling for later tests.
        RxJavaPlugins.setErrorHandler { thrown.add(it) }
        try {
            // the stand-in answers the card request only after the user has left the screen
            synchronized(backend) { controller.setup(); controller.pause().stop().destroy() }
            // About one second of looper runs and real sleeps gives a late reply time to arrive
            // and be handled after the screen is gone.
            repeat(50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            // Compared with an empty list, so a failure prints what was thrown.
            assertEquals(listOf<Throwable>(), thrown)
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
