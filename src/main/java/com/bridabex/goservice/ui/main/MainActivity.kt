/*
 * Runs the signed-in user's main screen and its network calls. Each request is an Observable
 * pushed through a PublishSubject (the view model's publishClearToken and publishQRInfo, and the
 * local publishLicenseAgreement). setupObservers subscribes it on a new thread, delivers it on the
 * main thread, and hands it a fresh observer from a getter that also adds that observer to
 * compositeDisposable. currentSection survives recreation through the saved state. checkingLicense
 * and signingOut gate the license check and sign-out. notificationsCount reaches the badge only
 * when updateNotificationsCount invalidates the menu and onPrepareOptionsMenu runs. Sign-out
 * always ends in finishSignOut, which clears the session and store singleton and starts
 * SplashActivity.
 */
package com.bridabex.goservice.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.data.network.GoVentoryService
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.GetLicenseResponse
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.ui.about.AboutFragment
import com.bridabex.goservice.ui.about.AppEnvironmentFragment
import com.bridabex.goservice.ui.equipmentDashboard.EquipmentDashboardFragment
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.helpsupport.HelpSupportFragment
import com.bridabex.goservice.ui.home.HomeFragment
import com.bridabex.goservice.ui.home.RC_BARCODE_CAPTURE
import com.bridabex.goservice.ui.licenseAgreement.LicenseAgreementActivity
import com.bridabex.goservice.ui.maintenance.MaintenanceFragment
import com.bridabex.goservice.ui.notifications.NotificationsActivity
import com.bridabex.goservice.ui.paymentMethods.PaymentMethodsFragment
import com.bridabex.goservice.ui.settings.SettingsFragment
import com.bridabex.goservice.ui.splash.SplashActivity
import com.bridabex.goservice.ui.storeList.StoreListActivity
import com.bridabex.goservice.ui.workOrderDashboard.WoDashboardFragment
import com.bridabex.goservice.utils.ACTION_CHOOSE_STORE
import com.bridabex.goservice.utils.LICENSE_AGREEMENT
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.clearAllActivitiesAndStart
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.qrScanner.BarcodeCaptureActivity
import com.bridabex.goservice.utils.replaceFrag
import com.bridabex.goservice.utils.setBadgeCount
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.net.URLEncoder

/**
 * Main screen. It shows one section fragment at a time in frame_layout; the sections, the QR
 * scan, the store switch and sign-out are in the toolbar's overflow menu, and the notifications
 * icon carries the unread badge.
 */
class MainActivity : BaseActivity(), MainActivityFragmentsCallback {

    private lateinit var viewModel: MainActivityViewModel

    /**
     * Carries the license request built in checkLicenseAgreement. A PublishSubject does not
     * replay, so a request pushed before setupObservers subscribes would be lost.
     */
    private val publishLicenseAgreement: PublishSubject<Observable<GetLicenseResponse>> = PublishSubject.create()

    // Menu item id of the section on screen.
    private var currentSection = R.id.action_home
    /**
     * This count is shown only when the menu is prepared again. Change it through
     * updateNotificationsCount, which also invalidates the menu.
     */
    private var notificationsCount = 0
    /**
     * True from the moment a license request is pushed until its observer gets onNext, onError or
     * onComplete. While it is true, further checkLicenseAgreement calls return at once.
     */
    private var checkingLicense = false
    /**
     * Set once by signOut and never reset in this class. It blocks a second sign-out, new license
     * checks, and a license screen from a reply that arrives late.
     */
    private var signingOut = false

    /**
     * Badge count sent by MyInstanceIDService when a push message arrives.
     */
    private val badgeUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra counts as 0.
            updateNotificationsCount(intent.getIntExtra("badge_count", 0))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        setContentView(R.layout.activity_main, false, true, R.layout.toolbar_default, true)

        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(MainActivityViewModel::class.java)
        // Must run before any request is pushed, so the subjects already have subscribers.
        setupObservers()

        // Paired with the unregister in onDestroy. Registering anywhere else would need a matching
        // change there.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(badgeUpdateReceiver, IntentFilter("badge_update_event"))

        if (savedInstanceState == null) {
            // Only a fresh start builds a fragment. After recreation, creating one here would
            // stack a second fragment on the restored one.
            showSection(R.id.action_home)
        } else {
            // The fragment itself is restored by the fragment manager.
            currentSection = savedInstanceState.getInt("current_section", R.id.action_home)
            // The title is rebuilt from the restored id. For example, action_maintenance gives
            // menu_maintenance, and an unknown id gives menu_home.
            title = getString(sectionTitle(currentSection))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate under the same key.
        outState.putInt("current_section", currentSection)
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-reads the unread count stored in prefs (0 when missing), so the badge
        // matches whatever was stored while this screen was hidden.
        updateNotificationsCount(prefs.getInt("num_of_unread_notification", 0))
    }

    override fun onDestroy() {
        // Unregistered before super, to match the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(badgeUpdateReceiver)
        super.onDestroy()
    }

    private fun setupObservers() {
        // The outer subscription lives in compositeDisposable. Each inner request gets a new
        // observer from the getter, which adds itself too, so overlapping requests never share an
        // observer.
        compositeDisposable.add(
            viewModel.publishClearToken.subscribe { observable ->
                observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(clearTokenObserver)
            }
        )
        compositeDisposable.add(
            viewModel.publishQRInfo.subscribe { observable ->
                observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(qrInfoObserver)
            }
        )
        compositeDisposable.add(
            publishLicenseAgreement.subscribe { observable ->
                observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(licenseAgreementObserver)
            }
        )
    }

    /********************************************
     * Sections
     *******************************************/

    private fun showSection(sectionId: Int) {
        // Any id not listed, action_home included, shows HomeFragment.
        val fragment: Fragment = when (sectionId) {
            R.id.action_work_orders -> WoDashboardFragment.newInstance()
            R.id.action_equipment -> EquipmentDashboardFragment.newInstance()
            R.id.action_maintenance -> MaintenanceFragment.newInstance()
            R.id.action_payment_methods -> PaymentMethodsFragment.newInstance()
            R.id.action_settings -> SettingsFragment.newInstance()
            R.id.action_help_support -> HelpSupportFragment.newInstance(getString(R.string.knowledge_base_url))
            R.id.action_about -> AboutFragment.newInstance()
            else -> HomeFragment.newInstance(prefs)
        }
        // Set before invalidateOptionsMenu, so onPrepareOptionsMenu checks the new section and
        // sets scan visibility for it.
        currentSection = sectionId
        title = getString(sectionTitle(sectionId))
        replaceFrag(R.id.frame_layout, fragment)
        invalidateOptionsMenu()
    }

    /**
     * Mirrors the mapping in showSection. Adding a section means adding it to both, or its title
     * falls back to menu_home.
     */
    private fun sectionTitle(sectionId: Int): Int = when (sectionId) {
        R.id.action_work_orders -> R.string.menu_work_orders
        R.id.action_equipment -> R.string.menu_equipment
        R.id.action_maintenance -> R.string.menu_maintenance
        R.id.action_payment_methods -> R.string.menu_payment_methods
        R.id.action_settings -> R.string.menu_settings
        R.id.action_help_support -> R.string.menu_help_support
        R.id.action_about -> R.string.menu_about
        else -> R.string.menu_home
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(currentSection)?.isChecked = true
        // Home and the equipment dashboard handle the scan result (request 9001).
        menu.findItem(R.id.action_scan)?.isVisible =
            currentSection == R.id.action_home || currentSection == R.id.action_equipment
        // The store switch shows only with more than one store. With 0 or 1 stores in the
        // singleton list it is hidden.
        menu.findItem(R.id.action_choose_store)?.isVisible = StoreListSingleton.storeListSingleton.size > 1
        (menu.findItem(R.id.action_notifications)?.icon as? LayerDrawable)?.let {
            // The badge is drawn only when the notifications icon is a LayerDrawable; any other
            // icon is left without one.
            setBadgeCount(this, it, notificationsCount)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_notifications -> startActivity(Intent(this, NotificationsActivity::class.java))
            R.id.action_scan -> startScanner()
            // The result comes back to onActivityResult under ACTION_CHOOSE_STORE.
            R.id.action_choose_store -> startActivityForResult(Intent(this, StoreListActivity::class.java), ACTION_CHOOSE_STORE)
            R.id.action_sign_out -> signOut()
            R.id.action_home,
            R.id.action_work_orders,
            R.id.action_equipment,
            R.id.action_maintenance,
            R.id.action_payment_methods,
            R.id.action_settings,
            R.id.action_help_support,
            R.id.action_about -> showSection(item.itemId)
            // Items of the section fragments' own menus are passed on to them.
            else -> return super.onOptionsItemSelected(item)
        }
        // Only items handled above reach this log. The else branch returns before it.
        item.title?.let { ZYLog.logSelection(it.toString()) }
        return true
    }

    /**
     * The scanner is started through the section fragment so its onActivityResult gets the
     * barcode.
     */
    @Suppress("DEPRECATION")
    private fun startScanner() {
        // With no fragment in frame_layout, the scan does nothing.
        val fragment = supportFragmentManager.findFragmentById(R.id.frame_layout) ?: return
        val intent = Intent(this, BarcodeCaptureActivity::class.java)
        intent.putExtra("AutoFocus", true)
        intent.putExtra("UseFlash", false)
        fragment.startActivityForResult(intent, RC_BARCODE_CAPTURE)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.frame_layout)
        // Back is handed to an AppEnvironmentFragment instead of taking the default handling.
        if (fragment is AppEnvironmentFragment) {
            fragment.backPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Super still runs first, so the default dispatch of results happens before the two
        // request codes below. Other request codes are ignored here.
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Declining the license agreement signs the user out.
            LICENSE_AGREEMENT -> if (resultCode == RESULT_CANCELED) signOut()
            // StoreListActivity saved the new store; the section is reloaded for it.
            ACTION_CHOOSE_STORE -> if (resultCode == RESULT_OK) showSection(currentSection)
        }
    }

    /********************************************
     * MainActivityFragmentsCallback
     *******************************************/

    override fun updateNotificationsCount(count: Int) {
        notificationsCount = count
        // Forces onPrepareOptionsMenu to run again, which redraws the badge with the new count.
        invalidateOptionsMenu()
    }

    override fun getQRInfo(qrText: String) {
        ZYLog.log("Get QR Info Service Called")
        // The dialog stays up until qrInfoObserver's onNext or onError dismisses it.
        pDialog.appear(getString(R.string.verifying_qr_code_))
        // The chosen store and satellite come from the singleton. The scanned text is URL-encoded
        // as UTF-8, so for example a space becomes "+" and "/" becomes "%2F".
        viewModel.getQRInfo(
            StoreListSingleton.getStoreNumber(),
            StoreListSingleton.getSatelliteNumber(),
            URLEncoder.encode(qrText, "UTF-8")
        )
    }

    override fun openWorkOrderDashboard() {
        showSection(R.id.action_work_orders)
    }

    override fun openEquipmentDashboard() {
        showSection(R.id.action_equipment)
    }

    /**
     * Called by HomeFragment on every resume. Only one check runs at a time, and none while
     * signing out.
     */
    override fun checkLicenseAgreement() {
        if (checkingLicense || signingOut) return
        checkingLicense = true
        val map = HashMap<String, Any>()
        // The "debug" key is added only in debug mode. Otherwise the map goes out empty.
        if (isDebugMode()) {
            map["debug"] = "true"
        }
        ZYLog.log("Get License Agreement Service Called")
        // A new service is built from the GoVentory Retrofit client on every check.
        val service = (application as BaseApp).getGoVentoryRetrofitClient().create(GoVentoryService::class.java)
        // The subscription made in setupObservers runs this request and routes it to
        // licenseAgreementObserver.
        publishLicenseAgreement.onNext(service.getLicenseAgreement(UserUtils.getSubvToken(prefs), map))
    }

    /********************************************
     * Sign out
     *******************************************/

    private fun signOut() {
        if (signingOut) return
        signingOut = true
        ZYLog.logButtonClick("Sign out")
        val token = UserUtils.getDeviceToken(prefs)
        // A blank device token, such as "" or "   ", skips the server call and signs out at once.
        if (token.isBlank()) {
            finishSignOut()
        } else {
            ZYLog.log("Clear Token Service Called")
            pDialog.appear(getString(R.string.signing_out_))
            // The outcome arrives in clearTokenObserver, which finishes the sign-out either way.
            viewModel.clearToken(token)
        }
    }

    private fun finishSignOut() {
        pDialog.dismissDialog()
        UserUtils.deleteUserSession(prefs)
        // The store singletons are reset so a later sign-in starts with no chosen store and an
        // empty list.
        StoreListSingleton.chosenStoreSingleton = null
        StoreListSingleton.storeListSingleton = listOf()
        val intent = Intent(this, SplashActivity::class.java)
        // The extra is how SplashActivity knows this is a sign-out rather than a normal start.
        intent.putExtra("signed_out_action", true)
        clearAllActivitiesAndStart(this, intent)
    }

    /********************************************
     * Observers
     *******************************************/

    /**
     * The session is deleted whether the server cleared the push token or not.
     */
    private val clearTokenObserver: DisposableObserver<SuccessResponse>
        get() {
            val observer = object : DisposableObserver<SuccessResponse>() {
                // Only logs. finishSignOut runs from onComplete on success or from onError on
                // failure, and an observable ends in just one of them.
                override fun onNext(t: SuccessResponse) {
                    ZYLog.log("Clear Token Service Success")
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Clear Token Service Error")
                    finishSignOut()
                }

                override fun onComplete() {
                    finishSignOut()
                }
            }
            // Added so the observer is disposed with the activity.
            compositeDisposable.add(observer)
            return observer
        }

    private val qrInfoObserver: DisposableObserver<EquipmentDetailsResponse>
        get() {
            val observer = object : DisposableObserver<EquipmentDetailsResponse>() {
                override fun onNext(resp: EquipmentDetailsResponse) {
                    pDialog.dismissDialog()
                    val intent = Intent(this@MainActivity, EquipmentDetailsActivity::class.java)
                    // The details screen gets the chosen store and satellite, plus the
                    // storeEquipmentId from the reply.
                    intent.putExtra(
                        "equip_details_data",
                        EquipDetailsData(
                            StoreListSingleton.getStoreNumber(),
                            StoreListSingleton.getSatelliteNumberInt(),
                            resp.storeEquipmentId
                        )
                    )
                    startActivity(intent)
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get QR Info Service Error")
                    // The dialog is dismissed before the error snackbar shows over frame_layout.
                    pDialog.dismissDialog()
                    showServiceErrorSnackbar(
                        findViewById<View>(R.id.frame_layout),
                        getErrorMessageFromThrowable(appErrorConverter, e),
                        -1,
                        null
                    )
                }

                override fun onComplete() {
                    ZYLog.log("Get QR Info Service Success")
                }
            }
            compositeDisposable.add(observer)
            return observer
        }

    /**
     * A version other than the accepted one opens the agreement for request 7535.
     */
    private val licenseAgreementObserver: DisposableObserver<GetLicenseResponse>
        get() {
            val observer = object : DisposableObserver<GetLicenseResponse>() {
                override fun onNext(value: GetLicenseResponse) {
                    ZYLog.log("Get License Agreement Service Success")
                    // Cleared before the signingOut check, so the flag never stays stuck.
                    checkingLicense = false
                    // A reply that arrives during sign-out opens nothing.
                    if (signingOut) return
                    // The compare ignores case, so a stored "v2" matches a reply of "V2". With no
                    // stored version, "" is compared, which opens the agreement for any non-empty
                    // version.
                    if (!prefs.getString("license_agreement_version", "").equals(value.version, ignoreCase = true)) {
                        val intent = Intent(this@MainActivity, LicenseAgreementActivity::class.java)
                            .putExtra("license_agreement_version", value.version)
                            .putExtra("license_agreement_url", value.url)
                            .putExtra("temp_subv_token", UserUtils.getSubvToken(prefs))
                        val storeList: ArrayList<String?> = ArrayList()
                        // Every store number in the singleton list is sent. The extra is left out
                        // when the list is empty.
                        StoreListSingleton.storeListSingleton.forEach { store -> storeList.add(store.storeNumber) }
                        if (storeList.isNotEmpty()) intent.putStringArrayListExtra("stores_list", storeList)
                        // A cancelled result comes back to onActivityResult under
                        // LICENSE_AGREEMENT and signs the user out.
                        startActivityForResult(intent, LICENSE_AGREEMENT)
                    }
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get License Agreement Service Error")
                    // Cleared on error as well, so the next resume can check again.
                    checkingLicense = false
                }

                override fun onComplete() {
                    checkingLicense = false
                }
            }
            compositeDisposable.add(observer)
            return observer
        }
}
