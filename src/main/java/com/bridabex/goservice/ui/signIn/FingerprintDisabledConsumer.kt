package com.bridabex.goservice.ui.signIn

import android.app.AlertDialog
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.showAlertMessage
import io.reactivex.functions.Consumer

/**
 * Runs when the user turns off fingerprint sign-in from the fingerprint dialog.
 */
internal class FingerprintDisabledConsumer(private val activity: SignInActivity, private val fpDialog: AlertDialog) : Consumer<Unit> {
    override fun accept(click: Unit) {
        // save the boolean in prefs indicating that fingerprint is disabled
        activity.prefs.edit().putBoolean("fingerprint_sign_in_enabled", false).apply()
        // dismiss this dialog
        fpDialog.dismiss()
        // go ahead and do the login giving the user some time to read the message
        activity.alertDialog.showAlertMessage(
            activity.getString(R.string.fingerprint_disabled_message),
            activity.getString(R.string.fingerprint_disabled),
            activity.getString(R.string.ok)
        ) { activity.proceedLogin() }
    }
}
