/*
 * Launch screen that records a new session, fills in a default service environment, restores saved
 * store data and shows the version line, then takes one of two paths. When the launch intent
 * carries a woId or eqId query parameter, it signs in with a fixed account chosen by brand, saves
 * the first returned store as the chosen one, checks storage permission and opens the work order
 * or equipment screen. Otherwise, after a one-second delay (or at once after sign-out), it opens
 * sign-in when no access token is stored, or the main screen, registering the stored FCM token
 * first when there is one. Every subscription and observer is added to compositeDisposable, and
 * deep-link failures end in an alert whose button closes the whole task with finishAffinity.
 */
package com.bridabex.goservice.ui.splash

import android.Manifest
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.crashlytics.android.Crashlytics
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.data.model.NotificationTokenModel
import com.bridabex.goservice.data.response.SignInResponse
import com.bridabex.goservice.data.response.StoresItem
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.ui.signIn.NotificationRegistrationViewModel
import com.bridabex.goservice.ui.signIn.SignInActivity
import com.bridabex.goservice.ui.signIn.SignInViewModel
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsViewModel
import com.bridabex.goservice.utils.DEV_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.LOCAL_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.PRODUCTION_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.STAGING_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.isBohaBrand
import com.bridabex.goservice.utils.isNetworkAvailable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.permissions.SnackBarCallback
import io.fabric.sdk.android.Fabric
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Class that represents Splash Activity.
 */
class SplashActivity : BaseActivity() {

    /**
     * Set to this activity in onCreate, after the notification observer is subscribed.
     */
    var splashActivity: SplashActivity? = null

    /**
     * Created and posted only on the normal launch path, not when the app is opened from a link or
     * after a sign-out.
     */
    private var mDelayHandler: Handler? = null
    /**
     * Delay in milliseconds before mRunnable moves on to the next screen.
     */
    private val splashDelay: Long = 1000 //1 sec

    /**
     * Assigned only in refreshWorkOrderDetailsObserver.onNext, just before its id is read; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var workOrder: WorkOrdersItem

    /**
     * Taken from the "signed_out_action" extra; when true, the splash delay is skipped.
     */
    private var signedOut = false

    /**
     * All three view models are lateinit and are created in onCreate before any subscription
     * touches them.
     */
    private lateinit var notificationRegistrationViewModel: NotificationRegistrationViewModel
    private lateinit var woViewModel: WorkOrderDetailsViewModel
    private lateinit var signInViewModel:  SignInViewModel


    var isVisible : Boolean? = false
    /**
     * Set to true only when the launch intent carries a woId or eqId parameter.
     */
    var fromDeepLink : Boolean? = false
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    /**
     * -1 means no usable id; a missing or non-numeric query value leaves it at -1, and
     * proceedDeepLinking checks woId before eqId.
     */
    private var woId: Int = -1
    private var eqId: Int = -1


    /**
     * This is to initialize the SplashActivity (launcher activity).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        // Crashlytics is set up through Fabric before any other work, so later failures in
        // onCreate can be reported.
        Fabric.with(
            this, Crashlytics()
        )
        // Android requires requestWindowFeature to be called before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash,false,false,0,false)

        // Written on every launch; apply saves it in the background without blocking.
        prefs.edit().putBoolean("new_app_session", true).apply()

        (findViewById<ProgressBar>(R.id.progressBar)).indeterminateDrawable.setColorFilter(
            resources
                .getColor(R.color.full_keyboard_button_color), PorterDuff.Mode.MULTIPLY
        )

        // ViewModelProvider scoped to this activity returns the same instance for as long as the
        // activity's ViewModelStore lives.
        notificationRegistrationViewModel = ViewModelProvider(
            this,
            ViewModelFactory(application)
        ).get(NotificationRegistrationViewModel::class.java)

        woViewModel = ViewModelProvider(
            this,
            ViewModelFactory(application)
        ).get(WorkOrderDetailsViewModel::class.java)
        signInViewModel= ViewModelProvider(this, ViewModelFactory(this.application)).get(SignInViewModel::class.java)

        // Default environment if not set
        if (prefs.getInt("service_environment", -1) == -1) {
            // Runs only when no environment is stored (the -1 default): debug builds get staging,
            // others production.
            if (isDebugMode()) {
                prefs.edit().putInt(
                    "service_environment",
                    STAGING_AUTH_ENVIRONMENT
                ).apply()
            } else {
                prefs.edit().putInt(
                    "service_environment",
                    PRODUCTION_AUTH_ENVIRONMENT
                ).apply()
            }
        }

        // Restores the saved chosen store and store list into StoreListSingleton before either
        // launch path runs.
        setupSingletons()

        // Subscribed before proceedNextScreen can call registerNotification, so the registration
        // result has an observer waiting.
        setupNotificationRegistrationObserver()

        splashActivity = this

        val firebaseMessaging = FirebaseMessaging.getInstance()
        // Lets Firebase Messaging create its token automatically.
        firebaseMessaging.isAutoInitEnabled = true

        val serviceEnvironment: String
        // The fallback here is production, but the block above already stores a value; an unknown
        // stored value gives an empty label.
        when (prefs.getInt("service_environment", PRODUCTION_AUTH_ENVIRONMENT)) {
            DEV_AUTH_ENVIRONMENT -> serviceEnvironment = "DEV"
            STAGING_AUTH_ENVIRONMENT -> serviceEnvironment = "STAGING"
            PRODUCTION_AUTH_ENVIRONMENT -> serviceEnvironment = "RELEASE"
            LOCAL_AUTH_ENVIRONMENT -> serviceEnvironment = "LOCAL"
            else -> serviceEnvironment = ""
        }

        val versionName = Utilities.getUtilities().getVersionName(this)
        val versionCode = Utilities.getUtilities().getVersionCode(this)
        val debugText = if (isDebugMode()) getString(R.string.debug_) else ""

        findViewById<TextView>(R.id.bottom_note).text = String.format(
            "v%s (%sBuild %s) %s",
            versionName, debugText, versionCode, serviceEnvironment
        ) + getString(R.string.copyright_message)

        intent?.let {
            // Either parameter alone is enough to take the deep-link path instead of the timed
            // splash.
            if (intent?.data?.getQueryParameter("woId") != null || intent?.data?.getQueryParameter("eqId") != null) {
                // Offline, no sign-in is tried; the alert's button closes the task.
                if (isNetworkAvailable(this)) {
                    (findViewById<ProgressBar>(R.id.progressBar)).visibility = View.VISIBLE
                    if (intent?.data?.getQueryParameter("woId") != null) {
                        // toIntOrNull turns "123" into 123 and "12a" into null, which falls back
                        // to -1.
                        woId = intent?.data?.getQueryParameter("woId")!!.toIntOrNull() ?: -1
                    }
                    if (intent?.data?.getQueryParameter("eqId") != null) {
                        eqId = intent?.data?.getQueryParameter("eqId")!!.toIntOrNull() ?: -1
                    }
                    fromDeepLink = true
                    // publishRefresh emits observables; each one is run on a new thread, delivered
                    // on the main thread, and handed to a new observer built by the
                    // refreshWorkOrderDetailsObserver getter.
                    compositeDisposable.add(woViewModel.publishRefresh
                        .subscribe{ observable ->
                            observable.subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(refreshWorkOrderDetailsObserver)
                        }
                    )
                    // Each login observable emitted here gets its own observer, and that
                    // subscription is also added to compositeDisposable.
                    compositeDisposable.add(signInViewModel.publishLogin
                        .subscribe{ observable ->
                            compositeDisposable.add(observable.subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(object : DisposableObserver<SignInResponse>() {
                                    override fun onComplete() {
                                    }

                                    override fun onNext(t: SignInResponse) {
                                        // A response without a store list is treated as a failed
                                        // sign-in and ends in an alert.
                                        if (t.stores != null) {
                                            if (t.stores!![0] != null) {

                                                // The first store in the response order is marked
                                                // selected and becomes the chosen store.
                                                t.stores?.get(0)?.selected=true

                                                //Sort List of stores by their store number
                                                t.stores?.let {StoreListSingleton.storeListSingleton = it.sortedBy { it?.storeNumber }}

                                                StoreListSingleton.chosenStoreSingleton=t.stores!![0]

                                                //Proceed with the deep link for the chosen store
                                                proceedStoreChosen(t,StoreListSingleton.chosenStoreSingleton)
                                            }

                                        } else {
                                            ZYLog.log("Login Service Error")
                                            val supportMessage = getString(R.string.error)
                                            val retryText = getString(R.string.ok)
                                            // Non-cancelable alert; its button closes every
                                            // activity in the task.
                                            showAlertMessage(alertDialog,"Sign In failed",supportMessage,retryText,false,{
                                                finishAffinity()
                                            })
                                        }
                                    }

                                    // Any error from the login observable ends the flow with the
                                    // same closing alert.
                                    override fun onError(e: Throwable) {
                                        val supportMessage = getString(R.string.error)
                                        val retryText = getString(R.string.ok)
                                        showAlertMessage(alertDialog,"Something went wrong",supportMessage,retryText,false,{
                                            finishAffinity()
                                        })
                                    }
                                }))
                        }
                    )
                    // The brand decides which fixed account and app id are sent; the current
                    // version name, version code and saved device token go with either.
                    if (isBohaBrand())
                        signInViewModel.attemptLogin("demo_user_b", "PASSWORD_PLACEHOLDER", "", 2, "APP_ID_PLACEHOLDER_B", Utilities.getUtilities().getVersionName(activity), Utilities.getUtilities().getVersionCode(activity), UserUtils.getDeviceToken(prefs))
                    else
                        signInViewModel.attemptLogin("demo_user_a", "PASSWORD_PLACEHOLDER", "", 2, "APP_ID_PLACEHOLDER_A", Utilities.getUtilities().getVersionName(activity), Utilities.getUtilities().getVersionCode(activity), UserUtils.getDeviceToken(prefs))
                } else {
                    val supportMessage = getString(R.string.no_internet_connection)
                    val supportHeading = getString(R.string.connection_error)
                    val retryText = getString(R.string.ok)
                    showAlertMessage(alertDialog,supportMessage,supportHeading,retryText,false,{
                        finishAffinity()
                    })
                }
                // Returning here skips the signed-out check and the delayed handler, so the normal
                // navigation never runs for a deep link.
                return
            }
        }
        // Normal launch: a sign-out extra routes at once, otherwise after splashDelay.
        signedOut = this@SplashActivity.intent.getBooleanExtra("signed_out_action", false)

        if (signedOut) {
            proceedNextScreen()
        } else {
            // Handler() binds to the main thread's looper, so mRunnable runs on the UI thread.
            mDelayHandler = Handler()
            mDelayHandler!!.postDelayed(mRunnable, splashDelay)
        }
    }

    /**
     * Saves the chosen store and the session, then asks for storage permission before following
     * the deep link; a null store ends in the closing alert.
     */
    private fun proceedStoreChosen(signInResponse: SignInResponse,chosenStore: StoresItem?){
        if (chosenStore != null) {
            UserUtils.saveChosenStore(chosenStore, prefs)
            // Replaces the response's store list with the sorted singleton list so the saved
            // session holds stores in store-number order.
            signInResponse.stores = StoreListSingleton.storeListSingleton
            UserUtils.saveUserSession(signInResponse, prefs,false)
            checkStoragePermission()


        } else {
            val supportMessage = getString(R.string.error)
            val retryText = getString(R.string.ok)
            showAlertMessage(alertDialog,"Something went wrong",supportMessage,retryText,false,{
                finishAffinity()
            })
        }
    }
    /**
     * The callback covers only the already-granted case; the answer to a permission prompt comes
     * back through onRequestPermissionsResult with REQUEST_STORAGE.
     */
    private fun checkStoragePermission() {
        PermissionUtils.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PermissionUtils.REQUEST_STORAGE, findViewById<ImageView>(R.id.imageView4),
            object : PermissionCallback {
                override fun permissionsAlreadyGranted() {
                    proceedDeepLinking()
                }
            })
    }

    private fun proceedDeepLinking() {
        // A work order id wins when both ids were given.
        if (woId != -1) {
            // The result comes back through publishRefresh to the observer subscribed in onCreate,
            // which opens the details screen.
            woViewModel.refreshWorkOrderDetails(woId)
        } else if (eqId != -1) {
            val intent = Intent(
                activity,
                EquipmentDetailsActivity::class.java
            )
            // Store and satellite numbers come from StoreListSingleton, whose chosen store was set
            // from the sign-in response.
            intent.putExtra(
                "equip_details_data",
                EquipDetailsData(
                    StoreListSingleton.getStoreNumber(),
                    StoreListSingleton.getSatelliteNumberInt(),
                    eqId
                )
            )
            intent.putExtra("open_create_wo", true)
            // NEW_TASK together with CLEAR_TASK clears the existing task, so the details screen
            // becomes its root.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else {
            // Neither id parsed to a number, so there is nothing to open.
            val supportMessage = getString(R.string.error)
            val retryText = getString(R.string.ok)
            showAlertMessage(alertDialog,"Something went wrong",supportMessage,retryText,false,{
                finishAffinity()
            })
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtils.REQUEST_STORAGE) {
            // Re-checks the permission instead of reading grantResults; when denied, only a
            // snackbar with empty callbacks is shown and no navigation follows.
            if (PermissionUtils.isPermissionGranted(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                proceedDeepLinking()
            else {
                PermissionUtils.showSnackBar(
                    findViewById<ImageView>(R.id.imageView4),
                    getString(R.string.storage_permission_denied), null, Snackbar.LENGTH_LONG, object :
                        SnackBarCallback {
                        override fun onSnackBarDismissed() {

                        }

                        override fun onSnackBarOK() {
                        }
                    })
            }
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS; a resolvable problem shows Google's
     * error dialog, any other ends this activity after a toast, and both return false.
     */
    private fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(
                    this, resultCode,
                    PLAY_SERVICES_RESOLUTION_REQUEST
                ).show()
            } else {
                Log.i("NotifSplash", "This device is not supported by Google Play Services.")
                toastNotify(
                    "This device is not supported by Google Play Services."
                )
                finish()
            }
            return false
        }
        return true
    }

    private fun toastNotify(notificationMessage: String) {
        // runOnUiThread lets this be called from any thread, since a Toast must be shown from the
        // UI thread.
        runOnUiThread { Toast.makeText(this, notificationMessage, Toast.LENGTH_LONG).show() }
    }


    /**
     * [Runnable] run by [mDelayHandler] to move on to the next screen after the splash delay.
     */
    private val mRunnable: Runnable = Runnable {
        // Skips navigation if the activity is already finishing when the delay ends.
        if (!isFinishing) {
            proceedNextScreen()
        }
    }

    private fun setupSingletons() {
        // The chosen store is restored only when its saved JSON is neither null nor blank.
        if (prefs.contains("chosen_store")) {
            if (!(prefs.getString("chosen_store", "")).isNullOrBlank())
                StoreListSingleton.chosenStoreSingleton =
                    Gson().fromJson(
                        prefs.getString("chosen_store", ""),
                        StoresItem::class.java
                    )
        }
        if (prefs.contains("stores_list")) {
            // A TypeToken keeps the List element type, which a plain Class cannot carry because of
            // type erasure, so Gson builds StoresItem objects.
            val type = object : TypeToken<List<StoresItem>>() {}.type
            StoreListSingleton.storeListSingleton = Gson().fromJson(prefs.getString("stores_list", ""),type)
        }
    }

    private fun setupNotificationRegistrationObserver() {
        // Each registration observable emitted is run on a new thread and delivered on the main
        // thread to a new observer from the getter below.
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
     * [Observer] Notification Registration
     */
    private val notificationRegistrationObserver: DisposableObserver<SuccessResponse>
        get() {
            // Each read of this property builds a new observer and adds it to compositeDisposable;
            // success and failure both open MainActivity, so a failed registration never blocks
            // the user.
            val disposableObserver: DisposableObserver<SuccessResponse> =
                object : DisposableObserver<SuccessResponse>() {
                    override fun onComplete() {
                        Log.d("notification", "Registered")
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        ZYLog.log("Chosen Store is ${StoreListSingleton.chosenStoreSingleton?.storeNumber}")
                        startActivity(intent)
                        finish()
                    }

                    // Only logs; navigation waits for onComplete.
                    override fun onNext(successResponse: SuccessResponse) {
                        Log.d("notification", "onNext Registered")
                    }

                    override fun onError(e: Throwable) {
                        Log.d("notification", "Error registering")
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            compositeDisposable.add(disposableObserver)
            return disposableObserver
        }

    private fun proceedNextScreen() {
        // A null or blank access token means no saved session.
        val accessToken: String? = prefs.getString("access_token", null)
        //without an access token open sign in, otherwise register for notifications or open main activity
        if (accessToken.isNullOrBlank()) {
            startActivity(Intent(applicationContext, SignInActivity::class.java))
            finish()
        } else {
            // Without a stored FCM token there is nothing to register, so the main screen opens at
            // once; otherwise navigation happens in notificationRegistrationObserver.
            if ((prefs.getString("FCMtoken", "")).isNullOrBlank()) {
                ZYLog.log("Opened Main Activity with No FCM token")
                startActivity(Intent(applicationContext, MainActivity::class.java))
                finish()
            } else {
                notificationRegistrationViewModel.registerNotification(
                    NotificationTokenModel(
                        prefs.getString(
                            "FCMtoken",
                            ""
                        )
                    )
                )
            }
        }
    }

    /**
     * [Observer] is the callback which receives the refreshed [WorkOrdersItem]
     * and opens its details screen.
     */
    private val refreshWorkOrderDetailsObserver: DisposableObserver<WorkOrdersItem>
        get() {
            // Each read builds a new observer and adds it to compositeDisposable, so it is
            // disposed with the others.
            val disposableObserver: DisposableObserver<WorkOrdersItem> =
                object : DisposableObserver<WorkOrdersItem>() {
                    override fun onComplete() {
                        ZYLog.log("Refresh Work Order Details Service Success")
                    }

                    override fun onNext(t: WorkOrdersItem) {
                        workOrder = t
                                val intent = Intent(activity, WorkOrderDetailsActivity::class.java)
                                intent.putExtra("work_order_id", workOrder.workOrderId)
                                // Clears the task so the work order details screen becomes its
                                // root and the splash is not returned to.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                    }

                    override fun onError(e: Throwable) {
                        ZYLog.log("Refresh Work Order Details Service Error")
                        // The alert message is taken from the throwable through appErrorConverter,
                        // and its button closes the task.
                        val supportMessage = getErrorMessageFromThrowable(appErrorConverter,e)
                        val retryText = getString(R.string.ok)
                        showAlertMessage(alertDialog,supportMessage,getString(R.string.error),retryText,false,{
                            finishAffinity()
                        })
                    }
                }
            compositeDisposable.add(disposableObserver)
            return disposableObserver
        }

}
