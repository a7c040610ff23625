/*
 * Shows the device settings screen and ties each control to shared preferences or to another
 * screen. onCreate builds the custom-toolbar layout and adds throttled click streams for
 * navigation. It then sets up the biometric sign-in switch and binds the three contact fields to
 * their preference keys. Each value is read from prefs when the screen is built and written back
 * on each user change, so the next creation shows the last saved state.
 */
package com.bridabex.goservice.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.sendLogs.SendLogSupportActivity
import com.bridabex.goservice.ui.settings.diagnostics.DiagnosticsActivity
import com.bridabex.goservice.ui.uiComponents.SettingsRowButton
import com.bridabex.goservice.utils.PhoneNumberTextWatcher
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.deviceSupportsAuthenticationWithBiometrics
import com.bridabex.goservice.utils.onTextChanged
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import com.bridabex.goservice.widget.BrandSwitch
import java.util.concurrent.TimeUnit

class DeviceSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)

        setContentView(
            R.layout.activity_device_settings,
            false,
            true,
            R.layout.toolbar_custom,
            false
        )
        setHomeButtonEnabled()

        // The title falls back to an empty string when no store is chosen or the store has no key.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        //set toolbar
        compositeDisposable.add(
            findViewById<ImageView>(R.id.toolbar_image).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe { goHome() }
        )
        // The toolbar image and the title both go home. throttleFirst passes the first click and
        // drops the rest within SHORT_THROTTLE_DURATION milliseconds, so a double tap cannot fire
        // twice.
        compositeDisposable.add(
            findViewById<TextView>(R.id.toolbar_title).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe { goHome() }
        )

        // The row's title is logged as the selection before the log-sending screen opens. The
        // diagnostics row below follows the same pattern.
        compositeDisposable.add(
            findViewById<SettingsRowButton>(R.id.send_log_button).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                ZYLog.logSelection(findViewById<SettingsRowButton>(R.id.send_log_button).title)
                startActivity(Intent(activity, SendLogSupportActivity::class.java))
            }
        )

        compositeDisposable.add(
            findViewById<SettingsRowButton>(R.id.diagnostics_button).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                ZYLog.logSelection(findViewById<SettingsRowButton>(R.id.diagnostics_button).title)
                startActivity(Intent(activity, DiagnosticsActivity::class.java))
            }
        )

        if (deviceSupportsAuthenticationWithBiometrics(activity)) {
            findViewById<BrandSwitch>(R.id.fingerprintSwitch).isEnabled = true
            // A missing key reads as true, so the switch starts on until the user turns it off.
            findViewById<BrandSwitch>(R.id.fingerprintSwitch).isChecked = prefs.getBoolean("fingerprint_sign_in_enabled", true)
            findViewById<BrandSwitch>(R.id.fingerprintSwitch).setOnCheckedChangeListener { _, isChecked ->
                prefs.edit().putBoolean("fingerprint_sign_in_enabled", isChecked).apply()
                //clear the stored fingerprint sign-in data when disabled
                if (isChecked.not()) {
                    // Turning the switch off removes the stored biometric sign-in values and sets
                    // fingerprint_settings to 1. This runs as a second edit, separate from the
                    // flag write above. Turning the switch back on restores only the flag, not the
                    // removed values.
                    prefs.edit().apply {
                        remove("encrypted_access_code_text")
                        remove("fingerprint_restaurant_text")
                        remove("encrypted_password_text")
                        remove("fingerprint_partner_id_text")
                        remove("tenant_id")
                        remove("fingerprint_login_account_type")
                        remove("login_tenant_id")
                        remove("fingerprint_setup")
                        putInt("fingerprint_settings", 1)
                        apply()
                    }
                }
            }
        } else {
            // No listener is attached on this path, so devices without biometrics never change the
            // stored flag.
            findViewById<BrandSwitch>(R.id.fingerprintSwitch).isEnabled = false
        }

        //set text field values
        findViewById<EditText>(R.id.nameText).setText(prefs.getString("contact_info_name", ""))
        findViewById<EditText>(R.id.phoneText).setText(prefs.getString("contact_info_phone", ""))
        findViewById<EditText>(R.id.emailText).setText(prefs.getString("contact_info_email", ""))

        // The listeners are attached after the fields are filled, so the setText calls above do
        // not write the loaded values back. From here on, each text change saves the full current
        // text under the matching key.
        findViewById<EditText>(R.id.nameText).onTextChanged { prefs.edit().putString("contact_info_name", it).apply() }
        findViewById<EditText>(R.id.phoneText).onTextChanged { prefs.edit().putString("contact_info_phone", it).apply() }
        findViewById<EditText>(R.id.emailText).onTextChanged { prefs.edit().putString("contact_info_email", it).apply() }

        // The phone field gets a second watcher in addition to the save listener attached above.
        findViewById<EditText>(R.id.phoneText).addTextChangedListener(
            PhoneNumberTextWatcher(
                findViewById(
                    R.id.phoneText
                )
            )
        )
    }
}
