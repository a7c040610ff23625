/*
 * Collects a support request from a form and, when the toolbar menu's start-chat action is chosen,
 * sends it to a Freshchat conversation. onCreate fills the toolbar title and location field from
 * the chosen store in StoreListSingleton, and wires throttled toolbar clicks to goHome.
 * validateForm reads every field and flags each invalid one. Only when no field failed and the
 * network is available does it call openFreshdeskChat. That method updates the Freshchat user and
 * its properties, sends the message under a tag, and opens the conversation list filtered by that
 * same tag.
 */
package com.bridabex.goservice.ui.supportChat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.freshchat.consumer.sdk.ConversationOptions
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatMessage
import com.freshchat.consumer.sdk.FreshchatUser
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.isNetworkAvailable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showSnack
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import kotlinx.android.synthetic.main.activity_support_chat.*
import kotlinx.android.synthetic.main.toolbar_custom_with_menu.*
import java.util.concurrent.TimeUnit

class SupportChatActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)
        setContentView(
            R.layout.activity_support_chat,
            false,
            true,
            R.layout.toolbar_custom_with_menu,
            false
        )
        setHomeButtonEnabled()

        // Falls back to an empty title when no store has been chosen or it has no key.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        // throttleFirst passes only the first click within each SHORT_THROTTLE_DURATION
        // millisecond window, so a double tap calls goHome once.
        compositeDisposable.add(
            toolbar_image.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )
        compositeDisposable.add(
            toolbar_title.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )

        facility_type_text.text = getFacilityType(this.prefs)
        // The hint is the location_number format string filled with the facility type; the store
        // key set below overrides it when present.
        locationText.hint = String.format(getString(R.string.location_number), getFacilityType(this.prefs))
        // mark store number
        locationText.setText(StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase())

    }

    /**
     * Returning true makes the inflated menu, which holds the start-chat action, visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.support_chat_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The event counts as handled whether or not validation passes.
            R.id.action_start_chat -> {
                ZYLog.logAction("Start Chat")
                validateForm()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    /**
     * Every check runs even after an earlier one fails, so all bad fields show errors at once.
     * focusView ends on the last failing field in the order email, name, location, phone, message.
     * For example, a blank name and a blank phone mark both fields, and focus goes to phone.
     */
    private fun validateForm() {
        hideKeyboard()

        val args = Bundle()
        // Store values at the time of the chat attempt.
        val email = emailText.text.toString()
        val name = nameText.text.toString()
        val storeNumber = locationText.text.toString()
        val phoneNumber = phoneText.text.toString()
        val message = textMessage.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid email address.
        when {
            // A blank email fails this pattern as well, so no separate required check is needed.
            !isEmailValid(email) -> {
                emailText.error = getString(R.string.error_invalid_email)
                focusView = emailText
                cancel = true
            }
            else -> {
                args.putString("email", email)
            }
        }

        // Check the required fields.
        when {
            name.isBlank() -> {
                nameText.error = getString(R.string.error_field_required)
                focusView = nameText
                cancel = true
            }
            else -> {
                args.putString("name", name)
            }
        }
        when {
            storeNumber.isBlank() -> {
                locationText.error = getString(R.string.error_field_required)
                focusView = locationText
                cancel = true
            }
            else -> {
                args.putString("storeId", storeNumber)
            }
        }

        when {
            phoneNumber.isBlank() -> {
                phoneText.error = getString(R.string.error_field_required)
                focusView = phoneText
                cancel = true
            }
            else -> {
                args.putString("phoneNumber", phoneNumber)
            }
        }
        when {
            message.isBlank() -> {
                textMessage.error = getString(R.string.error_field_required)
                focusView = textMessage
                cancel = true
            }
            else -> {
                val device = Utilities.getUtilities().getDeviceName(false)
                // Any character outside printable ASCII (space through tilde) becomes '?', so
                // "Pixel é" becomes "Pixel ?".
                val deviceName = device.replace("[^ -~]".toRegex(), "?")
                val osVersion = Build.VERSION.RELEASE
                val appVersion = Utilities.getUtilities().getVersionName(activity)
                val facilityType = getFacilityType(this.prefs)
                val facility = String.format("Device: %s (%s)", deviceName, osVersion)
                val version = String.format("%s, Version %s", getString(R.string.app_name_inside), appVersion)
                // The body is the user's text followed by a details block with name, facility and
                // location number, phone, email, device, and app version; the separators are
                // written as backslash escape text within the string.
                args.putString("message",
                    "$message" +
                        "\\r\\n\\r\\n" +
                        "Name: $name\\r\\n" +
                        "$facilityType #$storeNumber\\r\\n" +
                        "Phone: $phoneNumber\\r\\n" +
                        "Email: $email\\r\\n" +
                        facility + "\\r\\n" +
                        version
                )
            }
        }

        // Chat starts only if all five checks passed.
        if (cancel) {
            // There was an error; don't attempt chat session and focus the last
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // The network is checked before any Freshchat call, so an offline user gets a dialog
            // instead.
            if (isNetworkAvailable(this)) {
                // open freshdesk chat
                openFreshdeskChat(name, storeNumber, email, phoneNumber, message)
            } else {
                showAlertMessage(alertDialog, getString(R.string.no_internet_connection_for_chat),getString(R.string.connection_error), getString(R.string.ok))
            }
        }
    }

    /**
     * Starts SupportChatWebViewActivity with the given bundle copied into its intent extras.
     */
    private fun openChat(args: Bundle) {
        val intent = Intent(activity, SupportChatWebViewActivity::class.java)
        intent.putExtras(args)
        startActivity(intent)

    }

    /**
     * restaurant carries the location number typed in the form.
     */
    private fun openFreshdeskChat(name: String, restaurant: String, email: String, phoneNumber: String, message: String) {

        // A null application context skips Freshchat entirely and shows a snackbar anchored on the
        // email field.
        val context = BaseApp.appContext
        if (context != null) {

            val freshchat: Freshchat = Freshchat.getInstance(context)

            val user: FreshchatUser = freshchat.getUser()

            // The name is split at the first space: "Ann Lee Ray" gives first name "Ann" and last
            // name "Lee Ray". A name without a space, or one starting with a space (index 0), is
            // kept whole as the first name.
            val firstSpace = name.indexOf(" ")

            if (firstSpace > 0) {
                user.firstName = name.substring(0, firstSpace)
                // The trim removes the leading space and any other characters at or below ' '.
                user.lastName = name.substring(firstSpace).trim { it <= ' ' }
            } else {
                user.firstName = name
                user.lastName = ""
            }
            // The phone is set with a null country code.
            user.setEmail(email)
                .setPhone(null, phoneNumber)

            //setting the updated freshchat user
            freshchat.setUser(user)
            // Attaches the location number and the in-app name to the Freshchat user as custom
            // properties.
            val userProperties: MutableMap<String, String> = HashMap()
            userProperties["storeNumber"] = restaurant
            userProperties["appName"] = getString(R.string.app_name_inside)
            Freshchat.getInstance(context).setUserProperties(userProperties)

            // The tag must match the one passed to filterByTags below, so the sent message appears
            // in the filtered conversation list.
            val fm = FreshchatMessage()
                .setTag("goservicemain")
                .setMessage(message)
            Freshchat.sendMessage(context, fm)

            //Getting the options for the conversations
            val options = ConversationOptions()

            //Filtering options by one tag without giving a title.
            options.filterByTags(listOf("goservicemain"), null)

            //Launch the conversations screen
            Freshchat.showConversations(activity, options)

        } else {
            showSnack(
                emailText,
                getString(R.string.something_went_wrong)
            )
        }
    }

    /**
     * Uses Android's built-in email address pattern and requires the whole string to match.
     */
    private fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
