package com.bridabex.goservice.ui.addCreditCard

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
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
class AddCreditCardActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var add: AddCreditCardActivity

    @Before fun setUp() {
        backend = AppHost.startBackend()
        AppHost.signIn(backend)
        add = Robolectric.buildActivity(AddCreditCardActivity::class.java, Intent(AppHost.app, AddCreditCardActivity::class.java)).setup().get()
        AppHost.await("the countries") { add.findViewById<TextView>(R.id.country).text.isNotEmpty() }
    }
    @After fun tearDown() { backend.stop() }

    private fun field(id: Int): EditText = add.findViewById(id)

    private fun pickState(name: String) {
        add.findViewById<View>(R.id.state_container).performClick()
        val states = ShadowDialog.getLatestDialog()
        // Filtering first makes row 0 the matching entry, so the click picks it rather than the
        // list's first item.
        states.findViewById<EditText>(R.id.search_list_edit_text).setText(name)
        states.findViewById<ListView>(R.id.search_list_view).performItemClick(null, 0, 0)
    }

    /** Types a valid card into the form, with [changes] in place of some of its fields. */
    private fun fillCard(vararg changes: Pair<Int, String>) =
        (mapOf(R.id.number_text to "4111111111111111", R.id.expiration_month_text to "12", R.id.expiration_year_text to "30", R.id.cvc_text to "123",
            R.id.name_text to "Dave Diner", R.id.street_text to "7 Colfax Ave", R.id.city_text to "Denver", R.id.zip_text to "80202",
            R.id.phone_text to "3035550100", R.id.email_text to "dave@burger.com") + changes).forEach { (id, text) -> field(id).setText(text) }

    @Test
    fun eachBadFieldIsFlaggedAndNothingIsSent() {
        // Four fields are made bad: month 13, year 19, a six-digit phone and an email with no
        // domain suffix.
        fillCard(R.id.expiration_month_text to "13", R.id.expiration_year_text to "19", R.id.phone_text to "303555", R.id.email_text to "dave@burger")
        val done = add.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_done)
        pickState("Colorado")
        // Done is enabled despite the bad fields, so they are caught on pressing it rather than by
        // disabling it.
        assertTrue(done.isEnabled)
        pickState("None")   // "none" clears the state
        assertEquals("None", add.findViewById<TextView>(R.id.state).text.toString())
        assertFalse(done.isEnabled)
        pickState("Colorado")

        shadowOf(add).clickMenuItem(R.id.action_done)
        assertTrue(add.alertDialog.isShowing)
        val red = ContextCompat.getColor(add, R.color.app_red)
        listOf(R.id.expiration_month_text, R.id.expiration_year_text, R.id.phone_text, R.id.email_text).forEach { assertEquals(red, field(it).currentTextColor) }
        listOf(R.id.number_text, R.id.cvc_text, R.id.name_text, R.id.zip_text).forEach { assertFalse(red == field(it).currentTextColor) }
        // Waiting for pDialog to go away gives any request time to finish before the card count is
        // read.
        AppHost.await("nothing sent") { !add.pDialog.isShowing }
        // Read under the backend's lock, as AppHost.item reads its state.
        assertEquals(1, synchronized(backend) { backend.state().getAsJsonArray("cards").size() })
        field(R.id.expiration_month_text).setText("12")   // an edit clears the flag
        assertFalse(red == field(R.id.expiration_month_text).currentTextColor)
    }

    @Test
    fun choosingAnotherCountryClearsTheStateOfTheFirst() {
        fillCard()
        val done = add.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_done)
        pickState("Colorado")
        assertTrue(done.isEnabled)
        add.findViewById<View>(R.id.country_container).performClick()
        val countries = ShadowDialog.getLatestDialog()
        countries.findViewById<EditText>(R.id.search_list_edit_text).setText("Canada")
        countries.findViewById<ListView>(R.id.search_list_view).performItemClick(null, 0, 0)
        assertEquals("Canada", add.findViewById<TextView>(R.id.country).text.toString())
        assertEquals("", add.findViewById<TextView>(R.id.state).text.toString())
        assertFalse(done.isEnabled)
    }

    @Test
    fun cardTypeIsDetectedAsTheNumberIsTyped() {
        val number = field(R.id.number_text)
        mapOf("4111111111111111" to R.drawable.visa, "5555555555554444" to R.drawable.mastercard,
            "6011111111111117" to R.drawable.discover, "378282246310005" to R.drawable.americanexpress).forEach { (digits, icon) ->
            number.setText("")
            // Digits go in one at a time, as typing would, so detection and spacing run on every
            // partial number.
            digits.forEach { number.append(it.toString()) }
            assertEquals(digits, number.text.toString().replace(" ", ""))
            // compoundDrawables[2] is the right-hand drawable; the digits serve as the failure
            // message.
            assertEquals(digits, icon, shadowOf(number.compoundDrawables[2]).createdFromResId)
        }
        // Appending all 16 digits at once still gives groups of four, so spacing does not depend
        // on typing digit by digit.
        assertEquals("6011 1111 1111 1117", run { number.setText(""); number.append("6011111111111117"); number.text.toString() })
    }
}
