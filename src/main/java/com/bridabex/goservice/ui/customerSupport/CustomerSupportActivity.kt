/*
 * Shows the support contact passed in through the launching Intent and lets the user email or dial
 * it. onCreate reads the three extras, fills the views, routes throttled toolbar taps to goHome
 * and sets up the click handlers. The email view is styled and made clickable only when an email
 * was supplied. Dialing first goes through a CALL_PHONE permission request: if the permission is
 * already held, the callback dials at once; otherwise onRequestPermissionsResult dials once the
 * user has answered the system dialog.
 */
package com.bridabex.goservice.ui.customerSupport

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.content.res.AppCompatResources

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.activity_customer_support.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class CustomerSupportActivity : BaseActivity() {

    private var supportName: String? = ""
    private var supportNumber: String? = ""
    private var supportEmail: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this@CustomerSupportActivity)
        setContentView(R.layout.activity_customer_support,
                wrapLoading = false,
                wrapToolbar = true,
                customToolbarId = R.layout.toolbar_custom,
                dropShadow = false)
        setHomeButtonEnabled()

        // The !! throws if the activity is started with no extras at all, while a missing key only
        // yields null, which the text views below show as empty.
        supportName = intent.extras!!.getString("support_name")
        supportNumber = intent.extras!!.getString("support_number")
        supportEmail = intent.extras!!.getString("support_email")

        // With no chosen store, the title falls back to an empty string.
        val storeKey = StoreListSingleton.chosenStoreSingleton?.storeKey ?: ""
        toolbar_title.text = storeKey.toUpperCase()

        // throttleFirst keeps the first tap and drops any others within SHORT_THROTTLE_DURATION
        // milliseconds, so a quick double tap calls goHome once.
        compositeDisposable.add(
            toolbar_image.clicks()
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                goHome()
            })
        compositeDisposable.add(
                toolbar_title.clicks()
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                    goHome()
                })

        customer_support_name.text = supportName
        customer_support_number.text = supportNumber
        // isEmpty is true for both null and "", so in either case the email view keeps its layout
        // text and gets no click listener.
        if (!TextUtils.isEmpty(supportEmail)) {
            customer_support_email.text = supportEmail
            customer_support_email.setTextColor(AppCompatResources.getColorStateList(this, R.color.go_service_accent_blue))
            customer_support_email.setOnClickListener {
                val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
                startActivity(emailIntent)
            }
        }
        customer_support_number.setOnClickListener {
            ZYLog.logSelection("Custom Support Number")
            PermissionUtils.requestPermissions(this@CustomerSupportActivity, arrayOf(Manifest.permission.CALL_PHONE), PermissionUtils.REQUEST_CALL_PHONE,
                    customer_support_number, object : PermissionCallback {
                // Only used when the permission is already held; otherwise the result arrives in
                // onRequestPermissionsResult under REQUEST_CALL_PHONE.
                override fun permissionsAlreadyGranted() {
                    onCallPermissionGranted()
                }
            })
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PermissionUtils.REQUEST_CALL_PHONE -> {
                // An empty result array, which the system returns when the request is interrupted,
                // also passes this check, so the actual permission is re-checked before dialing; a
                // result of [DENIED] dials nothing.
                if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                        onCallPermissionGranted()
                    }
                }
            }
        }
    }

    fun onCallPermissionGranted() {
        // The number comes from the view's current text rather than the supportNumber field.
        // ACTION_DIAL only opens the dialer with the number filled in, for example "tel:123" for
        // the text "123", and the user still has to place the call.
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${customer_support_number.text}"))
        startActivity(callIntent)
    }
}
