/*
 * Shows the service provider details of one work order handed in through the launching intent, and
 * turns the provider's email and phone into actions. onCreate sets the layout and reads the work
 * order before populateUI fills the views, so the lateinit field is set before anything reads it.
 * A phone tap goes through PermissionUtils with the CALL_PHONE request code. Both the
 * already-granted callback and a grant seen in onRequestPermissionsResult end in
 * onCallPermissionGranted.
 */
package com.bridabex.goservice.ui.serviceCompany

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.displayUrgentPopUp
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.permissions.SnackBarCallback

import kotlinx.android.synthetic.main.activity_service_company.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class ServiceCompanyActivity : BaseActivity() {

    /**
     * Assigned once in onCreate and read throughout populateUI, so populateUI must not run before
     * that assignment.
     */
    private lateinit var workOrder: WorkOrdersItem

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)
        setContentView(R.layout.activity_service_company, false, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()

        // The launcher is expected to put the work order under this key; populateUI depends on it
        // being read here first.
        workOrder = intent.getParcelableExtra("work_order_object")

        populateUI()
    }

    private fun populateUI() {
        wo_problem_title.text = workOrder.title
        wo_display_text.text = workOrder.displayText
        wo_number_text.text = "#" + workOrder.workOrderId

        // The warning icon is made visible and clickable only for urgent orders; other orders keep
        // the layout's own visibility for it.
        if (workOrder.isUrgent) {
            warning_img.visibility = View.VISIBLE
            warning_img.setOnClickListener {
                alertDialog.displayUrgentPopUp()
            }
        }

        // Repair orders show the equipment type plus "manufacturer model", for example
        // manufacturer Acme and model X2 give "Acme X2".
        if (workOrder.workOrderType == WorkOrderType.RepairWO.value) {
            equip_type_text.text = workOrder.equipmentTypeName
            equip_name_text.text = workOrder.manufacturerName.toString() + " " + workOrder.equipmentModelName
        }

        // if it's preventative maintenance, hide the dot and put the equipment types in the place of the type
        if (workOrder.workOrderType == WorkOrderType.PreventiveMaintenanceWO.value) {
            dot_text.visibility = View.GONE
            equip_type_text.visibility = View.GONE
            equip_name_text.text = workOrder.getPMEquipmentTypes()
        }

        // With no chosen store the title is an empty string; otherwise it is the store key
        // upper-cased, so "ab12" shows as "AB12".
        toolbar_title.text = (StoreListSingleton.chosenStoreSingleton?.storeKey ?: "").toUpperCase()

        // throttleFirst lets the first click through and drops any others in the following second,
        // so a quick double tap calls goHome once.
        compositeDisposable.add(
            toolbar_image.clicks()
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe { goHome() })

        compositeDisposable.add(
            toolbar_title.clicks()
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe { goHome() })

        val logoPath = workOrder.serviceProviderLogoPath

        loadUri(
            this,
            logoPath,
            service_company_logo,
            true,
            R.drawable.ic_serviceproviderplaceholder
        )

        // The format string receives street, city and state in that order, so its placeholders
        // must follow the same order.
        service_company_address.text = String.format(
            getString(R.string.service_provider_address),
            workOrder.serviceProviderStreet,
            workOrder.serviceProviderCity,
            workOrder.serviceProviderState
        )

        service_company_name.text = workOrder.serviceProviderName

        service_company_email.text = workOrder.serviceProviderEmail

        service_company_email.setOnClickListener {
            // The mailto address is built from the email view's text, so it matches whatever is
            // displayed. If no app can handle the chooser, the ActivityNotFoundException is caught
            // and a short toast is shown instead of crashing.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setDataAndType(Uri.parse("mailto:" + service_company_email.text), "text/plain")

            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this, getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show()
            }
        }

        service_company_phone.text = workOrder.serviceProviderPhone

        // The anonymous callback only covers the case where the permission is already held; a
        // fresh grant or a denial arrives later in onRequestPermissionsResult.
        service_company_phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ZYLog.logSelection("Service Company Phone")
                PermissionUtils.requestPermissions(
                    this@ServiceCompanyActivity,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    PermissionUtils.REQUEST_CALL_PHONE,
                    service_company_phone,
                    object : PermissionCallback {
                        override fun permissionsAlreadyGranted() {
                            onCallPermissionGranted()
                        }
                    }
                )
            }
        })
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in from the phone view's text rather
     * than placing the call directly.
     */
    fun onCallPermissionGranted() {
        val phoneIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + service_company_phone.text))
        startActivity(phoneIntent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 9 is the request code used for the call phone permission request
        if (requestCode == PermissionUtils.REQUEST_CALL_PHONE) {
            // The actual permission state decides, as empty results mean the request was
            // interrupted; a denial shows the snackbar.
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                onCallPermissionGranted()
            } else {
                // On denial a long snackbar is shown on the phone view; both callbacks are empty,
                // so dismissing or confirming it does nothing more.
                PermissionUtils.showSnackBar(
                    service_company_phone, getString(R.string.call_permission_denied), null, Snackbar.LENGTH_LONG, object : SnackBarCallback {
                        override fun onSnackBarDismissed() {
                        }

                        override fun onSnackBarOK() {
                        }
                    }
                )
            }
        }
    }
}
