/*
 * Bridges an Rx Unit emission to a CALL_PHONE permission request, anchoring any permission message
 * on the service company address view.
 */
package com.bridabex.goservice.ui.equipmentDetails

import android.Manifest
import android.widget.TextView

import com.bridabex.goservice.R
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils

import io.reactivex.functions.Consumer

import kotlin.Unit

class CallPermissionConsumer(private val activity: EquipmentDetailsActivity) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        PermissionUtils.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CALL_PHONE),
                PermissionUtils.REQUEST_CALL_PHONE,
                activity.findViewById<TextView>(R.id.service_company_address),
                object : PermissionCallback {
                    // Only permissionsAlreadyGranted is overridden, so this object forwards to the
                    // activity's call handler just when the permission was already held.
                    override fun permissionsAlreadyGranted() {
                        activity.onCallPermissionGranted()
                    }
                }
        )
    }
}
