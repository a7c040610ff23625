/*
 * Shows and edits two settings for the chosen store: whether it can process purchase orders
 * without the owner's approval, and whether it can retire equipment. onCreate subscribes to the
 * view model's publishers first, then asks for the current location settings and wires two switch
 * listeners that send update requests. Each publisher emits a request stream; each stream runs on
 * a new thread and is observed on the main thread by a fresh observer that is tracked in
 * compositeDisposable. When a switch is moved from code, a flag is set first so that its listener
 * does not send another update request.
 */
package com.bridabex.goservice.ui.settings.locationSettings

import android.os.Handler
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.LocationSettingsResponse
import com.bridabex.goservice.data.response.PoSettingsResponse
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import com.bridabex.goservice.widget.BrandSwitch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_location_settings.*
import kotlinx.android.synthetic.main.toolbar_custom.*
import java.util.Locale
import java.util.concurrent.TimeUnit

class LocationSettingsActivity : BaseActivity() {
    // Set before a switch is changed from code so its listener skips the update request
    var changingPoSettingsCheck = false
    /**
     * Does for retireSwitch what changingPoSettingsCheck does for poSwitch; the listener's next
     * call resets it to false.
     */
    var changingRetireSettingsCheck = false
    private lateinit var viewModel: LocationSettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this@LocationSettingsActivity)
        setContentView(R.layout.activity_location_settings, wrapLoading = false, wrapToolbar = true, customToolbarId = R.layout.toolbar_custom, dropShadow = false)
        setHomeButtonEnabled()

        // Uppercases the chosen store's key in the default locale, or shows an empty title when no
        // store is chosen or it has no key.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.uppercase(Locale.getDefault()) ?: ""
        // throttleFirst passes only the first click in each SHORT_THROTTLE_DURATION window, so a
        // double tap calls goHome once.
        compositeDisposable.add(RxView.clicks(toolbar_image).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            goHome()
        })
        compositeDisposable.add(RxView.clicks(toolbar_title).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            goHome()
        })

        // The title string is a format pattern filled with the facility type from prefs.
        main_title.title = getString(R.string.location_settings).format(getFacilityType(prefs))

        val factory = ViewModelFactory(application)
        viewModel = ViewModelProvider(this, factory).get(LocationSettingsViewModel::class.java)

        // Subscribing to the publishers before the load request below means the first request
        // stream already has a subscriber.
        setupDisposables()
        appear(pDialog, (getString(R.string.loading_)))
        // A satellite number of -1 is sent when the chosen store or its satellite number is null.
        viewModel.getLocationSetting(StoreListSingleton.getStoreNumber(prefs), StoreListSingleton.chosenStoreSingleton?.satelliteNumber ?: -1)

        poSwitch.setOnCheckedChangeListener { _, isChecked ->
            ZYLog.logSelection("Can process Purchase Order")
            // A change made from code consumes the flag here and skips the request, so a server
            // value or a reverted value is not sent back as a new update.
            if (changingPoSettingsCheck) {
                changingPoSettingsCheck = false
                return@setOnCheckedChangeListener
            }
            appear(pDialog, (getString(R.string.updating_)))
            // The value sent is inverted: an unchecked switch sends 1 and a checked one sends 0.
            // For example, turning the switch on sends 0, meaning the owner does not have to
            // approve purchase orders.
            var check = 0
            if (!isChecked) {
                check = 1
            }
            viewModel.switchPoSetting(StoreListSingleton.getStoreNumber(prefs), check)
        }

        retireSwitch.setOnCheckedChangeListener { _, isChecked ->
            ZYLog.logSelection("Can retire equipment")
            if (changingRetireSettingsCheck) {
                changingRetireSettingsCheck = false
                return@setOnCheckedChangeListener
            }
            appear(pDialog, (getString(R.string.updating_)))
            // Unlike the PO switch, this value follows the switch: checked sends 1 and unchecked
            // sends 0.
            var check = 0
            if (isChecked) {
                check = 1
            }
            viewModel.switchRetireSetting(StoreListSingleton.getStoreNumber(prefs), StoreListSingleton.chosenStoreSingleton?.satelliteNumber?: -1, check)
        }

        // Users who cannot edit settings still see the loaded values, but neither switch can be
        // toggled.
        if (!UserUtils.canEditSettings(prefs)) {
            poSwitch.isEnabled = false
            retireSwitch.isEnabled = false
        }

        poSwitch.title = getString(R.string.location_can_process_order).format(getFacilityType(prefs))
        poSwitch.subTitle = getString(R.string.location_can_create_work_orders_and_approve_additional_quote_without_the_owners_approval).format(getFacilityType(prefs))
        retireSwitch.title = getString(R.string.location_can_retire_equipment).format(getFacilityType(prefs))
    }

    private fun setupDisposables() {
        // The outer subscription stays alive for the activity. Each emitted stream is one request,
        // subscribed with a new observer.
        compositeDisposable.add(viewModel.publishSwitchPoSettings.subscribe { stream ->
            stream.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getSwitchPoSettingsObserver())
        })

        compositeDisposable.add(viewModel.publishSwitchRetireSettings.subscribe { stream ->
            stream.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getSwitchRetireSettingsObserver())
        })

        compositeDisposable.add(viewModel.publishPoSettings.subscribe { stream ->
            stream.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getPoSettingsObserver())
        })

        compositeDisposable.add(viewModel.publishLocationSettings.subscribe { stream ->
            stream.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getLocationSettingsObserver())
        })

    }

    /**
     * Builds the observer for the initial load. Adding it to compositeDisposable lets the activity
     * dispose an in-flight request together with its other subscriptions.
     */
    private fun getLocationSettingsObserver(): DisposableObserver<LocationSettingsResponse> {
        val observer = object : DisposableObserver<LocationSettingsResponse>() {
            override fun onError(e: Throwable) {
                ZYLog.log("Get PO Settings Service Error")
                dismissDialog(pDialog)
                // A failed load leaves nothing meaningful to edit, so pressing OK closes the
                // activity.
                showAlertMessage(alertDialog, (getString(R.string.something_went_wrong)), (getString(R.string.error_occurred)), (getString(R.string.ok))) {
                    finish()
                }
            }

            override fun onNext(resp: LocationSettingsResponse) {
                val result = resp.result
                // Only the first entry of result is read, so the list must hold at least one
                // entry. A switch is set from code only when its value should be checked;
                // otherwise it keeps its current state. If ownerMustApprovePO is false, the PO
                // switch is checked.
                if (!result[0].ownerMustApprovePO) {
                    changingPoSettingsCheck = true
                    poSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = resp.result[0].ownerMustApprovePO.not()
                }
                // canRetire maps directly to the retire switch, without the inversion used for the
                // PO switch.
                if (result[0].canRetire) {
                    changingRetireSettingsCheck = true
                    retireSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = resp.result[0].canRetire
                }
                dismissDialog(pDialog)
            }

            override fun onComplete() {
                ZYLog.log("Get PO Settings Service Success")
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    /**
     * Builds the observer for a retire-setting update. Success only hides the dialog, because the
     * switch already shows the new value.
     */
    private fun getSwitchRetireSettingsObserver(): DisposableObserver<SuccessResponse> {
        val observer = object : DisposableObserver<SuccessResponse>() {
            override fun onError(e: Throwable) {
                ZYLog.log("Change Retire Equip  Settings Service Error")
                dismissDialog(pDialog)
                // The flag is set before the switch is flipped back, so the revert to the previous
                // state does not send another update.
                changingRetireSettingsCheck = true
                retireSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = retireSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked.not()
                showServiceErrorSnackbar(poSwitch, getErrorMessageFromThrowable(appErrorConverter, e), R.string.retry, Handler.Callback {
                    // Retry flips the switch without setting the flag, so the listener runs
                    // normally and sends the update again with the value the user chose.
                    retireSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = retireSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked.not()
                    return@Callback true
                })
            }

            override fun onNext(resp: SuccessResponse) {
                dismissDialog(pDialog)
            }

            override fun onComplete() {
                ZYLog.log("Change Retire Equip Settings Service Success")
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    /**
     * Builds the observer for a PO-setting update and follows the same revert-and-retry pattern as
     * the retire observer.
     */
    private fun getSwitchPoSettingsObserver(): DisposableObserver<SuccessResponse> {
        val observer = object : DisposableObserver<SuccessResponse>() {
            override fun onError(e: Throwable) {
                ZYLog.log("Change PO Settings Service Error")
                dismissDialog(pDialog)
                changingPoSettingsCheck = true
                // Flips the switch back under the flag, so the UI again matches the server's
                // unchanged value without sending a request.
                poSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = poSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked.not()
                showServiceErrorSnackbar(poSwitch, getErrorMessageFromThrowable(appErrorConverter, e), R.string.retry, Handler.Callback {
                    // Re-flipping without the flag makes the listener send the inverted value
                    // again as a retry.
                    poSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = poSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked.not()
                    return@Callback true
                })
            }

            override fun onNext(resp: SuccessResponse) {
                dismissDialog(pDialog)
            }

            override fun onComplete() {
                ZYLog.log("Change PO Settings Service Success")
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    /**
     * Builds the observer for the separate PO settings response. Its result is a single object
     * rather than a list, and only the PO switch is updated.
     */
    private fun getPoSettingsObserver(): DisposableObserver<PoSettingsResponse> {
        val observer = object : DisposableObserver<PoSettingsResponse>() {
            override fun onError(e: Throwable) {
                ZYLog.log("Get PO Settings Service Error")
                dismissDialog(pDialog)
                // As with the location load, an error shows an alert whose OK button finishes the
                // activity.
                showAlertMessage(alertDialog, (getString(R.string.something_went_wrong)), (getString(R.string.error_occurred)), (getString(R.string.ok))) {
                    finish()
                }
            }

            override fun onNext(resp: PoSettingsResponse) {
                // Same rule as in the location observer: the switch is checked from code only when
                // the owner's approval is not required.
                if (!resp.result.ownerMustApprovePO) {
                    changingPoSettingsCheck = true
                    poSwitch.findViewById<BrandSwitch>(R.id.mSwitch).isChecked = resp.result.ownerMustApprovePO.not()
                }
                dismissDialog(pDialog)
            }

            override fun onComplete() {
                ZYLog.log("Get PO Settings Service Success")
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

}
