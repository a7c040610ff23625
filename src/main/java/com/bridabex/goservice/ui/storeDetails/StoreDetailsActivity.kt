/*
 * Shows the details of one store passed in the intent. For partner accounts it also lets the user
 * reset the store's access code and toggle whether access-code users may change store settings.
 * onCreate reads the account type and tokens first, then builds the detail rows, the ListView
 * header and optional footer, two OkHttp/Retrofit pairs and the view model; with no extras or no
 * chosen_store extra the activity finishes at once. Settings changes travel through the view
 * model's publishCanChangeSettings subject, while each reset tap makes its own PublishSubject. The
 * changingSettingsCheck flag is shared by the switch listener, the dialog handlers and the error
 * observer, so a revert done in code does not reopen the confirmation.
 */
package com.bridabex.goservice.ui.storeDetails

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.network.AppService
import com.bridabex.goservice.data.network.GoVentoryService
import com.bridabex.goservice.data.response.ResetAccessCodeResponse
import com.bridabex.goservice.data.response.StoresItem
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.isBohaBrand
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.interceptors.CustomInterceptor
import com.bridabex.goservice.utils.interceptors.LoggingLocalInterceptor
import com.bridabex.goservice.widget.BrandSwitch

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("DEPRECATION")
class StoreDetailsActivity : BaseActivity() {

    /**
     * One-shot flag set just before the code flips the settings switch itself; the switch listener
     * sees it, clears it and skips the confirmation dialog for that one change.
     */
    private var changingSettingsCheck = false

    private lateinit var retrofitInstanceWithInterceptor: Retrofit
    private lateinit var okHttpClientWithInterceptor: OkHttpClient
    private lateinit var okHttpClientWithInterceptorBuilder: OkHttpClient.Builder

    private lateinit var viewModel: StoreDetailsViewModel

    /**
     * Both tokens stay empty when their extras are absent; tempAccessToken is handed to every
     * CustomInterceptor built in onCreate.
     */
    private var tempAccessToken : String = ""
    private var partnerSignedIn = false

    // GOventory setup
    private lateinit var subvRetrofitInstanceWithInterceptor : Retrofit
    /**
     * This client is reused by the reset-access-code Retrofit built in addFooter, so it must be
     * built before the footer's button can be tapped.
     */
    private lateinit var subvOkHttpClientWithInterceptor : OkHttpClient
    private lateinit var subvOkHttpClientWithInterceptorBuilder: OkHttpClient.Builder

    private var subvToken : String = "" // GOVentory token

    /**
     * One title/description row of the list; the title comes from the store_details_list string
     * array and the description from the store.
     */
    class StoreDetailItem(private val title : String, private val description: String){
        fun getTitle() : String {
            return title
        }
        fun getDescription() : String {
            return description
        }
    }

    /**
     * Replaced as a whole by getDetailsList; the adapter reads it on every getView, so a new list
     * shows only after notifyDataSetChanged.
     */
    private var storeDetailItems: List<StoreDetailItem> = ArrayList()
    /**
     * Stays null when no chosen_store extra arrives, because the activity then finishes without
     * building the list.
     */
    private var adapter : Adapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_store_details, wrapLoading = false, wrapToolbar = true, customToolbarId = R.layout.toolbar_custom, dropShadow = false)
        setHomeButtonEnabled()

        // The toolbar title comes from the StoreListSingleton's chosen store, not from the intent;
        // a missing store or key gives an empty title.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""

        if (intent.extras != null) {
            if (intent.extras!!.containsKey("account_type")) {
                // This is read before the chosen_store branch because getDetailsList and the
                // footer both check partnerSignedIn.
                partnerSignedIn = UserUtils.isPartner(intent.getStringExtra("account_type"))
            }
            if (intent.extras!!.containsKey("temp_token")) {
                tempAccessToken = intent.getStringExtra("temp_token")
            }
            // GOventory setup
            if (intent.extras!!.containsKey("temp_subv_token")) {
                subvToken = intent.getStringExtra("temp_subv_token")
            }
            // Everything below, including viewModel and the lateinit clients, is set up only in
            // this branch; otherwise finish() runs and those fields stay uninitialized.
            if (intent.extras!!.containsKey("chosen_store")) {
                val store = intent.getParcelableExtra<StoresItem>("chosen_store")!!
                storeDetailItems = getDetailsList(store)
                adapter = Adapter()
                // The header and the optional footer are added before the adapter is set, the
                // order ListView has long required for header and footer views.
                findViewById<ListView>(R.id.list)?.addHeaderView(addHeader(store.storeNumber))
                if(partnerSignedIn){
                    findViewById<ListView>(R.id.list)?.addFooterView(addFooter(store))
                }
                findViewById<ListView>(R.id.list)?.adapter = adapter

                // GOVentory interceptors
                subvOkHttpClientWithInterceptorBuilder = OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(LoggingLocalInterceptor())
                    .addInterceptor(
                        HttpLoggingInterceptor()
                            .setLevel(HttpLoggingInterceptor.Level.BODY)
                    )
                    .addInterceptor(CustomInterceptor(prefs, applicationContext, tempAccessToken))
                //Enable tls 1.2 on pre-Lollipop devices
                subvOkHttpClientWithInterceptor = (activity.application as BaseApp).enableTls12OnPreLollipop(
                    subvOkHttpClientWithInterceptorBuilder
                )
                    .build()
                subvRetrofitInstanceWithInterceptor = Retrofit.Builder()
                    .baseUrl(BaseApp.getServiceUrl(prefs))
                    .client(subvOkHttpClientWithInterceptor)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()

                //Creation of Standard Okhttp and retrofit builders
                okHttpClientWithInterceptorBuilder = OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(
                        LoggingLocalInterceptor()
                    ).addInterceptor(
                        HttpLoggingInterceptor()
                            .setLevel(HttpLoggingInterceptor.Level.BODY)
                    ).addInterceptor(CustomInterceptor(prefs, applicationContext, tempAccessToken))
                //Enable tls 1.2 on pre-Lollipop devices
                okHttpClientWithInterceptor = (activity.application as BaseApp).enableTls12OnPreLollipop(okHttpClientWithInterceptorBuilder)
                    .build()

                retrofitInstanceWithInterceptor = Retrofit.Builder()
                    .baseUrl(
                        BaseApp.getServiceUrl(prefs)
                    ).client(
                        okHttpClientWithInterceptor
                    ).addConverterFactory(
                        GsonConverterFactory.create()
                    ).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()

                // The view model talks to the network through the standard Retrofit instance and
                // its AppService; the reset call uses a separate client.
                viewModel = StoreDetailsViewModel(AppRepository(retrofitInstanceWithInterceptor.create(AppService::class.java)))

                // Must run after viewModel exists; it subscribes to the subject that
                // canChangeSettings feeds when the user confirms a switch change.
                setupObservable()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Plain row adapter over storeDetailItems; getItem and getItemId are unused stubs returning
     * null and 0.
     */
    inner class Adapter : BaseAdapter() {

        override fun getCount(): Int = storeDetailItems.size

        override fun getItem(position: Int): Any? = null

        override fun getItemId(position: Int): Long = 0

        /**
         * Uses the view-holder pattern: a new row is inflated and its TextViews are cached in the
         * tag, and a recycled convertView reuses the cached holder.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder?

            val view: View

            if (convertView == null) {
                holder = ViewHolder()
                view = layoutInflater.inflate(R.layout.item_store_details_list, parent, false)

                holder.title = view.findViewById(R.id.title)
                holder.description = view.findViewById(R.id.description)

                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            // The holder fields are non-null here because they are set whenever a holder is
            // created.
            holder.title!!.text = storeDetailItems[position].getTitle()
            holder.description!!.text = storeDetailItems[position].getDescription()

            return view
        }

        inner class ViewHolder {
            var title: TextView? = null
            var description: TextView? = null
        }
    }

    /**
     * Rows come in a fixed order: POS software, DC name, DC code, then access code for partners.
     * Null store fields become empty strings, so a partner sees 4 rows and others see 3.
     */
    private fun getDetailsList(store: StoresItem): List<StoreDetailItem> {
        val list = ArrayList<StoreDetailItem>()
        val detailsList = resources.getStringArray(R.array.store_details_list)

        list.add(StoreDetailItem(detailsList[0], store.posSoftware ?: ""))
        list.add(StoreDetailItem(detailsList[1], store.dcName ?: ""))
        list.add(StoreDetailItem(detailsList[2], store.dcCode ?: ""))
        // The string array needs a fourth entry for this row; the count of rows follows
        // partnerSignedIn.
        if(partnerSignedIn){
            list.add(StoreDetailItem(detailsList[3], store.accessCode.toString()))
        }
        return list
    }

    /**
     * Inflated with no parent so ListView can take the view as a header.
     */
    private fun addHeader(storeNumber: String): View {
        val header = layoutInflater.inflate(R.layout.item_store_detail_list_header, null)
        // For example, if getFacilityType returns "Store" and storeNumber is "0042", the header
        // reads "Store 0042".
        val headerText = "${getFacilityType(prefs)} $storeNumber"
        header.findViewById<TextView>(R.id.main_title_text).text = headerText
        return header
    }

    /**
     * Builds the partner-only footer, which holds the settings switch and the reset-access-code
     * button, and wires their handlers.
     */
    private fun addFooter(store:StoresItem): View{
        val footer = layoutInflater.inflate(R.layout.item_store_detail_list_footer, null)
        // The initial state is set before the listener is attached, so loading the store's value
        // does not open the confirmation dialog.
        footer.findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked = store.editGoServiceSettings
        footer.findViewById<TextView>(R.id.can_change_text).text = String.format(getString(R.string.can_location_change_settings),getFacilityType(prefs))
        // Brands for which isBohaBrand is true get no reset button at all.
        if (isBohaBrand()) {
            footer.findViewById<Button>(R.id.reset_access_code).visibility = View.GONE
        }
        else {
            footer.findViewById<Button>(R.id.reset_access_code).visibility = View.VISIBLE
            footer.findViewById<Button>(R.id.reset_access_code).setOnClickListener {
                ZYLog.logAction("Reset Access Code")
                showMessageWithCancel(alertDialog,
                    getString(R.string.reset_restaurant_access_code),
                    getString(R.string.are_you_sure_you_want_to_reset_access_code),
                    getString(R.string.reset),
                    getString(R.string.cancel)
                ) {

                    // A fresh Retrofit is built on each confirmed tap. It reuses the GOventory
                    // client, and its base URL comes from getGoVentoryUrl with a fixed inventory
                    // address as the second argument.
                    val subvRetrofit = Retrofit.Builder()
                        .client(subvOkHttpClientWithInterceptor)
                        .baseUrl(BaseApp.getGoVentoryUrl(prefs, "https://api.orders.example/inventory/"))
                        .addConverterFactory(
                            GsonConverterFactory.create()
                        ).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build()
                    // A new subject per tap. It has to be subscribed before onNext below, since a
                    // PublishSubject does not replay values emitted before a subscriber exists.
                    val publishResetAccessCode: PublishSubject<Observable<ResetAccessCodeResponse>> = PublishSubject.create()

                    val resetAccessCodeService = subvRetrofit.create(GoVentoryService::class.java)

                    // Each emitted request Observable is subscribed on a new thread and delivered
                    // on the main thread. The outer and inner subscriptions both go into
                    // compositeDisposable.
                    compositeDisposable.add(
                        publishResetAccessCode.subscribe { observable ->
                            compositeDisposable.add(observable.subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(object : DisposableObserver<ResetAccessCodeResponse>() {
                                    override fun onComplete() {}

                                    override fun onNext(response: ResetAccessCodeResponse) {
                                        ZYLog.log("Reset Access Code Service Success")
                                        pDialog.dismissDialog()
                                        // This mutates the same StoresItem the footer was built
                                        // with, so the getDetailsList call in showResetSuccess
                                        // picks up the new code.
                                        store.accessCode = response.accessCode
                                        showResetSuccess(store)
                                    }

                                    // On failure the progress dialog closes without any message,
                                    // and the store keeps its old access code.
                                    override fun onError(e: Throwable) {
                                        hideKeyboard()
                                        ZYLog.log("Reset Access Code Service Error")
                                        pDialog.dismissDialog()
                                    }
                                }))
                        })

                    val params = HashMap<String, Any>()
                    // In debug mode the request carries debug=true; otherwise params goes out
                    // empty.
                    if (isDebugMode()) {
                            params["debug"] = "true"
                    }

                    // The current code is sent as text, or as an empty string when the store has
                    // none.
                    val accessCode: String = store.accessCode?.toString() ?: ""

                    ZYLog.log("Reset Access Code Service Called")
                    pDialog.appear(getString(R.string.resetting_access_code))
                    // The progress dialog opens before the request is pushed; onNext or onError in
                    // the observer above closes it.
                    publishResetAccessCode.onNext(resetAccessCodeService.resetAccessCode(store.storeNumber, accessCode, subvToken, params))
                }
            }
        }

        // Android fires this listener both for user taps and for isChecked set in code;
        // changingSettingsCheck tells the two apart.
        footer.findViewById<BrandSwitch>(R.id.changeSettingsSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(changingSettingsCheck){
                changingSettingsCheck = false
            }
            else {
                val confirmDialog: androidx.appcompat.app.AlertDialog = androidx.appcompat.app.AlertDialog.Builder(this@StoreDetailsActivity).create()
                confirmDialog.setTitle(getString(R.string.can_change_settings))
                val message : String
                if (isChecked) {
                    message = String.format(getString(R.string.this_will_allow_users_with_access_code_sign_in_to_make_save_changes_to_store_settings_proceed_),getFacilityType(prefs))
                }
                else {
                    message = String.format(getString(R.string.this_will_prevent_users_with_access_code_sign_in_to_make_save_changes_to_store_settings_proceed_),getFacilityType(prefs))
                }
                confirmDialog.setMessage(message)
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.proceed)){ dialog , which ->
                    pDialog.appear(getString(R.string.updating_))
                    // The request asks for the state the switch now shows, for example 1 after
                    // switching on and 0 after switching off.
                    viewModel.canChangeSettings(store.storeNumber ,store.satelliteNumber.toString(), if(isChecked) 1 else 0)
                }
                // Cancel, like back or a tap outside, puts the switch back to where it was before
                // the tap. The flag is set first so the listener ignores that change.
                confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel)){ dialog , which ->
                    changingSettingsCheck = true
                    findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked = !findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked
                }
                confirmDialog.setOnCancelListener {
                    changingSettingsCheck = true
                    findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked = !findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked
                }
                confirmDialog.show()
            }
        }
        return footer
    }
    /**
     * Shown after a successful reset; the list is rebuilt with the new access code only when the
     * user presses accept.
     */
    fun showResetSuccess(store:StoresItem)
    {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.access_code_reset))
        builder.setMessage(getString(R.string.this_access_code_has_been_reset))
        // Not cancelable, so back or an outside tap cannot dismiss it before the list refresh
        // runs.
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.accept)
        ) { _, _ ->

            storeDetailItems = getDetailsList(store)
            adapter?.notifyDataSetChanged()
        }
        builder.create().show()
    }

    /**
     * Each request Observable published by the view model gets its own observer from
     * getCanChangeSettingsObserver, subscribed off the main thread.
     */
    private fun setupObservable() {
        compositeDisposable.add(viewModel.publishCanChangeSettings.subscribe { req ->
            req.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getCanChangeSettingsObserver())
        })
    }

    /**
     * The observer is registered in compositeDisposable so it is disposed along with the
     * activity's other subscriptions.
     */
    private fun getCanChangeSettingsObserver(): DisposableObserver<SuccessResponse> {
        val observer = object : DisposableObserver<SuccessResponse>() {
            override fun onComplete() {
                ZYLog.log("Can Change Settings Service Success")
            }

            // On success the switch keeps its new position; only the progress dialog closes. The
            // success log is written in onComplete.
            override fun onNext(response: SuccessResponse) {
                pDialog.dismissDialog()
            }

            // On failure the switch is flipped back with the flag set, so the listener does not
            // ask again, and a snackbar shows the error.
            override fun onError(e: Throwable) {
                pDialog.dismissDialog()
                changingSettingsCheck = true
                findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked = !findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked
                ZYLog.log("Can Change Settings Service Error")
                val errorMessage: String = getErrorMessageFromThrowable(appErrorConverter, e)
                // Retry flips the switch again without setting the flag, so the listener runs as
                // for a user tap and reopens the confirmation dialog for the same change.
                showServiceErrorSnackbar(findViewById<LinearLayout>(R.id.container), errorMessage, R.string.retry,
                    Handler.Callback {
                        // Retry Listener
                        findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked = !findViewById<BrandSwitch>(R.id.changeSettingsSwitch).isChecked
                        true
                    })
            }
        }
        compositeDisposable.add(observer)
        return observer
    }
}
