/*
 * Checks the support chat form reached from the main screen's help menu, with a local backend
 * started and stopped around the test. The test signs in, opens chat, expects the location field
 * prefilled with 2001, submits an invalid form to see an error on each field, then submits a valid
 * one. It then reads the user, user properties, sent messages and conversation options recorded by
 * the chat SDK instance to confirm what the form sent.
 */
package com.bridabex.goservice.ui.supportChat

import android.os.Looper
import android.widget.EditText
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivity
import com.freshchat.consumer.sdk.Freshchat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportChatActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    @Test
    fun checkedFormStartsATaggedChatForTheUser() {
        // AppHost.signIn returns the intent the main screen is built from.
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.signIn(backend)).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_help_support)
        // Idles the main looper so the help menu's work settles before the chat item is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(main).clickMenuItem(R.id.action_chat)   // no unread messages: the form opens
        val chat = Robolectric.buildActivity(SupportChatActivity::class.java, AppHost.nextStarted(main)).setup().get()
        fun field(id: Int) = chat.findViewById<EditText>(id)
        assertEquals("2001", field(R.id.locationText).text.toString())

        field(R.id.emailText).setText("dave@burger")
        shadowOf(chat).clickMenuItem(R.id.action_start_chat)
        // The first submit has a malformed email and three empty fields, and all four errors are
        // checked, so validation marks every bad field in one pass.
        assertEquals(chat.getString(R.string.error_invalid_email), field(R.id.emailText).error.toString())
        listOf(R.id.nameText, R.id.phoneText, R.id.textMessage).forEach { assertEquals(chat.getString(R.string.error_field_required), field(it).error.toString()) }
        val freshchat = Freshchat.getInstance(AppHost.app)
        // Counts earlier messages so the check below is relative to this test's single send.
        val sentBefore = freshchat.sentMessages.size

        field(R.id.emailText).setText("dave@burger.example")
        field(R.id.nameText).setText("Dave Van Diner")
        field(R.id.phoneText).setText("3035550105")
        field(R.id.textMessage).setText("The fryer alarm keeps ringing")
        shadowOf(chat).clickMenuItem(R.id.action_start_chat)

        val user = freshchat.user
        // A three-word name gives its first word as firstName and the remaining two words as
        // lastName.
        assertEquals(listOf("Dave", "Van Diner", "dave@burger.example", "3035550105"), listOf(user.firstName, user.lastName, user.email, user.phone))
        assertEquals("2001", freshchat.userProperties["storeNumber"])
        assertEquals(sentBefore + 1, freshchat.sentMessages.size)
        val message = freshchat.sentMessages.last()
        assertEquals("goservicemain", message.tag)
        assertEquals("The fryer alarm keeps ringing", message.message)
        // The same tag set on the sent message is expected among the conversation options.
        assertEquals(listOf("goservicemain"), freshchat.shownConversationOptions.tags)
    }
}
