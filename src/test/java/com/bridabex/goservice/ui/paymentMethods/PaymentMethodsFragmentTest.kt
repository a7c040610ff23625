/*
 * Robolectric tests open the payment methods page of the main screen, add and then change a
 * store's card through the add-card screen, and retry a failed load. addCard fills every form
 * field, picks a state from the searchable list, saves and accepts the success alert. It then
 * hands the finished screen's result back to the main screen. listedCard waits until the list
 * holds just the expected masked card.
 */
package com.bridabex.goservice.ui.paymentMethods

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.addCreditCard.AddCreditCardActivity
import com.bridabex.goservice.ui.main.MainActivity
import com.google.gson.JsonArray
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

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsFragmentTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    private fun openPayments(mainIntent: Intent): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_payment_methods)
        // Idling the main looper lets the page switch run before the caller looks for its views.
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** Fills the card form as a user would, then presses Done and accepts the success alert. */
    private fun addCard(main: MainActivity, startedForCard: Intent, number: String, state: String) {
        val add = Robolectric.buildActivity(AddCreditCardActivity::class.java, startedForCard).setup().get()
        // Waits for the country field, filled from a request, before typing into the form.
        AppHost.await("the countries") { add.findViewById<TextView>(R.id.country).text.isNotEmpty() }
        mapOf(R.id.number_text to number, R.id.expiration_month_text to "12", R.id.expiration_year_text to "30", R.id.cvc_text to "123",
            R.id.name_text to "Bob Builder", R.id.street_text to "5 Bedford Ave", R.id.city_text to "Brooklyn", R.id.zip_text to "11211",
            R.id.phone_text to "7185550103", R.id.email_text to "bob@burger.example").forEach { (id, text) -> add.findViewById<EditText>(id).setText(text) }
        add.findViewById<View>(R.id.state_container).performClick()
        // The state field opens a searchable list dialog; typing the name narrows it so the first
        // item is that state.
        val states = ShadowDialog.getLatestDialog()
        states.findViewById<EditText>(R.id.search_list_edit_text).setText(state)
        states.findViewById<ListView>(R.id.search_list_view).performItemClick(null, 0, 0)
        shadowOf(add).clickMenuItem(R.id.action_done)
        // Saving is asynchronous; the success alert shows once the request has completed.
        AppHost.await("the card saved") { add.alertDialog.isShowing }
        add.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(add.isFinishing)
        // Robolectric does not deliver activity results by itself, so the finished screen's result
        // code and intent are passed to the main screen by hand.
        shadowOf(main).receiveResult(startedForCard, shadowOf(add).resultCode, shadowOf(add).resultIntent)
    }

    private fun listedCard(main: MainActivity, expected: String) {
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view)
        AppHost.await("the card $expected listed") {
            // Waits until exactly one row shows the masked number, e.g. a card ending 1111 listed
            // as Visa **** 1111.
            rv.adapter?.itemCount == 1 && AppHost.rows(rv).firstOrNull()?.findViewById<TextView>(R.id.credit_card_number)?.text.toString() == expected
        }
    }

    @Test
    fun partnerAddsACardThenChangesIt() {
        val main = openPayments(AppHost.signInPartner(backend, "1002"))
        AppHost.await("no card yet") { main.findViewById<View>(R.id.add_container).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.add_button).performClick()
        addCard(main, AppHost.nextStarted(main), "4111111111111111", "New York")
        listedCard(main, "Visa **** 1111")

        AppHost.rows(main.findViewById(R.id.recycler_view))[0].findViewById<View>(R.id.change_button).performClick()
        val change = AppHost.nextStarted(main)
        // The change button starts the same form, flagged as a card change.
        assertTrue(change.getBooleanExtra("change_card", false))
        addCard(main, change, "5555555555554444", "Texas")
        listedCard(main, "MasterCard **** 4444")
        // After the change exactly one card remains for store 3, carrying the new billing state.
        val cards = synchronized(backend) { backend.state().getAsJsonArray("cards").filter { it.asJsonObject["storeId"].asInt == 3 } }
        assertEquals(1, cards.size)
        assertEquals("Texas", cards[0].asJsonObject["billing_address"].asJsonObject["state"].asString)
        assertFalse(cards.toString().contains("5555555555554444"))   // only the last four digits are kept
    }

    @Test
    fun failedLoadIsRetriedForTheSameStore() {
        // Removing the cards collection makes the first load fail; it is put back before the retry
        // so the second request succeeds.
        val cards: JsonArray = synchronized(backend) { backend.state().remove("cards").asJsonArray }   // the server fails once
        val main = openPayments(AppHost.signIn(backend))
        val retry = main.findViewById<View>(R.id.loading_view_button)
        AppHost.await("the retry") { retry.isShown }
        synchronized(backend) { backend.state().add("cards", cards) }
        retry.performClick()
        // The visible add panel shows that the retry reached a successful load with no cards.
        AppHost.await("the empty list") { main.findViewById<View>(R.id.add_container).visibility == View.VISIBLE }
    }
}
