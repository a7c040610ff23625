/*
 * Signs a store or a partner in under a chosen brand and leads on to MainActivity. Every sign-in
 * runs in the same order: storage permission, field validation, an optional fingerprint check,
 * then the login request through signInViewModel. After that come the license check, store
 * selection, saving the session and registering the push token. Requests go out through
 * PublishSubjects and view-model streams whose consumers and observers are subscribed in onCreate,
 * before any request is sent. The typed credentials, tenantsList and signInResponse are shared
 * across these steps. signInResponse must be assigned before the license check or store selection
 * runs.
 */
package com.bridabex.goservice.ui.signIn

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.data.model.NotificationTokenModel
import com.bridabex.goservice.data.network.GoVentoryService
import com.bridabex.goservice.data.response.GetLicenseResponse
import com.bridabex.goservice.data.response.SignInResponse
import com.bridabex.goservice.data.response.StoresItem
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.data.response.TenantsItem
import com.bridabex.goservice.data.response.TenantsResponse
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.storeList.StoreListActivity
import com.bridabex.goservice.utils.ACCESS_CODE_ACCOUNT_TYPE
import com.bridabex.goservice.utils.ACTION_CHOOSE_STORE
import com.bridabex.goservice.utils.LICENSE_AGREEMENT
import com.bridabex.goservice.utils.PARTNER_ID_ACCOUNT_TYPE
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.deviceSupportsAuthenticationWithBiometrics
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.isNetworkAvailable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Sign-in screen. A store signs in with its store number and access code, a partner with its
 * partner id and password, both under the brand (tenant) picked in the autocomplete field.
 * After the license check the user picks a store (StoreListActivity when there are several),
 * the session is saved, the push token is registered and MainActivity opens.
 */
class SignInActivity : BaseActivity() {

    /**
     * Read by checkLicenseAgreement, proceedAfterLicenseAgreement, onActivityResult and
     * saveSessionAndContinue; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var signInResponse: SignInResponse

    /**
     * getTenants sets this and returns at once while it is true, so a second tenant request is not
     * sent alongside the first.
     */
    var gettingTenants: Boolean = false
    /**
     * Both the list and its items may be null; the autocomplete drops null items, and
     * findTenantByName skips them because a null name never equals the trimmed text.
     */
    var tenantsList: List<TenantsItem?>? = null

    private lateinit var signInViewModel: SignInViewModel
    private lateinit var notificationRegistrationViewModel: NotificationRegistrationViewModel
    private lateinit var goVentoryService: GoVentoryService

    private var tenantAdapter: TenantAdapter? = null

    /**
     * A PublishSubject delivers only to observers that are subscribed when it emits, which is why
     * the consumers subscribe in onCreate before getTenants runs.
     */
    private val publishTenants: PublishSubject<Observable<TenantsResponse>> = PublishSubject.create()
    private val publishLicenseAgreement: PublishSubject<Observable<GetLicenseResponse>> = PublishSubject.create()

    // What the user typed for this sign-in; saved with UserUtils.saveChosenUser once a store is
    // chosen.
    private var accountType = ACCESS_CODE_ACCOUNT_TYPE
    private var userName = ""
    private var password = ""
    private var tenantId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        setContentView(R.layout.activity_sign_in, false, false, 0, false)

        signInViewModel = ViewModelProvider(this, ViewModelFactory(application)).get(SignInViewModel::class.java)
        notificationRegistrationViewModel = ViewModelProvider(
            this,
            ViewModelFactory(application)
        ).get(NotificationRegistrationViewModel::class.java)

        // Tenants and the license check go to the GoVentory service through the tenant client,
        // which needs no saved session.
        goVentoryService = (application as BaseApp).getTenantRetrofitClient().create(GoVentoryService::class.java)

        compositeDisposable.add(signInViewModel.publishLogin.subscribe(SignInResponseConsumer(this)))
        compositeDisposable.add(publishTenants.subscribe(TenantsConsumer(this)))
        compositeDisposable.add(publishLicenseAgreement.subscribe(LicenseAgreementCheckConsumer(this)))
        setupNotificationRegistrationObserver()

        findViewById<RadioGroup>(R.id.account_type_group).setOnCheckedChangeListener { _, checkedId ->
            showAccountTypeFields(checkedId == R.id.partner_radio)
        }
        // The checked-change listener fires only on later changes, so the fields for the current
        // selection are shown here once.
        showAccountTypeFields(isPartnerSelected())

        // throttleFirst lets the first click through and drops further clicks for
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap starts one sign-in.
        compositeDisposable.add(
            findViewById<Button>(R.id.sign_in_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logButtonClick("Sign In")
                    checkStoragePermission()
                }
        )

        setupTenantAutoComplete()
        getTenants()
    }

    private fun isPartnerSelected(): Boolean =
        findViewById<RadioGroup>(R.id.account_type_group).checkedRadioButtonId == R.id.partner_radio

    private fun showAccountTypeFields(partner: Boolean) {
        val partnerVisibility = if (partner) View.VISIBLE else View.GONE
        val storeVisibility = if (partner) View.GONE else View.VISIBLE
        findViewById<EditText>(R.id.partner_id_text).visibility = partnerVisibility
        findViewById<EditText>(R.id.password_text).visibility = partnerVisibility
        findViewById<EditText>(R.id.restaurant_text).visibility = storeVisibility
        findViewById<EditText>(R.id.access_code_text).visibility = storeVisibility
    }

    /**
     * Gives the autocomplete field the current tenant list. The click listener also runs from
     * TenantsObserver with a null parent and the tenant's position in the full list.
     */
    fun setupTenantAutoComplete() {
        // Null items are dropped before the list reaches the adapter.
        val tenants = tenantsList.orEmpty().filterNotNull()
        val autoCompleteTextView = findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)
        val adapter = tenantAdapter
        // The adapter is created only on the first call; later calls refresh the same adapter, so
        // the field keeps it.
        if (adapter == null) {
            val newAdapter = TenantAdapter(this, android.R.layout.simple_dropdown_item_1line, tenants)
            tenantAdapter = newAdapter
            autoCompleteTextView.setAdapter(newAdapter)
        } else {
            adapter.updateList(tenants)
        }
        // Suggestions appear after one typed character.
        autoCompleteTextView.threshold = 1
        autoCompleteTextView.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val tenant = (if (parent != null) tenantAdapter?.getItem(position) else null)
                    ?: tenantsList?.getOrNull(position)
                // A tenant with no id saves nothing and leaves any error on the field.
                tenant?.tenantId?.let {
                    prefs.edit().putString("selected_tenant_id", it).apply()
                    autoCompleteTextView.error = null
                }
                hideKeyboard()
            }
        // A tap lists every brand matching the current text (all of them when it is empty). The
        // list is shown after the view's own update, which closes it when the text is empty.
        autoCompleteTextView.setOnClickListener {
            tenantAdapter?.filter?.filter(autoCompleteTextView.text.toString()) {
                autoCompleteTextView.post { autoCompleteTextView.showDropDown() }
            }
        }
    }

    /**
     * Matching trims the text and ignores case, so " acme " matches a tenant named "Acme"; the
     * first match wins.
     */
    private fun findTenantByName(name: String): TenantsItem? =
        tenantsList?.firstOrNull { it?.name.equals(name.trim(), ignoreCase = true) }

    fun getTenants() {
        if (gettingTenants) return
        gettingTenants = true
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        ZYLog.log("Get Tenants Service Called")
        // Only the request Observable is emitted; the TenantsConsumer subscribed in onCreate is
        // what runs it.
        publishTenants.onNext(goVentoryService.getTenants())
    }

    /**
     * Start of the sign-in flow (the sign-in button and the retry of a failed sign-in).
     */
    fun checkStoragePermission() {
        // When the permission is already held, continueSignIn runs at once; otherwise the answer
        // arrives in onRequestPermissionsResult.
        PermissionUtils.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PermissionUtils.REQUEST_STORAGE, findViewById<EditText>(R.id.password_text),
            object : PermissionCallback {
                override fun permissionsAlreadyGranted() {
                    continueSignIn()
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtils.REQUEST_STORAGE) {
            // Reads the current permission state rather than grantResults.
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                continueSignIn()
            } else {
                PermissionUtils.showSnackBar(
                    findViewById<EditText>(R.id.password_text),
                    getString(R.string.storage_permission_denied), null, Snackbar.LENGTH_LONG,
                    PermissionSnackBarCallback()
                )
            }
        }
    }

    private fun continueSignIn() {
        // On failure the errors stay on the fields and nothing is sent.
        if (!validateFields()) return
        // The preference defaults to true, so fingerprint sign-in is used on a capable device
        // unless it has been switched off.
        if (deviceSupportsAuthenticationWithBiometrics(this) && prefs.getBoolean("fingerprint_sign_in_enabled", true)) {
            showFingerprintDialog()
        } else {
            proceedLogin()
        }
    }

    /**
     * Checks the brand and the two fields of the chosen account type. An empty field gets the
     * field-required error; a brand not in the list gets its own error.
     */
    private fun validateFields(): Boolean {
        var valid = true
        val tenantView = findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView)
        val tenant = findTenantByName(tenantView.text.toString())
        // Covers both an unknown name and a known tenant with a blank id. Example: "Foo", which is
        // not in the list, gives a null tenant, so the check is true.
        if (tenant?.tenantId.isNullOrBlank()) {
            tenantView.error = getString(R.string.error_select_brand)
            valid = false
        }

        val partner = isPartnerSelected()
        val nameView = findViewById<EditText>(if (partner) R.id.partner_id_text else R.id.restaurant_text)
        val secretView = findViewById<EditText>(if (partner) R.id.password_text else R.id.access_code_text)
        // isBlank treats whitespace-only text as empty.
        if (nameView.text.toString().isBlank()) {
            nameView.error = getString(R.string.error_field_required)
            valid = false
        }
        if (secretView.text.toString().isBlank()) {
            secretView.error = getString(R.string.error_field_required)
            valid = false
        }

        // The saved values change only when every check passes, so a failed attempt keeps the
        // previous ones. The name is trimmed; the secret is kept as typed.
        if (valid) {
            accountType = if (partner) PARTNER_ID_ACCOUNT_TYPE else ACCESS_CODE_ACCOUNT_TYPE
            userName = nameView.text.toString().trim()
            password = secretView.text.toString()
            tenantId = tenant?.tenantId.orEmpty()
        }
        return valid
    }

    @Suppress("DEPRECATION")
    private fun showFingerprintDialog() {
        val fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        val cancellationSignal = CancellationSignal()
        val fpDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.fingerprint_sign_in))
            .setMessage(getString(R.string.touch_the_fingerprint_sensor))
            .setNegativeButton(getString(R.string.cancel), null)
            .setNeutralButton(getString(R.string.disable_fingerprint), null)
            .create()
        // Every way of closing the dialog (cancel, back, or the dismiss after success) stops the
        // sensor; the isCanceled check avoids cancelling twice.
        fpDialog.setOnDismissListener {
            if (!cancellationSignal.isCanceled) cancellationSignal.cancel()
        }
        fpDialog.show()
        // getButton is called after show(), because AlertDialog creates its buttons only when it
        // is shown.
        compositeDisposable.add(
            fpDialog.getButton(DialogInterface.BUTTON_NEUTRAL).clicks()
                .subscribe(FingerprintDisabledConsumer(this, fpDialog))
        )
        fingerprintManager.authenticate(null, cancellationSignal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                fpDialog.dismiss()
                proceedLogin()
            }

            // A failed read changes only the message; the dialog and the sensor stay active for
            // another try.
            override fun onAuthenticationFailed() {
                fpDialog.setMessage(getString(R.string.fingerprint_not_recognized))
            }
        }, null)
    }

    fun proceedLogin() {
        hideKeyboard()
        // With no network, the attempt stops before anything is saved or the dialog is shown.
        if (!isNetworkAvailable(this)) {
            alertDialog.showAlertMessage(
                getString(R.string.no_internet_connection),
                getString(R.string.connection_error),
                getString(R.string.ok)
            )
            return
        }
        // The tenant id is stored before the request, so it is already saved when the response is
        // handled.
        prefs.edit().putString("selected_tenant_id", tenantId).apply()
        ZYLog.log("Login Service Called")
        pDialog.appear(getString(R.string.signing_in_))
        signInViewModel.attemptLogin(
            userName,
            password,
            "",
            accountType,
            tenantId,
            Utilities.getUtilities().getVersionName(this),
            Utilities.getUtilities().getVersionCode(this),
            UserUtils.getDeviceToken(prefs)
        )
    }

    /**
     * Asks the server for the current license agreement version. The progress dialog of the
     * sign-in stays up until LicenseAgreementCheckObserver answers.
     */
    fun checkLicenseAgreement() {
        // The map is empty except for the debug flag in debug builds.
        val map = HashMap<String, Any>()
        if (isDebugMode()) {
            map["debug"] = "true"
        }
        ZYLog.log("Get License Agreement Service Called")
        publishLicenseAgreement.onNext(goVentoryService.getLicenseAgreement(signInResponse.subvtoken, map))
    }

    /**
     * Keeps the GoService enabled stores, sorted by store number. One store goes straight on;
     * several open the store list.
     */
    fun proceedAfterLicenseAgreement() {
        pDialog.dismissDialog()
        // Store filtering and ordering happen before the count is checked. The count decides the
        // branch: none shows an error, one is chosen at once, and more open the store list.
        val stores: List<StoresItem> = signInResponse.stores.orEmpty()
            .filter(GoServiceEnabledFilter)
            .sortedWith(StoreNumberComparator<StoresItem>())
        if (stores.isEmpty()) {
            alertDialog.showAlertMessage(
                getString(R.string.no_store_available),
                getString(R.string.sign_in_failed),
                getString(R.string.ok)
            )
            return
        }
        // Set before both branches, because saveSessionAndContinue later reads the list and the
        // store number from this singleton.
        StoreListSingleton.storeListSingleton = stores
        if (stores.size == 1) {
            stores[0].selected = true
            StoreListSingleton.chosenStoreSingleton = stores[0]
            UserUtils.saveChosenStore(stores[0], prefs)
            saveSessionAndContinue()
        } else {
            // The session is not saved yet, so the tokens and account type go to StoreListActivity
            // as extras.
            val intent = Intent(this, StoreListActivity::class.java)
            intent.putExtra("from_sign_in", true)
            intent.putExtra("temp_token", signInResponse.accessToken)
            intent.putExtra("temp_subv_token", signInResponse.subvtoken)
            intent.putExtra("account_type", signInResponse.accountType)
            startActivityForResult(intent, ACTION_CHOOSE_STORE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // RESULT_CANCELED (the user declined the agreement) leaves the user signed out here.
            LICENSE_AGREEMENT -> if (resultCode == RESULT_OK) proceedAfterLicenseAgreement()
            // StoreListActivity saved the chosen store; RESULT_CANCELED is its sign-out.
            ACTION_CHOOSE_STORE -> if (resultCode == RESULT_OK) {
                // A non-blank token returned by the store list replaces the one from sign-in; a
                // missing or blank one keeps it.
                data?.getStringExtra("temp_subv_token")?.let {
                    if (it.isNotBlank()) signInResponse.subvtoken = it
                }
                saveSessionAndContinue()
            }
        }
    }

    private fun saveSessionAndContinue() {
        val partner = accountType == PARTNER_ID_ACCOUNT_TYPE
        // A partner saves the partner id and password plus the chosen store's number; a store puts
        // its own number and access code in the last two slots. Example: a store sign-in
        // "1234"/"abcd" saves ("", "", "1234", "abcd").
        UserUtils.saveChosenUser(
            accountType,
            if (partner) userName else "",
            if (partner) password else "",
            if (partner) StoreListSingleton.getStoreNumber() else userName,
            if (partner) "" else password,
            prefs
        )
        // The saved session gets the filtered store list, not the full list from the response.
        signInResponse.stores = StoreListSingleton.storeListSingleton
        UserUtils.saveUserSession(signInResponse, prefs, false)
        registerPushToken()
    }

    private fun registerPushToken() {
        val fcmToken = UserUtils.getDeviceToken(prefs)
        // A blank token skips registration and opens Main directly.
        if (fcmToken.isBlank()) {
            ZYLog.log("Opened Main Activity with No FCM token")
            openMain()
        } else {
            // proceedAfterLicenseAgreement dismissed the dialog, so it is shown again until the
            // registration observer calls openMain.
            pDialog.appear(getString(R.string.signing_in_))
            notificationRegistrationViewModel.registerNotification(NotificationTokenModel(fcmToken))
        }
    }

    private fun openMain() {
        pDialog.dismissDialog()
        ZYLog.log("Chosen Store is ${StoreListSingleton.chosenStoreSingleton?.storeNumber}")
        startActivity(Intent(applicationContext, MainActivity::class.java))
        // finish removes the sign-in screen, so Back from Main does not return to it.
        finish()
    }

    private fun setupNotificationRegistrationObserver() {
        compositeDisposable.add(
            notificationRegistrationViewModel.publishNotificationRegistration
                .subscribe { observable ->
                    observable.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(notificationRegistrationObserver)
                }
        )
    }

    /**
     * Main opens whether the registration succeeds or fails.
     */
    private val notificationRegistrationObserver: DisposableObserver<SuccessResponse>
        get() {
            val disposableObserver: DisposableObserver<SuccessResponse> =
                object : DisposableObserver<SuccessResponse>() {
                    // Main opens on onComplete rather than onNext, so it opens after the stream
                    // ends. A failing stream calls only onError, so openMain runs once either way.
                    override fun onComplete() {
                        Log.d("notification", "Registered")
                        openMain()
                    }

                    override fun onNext(successResponse: SuccessResponse) {
                        Log.d("notification", "onNext Registered")
                    }

                    override fun onError(e: Throwable) {
                        Log.d("notification", "Error registering")
                        openMain()
                    }
                }
            compositeDisposable.add(disposableObserver)
            return disposableObserver
        }
}
