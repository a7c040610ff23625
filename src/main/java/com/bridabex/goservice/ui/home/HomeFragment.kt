/*
 * Home screen with three throttled buttons. One button starts the equipment-type request activity
 * directly, and the other two ask the host activity, through MainActivityFragmentsCallback, to
 * open dashboards. Click subscriptions are stored in the inherited compositeDisposable. A
 * barcode-capture result tagged with RC_BARCODE_CAPTURE passes the scanned raw value to the same
 * callback. Each resume can trigger the license agreement check and the minimum-build check.
 */
package com.bridabex.goservice.ui.home

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.vision.barcode.Barcode
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.main.MainActivityFragmentsCallback
import com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType.RequestServicingEquipmentTypeActivity
import com.bridabex.goservice.utils.checkMinimumAppBuild
import com.bridabex.goservice.utils.isBohaBrand
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.fragment_home.*

import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class HomeFragment : BaseFragment() {

    /**
     * Assigned in onActivityCreated by casting the host activity, which throws ClassCastException
     * if the activity does not implement the interface; onResume and onActivityResult read it
     * after that.
     */
    lateinit var callback: MainActivityFragmentsCallback
    private lateinit var prefs: SharedPreferences
    private lateinit var barcode: Barcode

    companion object {
        fun newInstance(
            prefs: SharedPreferences
        ) : HomeFragment {

            val homeFragment = HomeFragment()
            // Set directly on the instance rather than through fragment arguments, so a fragment
            // the system recreates with the no-argument constructor has no prefs.
            homeFragment.prefs = prefs

            return  homeFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return wrap(requireContext(), R.layout.fragment_home)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        callback = activity as MainActivityFragmentsCallback

        loadingWrapper.showContentView()

        compositeDisposable.add(
            request_servicing_new_button.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    val intent = Intent(activity, RequestServicingEquipmentTypeActivity::class.java)
                    startActivity(intent)
                }
        )

        compositeDisposable.add(
            work_orders_button.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    callback.openWorkOrderDashboard()
                }
        )

        compositeDisposable.add(
            equipments_button.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    callback.openEquipmentDashboard()
                }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan, a different request code or a null Intent falls through without any
        // action.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    barcode = data.getParcelableExtra<Barcode>("Barcode")
                    callback.getQRInfo(barcode.rawValue)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped for the Boha brand; other brands run the check on every resume.
        if (!isBohaBrand()) callback.checkLicenseAgreement()
        // prefs is only set when the fragment was created through newInstance
        activity?.let { if (this::prefs.isInitialized) checkMinimumAppBuild(it, prefs) }
    }
}
