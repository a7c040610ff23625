/*
 * Lists the stores the current account owns, lets the user pick one as the chosen store, shares
 * access codes by email and resets the master access code. onCreate takes the account type and
 * tokens from the intent extras, or from prefs when not coming from sign-in, builds the HTTP
 * clients and view model, then sets up the views, and onResume asks for the list while
 * shouldRefresh is set. Each request Observable the view model publishes is subscribed by
 * setupObserver; the filtered result goes into StoreListSingleton, from which setupRecycler and
 * the search callbacks rebuild filteredStoresList for the adapter. Picking a store updates the
 * singleton and prefs and finishes with RESULT_OK.
 */
package com.bridabex.goservice.ui.storeList

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.network.AppService
import com.bridabex.goservice.data.network.GoVentoryService
import com.bridabex.goservice.data.response.ListOfStoresOwnedResponse
import com.bridabex.goservice.data.response.ResetMasterCodeResponse
import com.bridabex.goservice.data.response.StoresItem
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.ui.storeDetails.StoreDetailsActivity
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.ui.uiComponents.SearchBar
import com.bridabex.goservice.ui.uiComponents.SearchBarListeners
import com.bridabex.goservice.utils.BundleHelper
import com.bridabex.goservice.utils.HtmlUtils
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.getFacilityTypePlural
import com.bridabex.goservice.utils.isBohaBrand
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.interceptors.CustomInterceptor
import com.bridabex.goservice.utils.interceptors.LoggingLocalInterceptor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

class StoreListActivity : BaseActivity(), StoreListCallback, SearchBarListeners {
    private lateinit var viewModel: StoreListViewModel
    private lateinit var recyclerAdapter: StoreListRecyclerAdapter
    /**
     * Handed to both CustomInterceptor instances and forwarded to StoreDetailsActivity; stays
     * empty when neither the extras nor prefs supply it.
     */
    private var tempAccessToken = ""
    /**
     * Sent with every list request and the reset call, and returned to the caller on selection; a
     * reset response carrying masterToken replaces it.
     */
    internal var subvToken = ""
    /**
     * Decides the toolbar layout, whether prefs override the intent extras, and whether a reset
     * writes the new code to prefs.
     */
    internal var fromSignIn = false
    private var accountType: String = "store"
    /**
     * Starts true so the first onResume loads the list; it is cleared after each load and set
     * again when store details are opened, so coming back reloads.
     */
    private var shouldRefresh = true
    /**
     * Path of the HTML file written for sharing; onResume deletes it and clears this field.
     */
    private  var fileToRemove: String? = null

    private lateinit var okHttpClientWithInterceptorBuilder: OkHttpClient.Builder
    private lateinit var okHttpClientWithInterceptor: OkHttpClient
    private lateinit var retrofitInstanceWithInterceptor: Retrofit
    internal lateinit var subvOkHttpClientWithInterceptor: OkHttpClient
    private lateinit var subvOkHttpClientWithInterceptorBuilder: OkHttpClient.Builder
    private lateinit var subvRetrofitInstanceWithInterceptor: Retrofit

    /**
     * Comes from the list response or a reset response; when null, setupRecycler adds no
     * master-code row and the reset call sends an empty code.
     */
    internal var masterAccessCode: Int? = null

    /**
     * What the adapter shows and what the share action exports, so an active search also limits
     * the exported rows.
     */
    private lateinit var filteredStoresList: MutableList<StoresItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)

        // The extras only take effect when from_sign_in is true, because otherwise the prefs block
        // below overwrites all three values.
        intent?.extras?.let {
            if (it.containsKey("account_type"))
                // The `!!` throws if the key is present but holds a null string.
                accountType = it.getString("account_type")!!
            if (it.containsKey("from_sign_in"))
                fromSignIn = it.getBoolean("from_sign_in", false)
            if (it.containsKey("temp_token"))
                tempAccessToken = it.getString("temp_token", "")
            if (it.containsKey("temp_subv_token"))
                subvToken = it.getString("temp_subv_token", "")
        }

        if (!fromSignIn) {
            accountType = prefs.getString("account_type", "store")!!
            tempAccessToken = prefs.getString("access_token", "")!!
            subvToken = prefs.getString("goventory_token", "")!!
        }

        // Same timeout and interceptors as the client below; this one is reused by
        // resetMasterAccessCode with a different base URL.
        subvOkHttpClientWithInterceptorBuilder = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(LoggingLocalInterceptor())
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor(CustomInterceptor(prefs, applicationContext, tempAccessToken))
        // enableTls12OnPreLollipop receives the builder before build(), so whatever it configures
        // ends up in the built client.
        subvOkHttpClientWithInterceptor = (activity.application as BaseApp).enableTls12OnPreLollipop(subvOkHttpClientWithInterceptorBuilder).build()
        subvRetrofitInstanceWithInterceptor = Retrofit.Builder()
            .baseUrl(BaseApp.getServiceUrl(prefs))
            .client(subvOkHttpClientWithInterceptor)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        // This client's Retrofit instance creates the AppService that the view model's repository
        // calls for the store list.
        okHttpClientWithInterceptorBuilder = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(LoggingLocalInterceptor())
            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .addInterceptor(CustomInterceptor(prefs, applicationContext, tempAccessToken))
        okHttpClientWithInterceptor = (activity.application as BaseApp).enableTls12OnPreLollipop(okHttpClientWithInterceptorBuilder).build()
        retrofitInstanceWithInterceptor = Retrofit.Builder()
            .baseUrl(BaseApp.getServiceUrl(prefs))
            .client(okHttpClientWithInterceptor)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
        val service = retrofitInstanceWithInterceptor.create(AppService::class.java)
        viewModel =
                StoreListViewModel(
                    AppRepository(service)
                )
        // The toolbar layout follows fromSignIn, and the click handlers below look up either
        // sign_out_button or cancel_button to match it.
        setContentView(
            R.layout.activity_store_list,
            false,
            true,
            if (fromSignIn) R.layout.toolbar_custom_with_signout_menu else R.layout.toolbar_custom_with_cancel,
            false
        )


        findViewById<MainTitle>(R.id.main_title).setTitle(getFacilityTypePlural(prefs))

        // The observer must be in place before onResume makes the first request, and the first
        // setupRecycler shows whatever the singleton already holds until that request returns.
        setupObserver()
        setupRecycler()
        setupSearchBar()

        // From sign-in, the toolbar offers sign out with a blank title; otherwise it offers cancel
        // and shows the chosen store's key.
        if (fromSignIn) {
            findViewById<TextView>(R.id.sign_out_button).setOnClickListener {
                ZYLog.logButtonClick("Sign out")
                setResult(RESULT_CANCELED)
                finish()
            }
            findViewById<TextView>(R.id.signout_toolbar_title).text = ""
        } else {
            findViewById<TextView>(R.id.cancel_button).setOnClickListener {
                ZYLog.logButtonClick("Cancel")
                setResult(RESULT_CANCELED)
                finish()
            }
            // Upper-cased key of the currently chosen store, or an empty title when none is chosen
            // or its key is null.
            findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase().orEmpty()
        }

    }

    //setup observers
    private fun setupObserver() {

        // For every Observable the subject emits, the network work runs on a new thread and
        // results come back on the main thread to a fresh observer.
        compositeDisposable.add(
                viewModel.publishListOfStoresOwned.subscribe({
                    it.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(getListOfStoresOwnedObserver())
                })

        )
    }


    /**
     * Each call creates a new observer and registers it in compositeDisposable, so it is disposed
     * along with the activity's other subscriptions.
     */
    internal fun getListOfStoresOwnedObserver() : DisposableObserver<ListOfStoresOwnedResponse> {
        val listOfStoresOwnedObserver = object : DisposableObserver<ListOfStoresOwnedResponse>() {
            override fun onComplete() {
                ZYLog.log("Get Store List Service Success")
            }

            override fun onNext(t: ListOfStoresOwnedResponse) {
                dismissDialog(pDialog)

                // Keeps only stores whose goServiceEnabled is exactly true, then sorts them by
                // storeNumber; for three stores flagged true, false and null, only the first is
                // kept. If stores is null, the singleton keeps its previous list.
                t.result?.body?.stores?.asSequence()
                    ?.filter { it?.goServiceEnabled == true }
                    ?.sortedBy { stores -> stores?.storeNumber }?.toList()
                    ?.let { storesList -> StoreListSingleton.storeListSingleton = storesList }

                // Overwritten even when the response has no code, which removes the master-code
                // row on the rebuild below.
                masterAccessCode = t.result?.body?.masterAccessCode

                // Rebuilds the adapter from the updated singleton rather than changing the
                // existing list.
                setupRecycler()
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Store List Service Error")
                dismissDialog(pDialog)

                // Retry repeats the same request; its new Observable reaches the subscription set
                // up in setupObserver.
                showServiceErrorSnackbar(
                    findViewById<RecyclerView>(R.id.recycler_view),
                    getErrorMessageFromThrowable(appErrorConverter, e),
                    R.string.retry,
                    Handler.Callback {
                        viewModel.listOfStoresOwned(subvToken, prefs.getString("selected_tenant_id", "")!!, accountType)
                        true
                    })

            }
        }
        compositeDisposable.add(listOfStoresOwnedObserver)
        return listOfStoresOwnedObserver
    }

    internal fun setupRecycler() {

        // Sorted again so the order holds even if the singleton was filled elsewhere; entries
        // whose storeNumber is null sort first.
        filteredStoresList = StoreListSingleton.storeListSingleton.sortedBy { stores -> stores?.storeNumber }.toMutableList()

        // partners get an extra row carrying the account's master access code
        if (masterAccessCode != null && !isBohaBrand() && UserUtils.isPartner(accountType)) {
            // This row has only masterAccessCode and a null storeKey. The search filter drops it, and
            // clearing or cancelling a search rebuilds from the singleton without it.
            filteredStoresList.add(StoresItem(masterAccessCode = masterAccessCode))
        }

        // A new adapter is created on every call, replacing the one that updateList and
        // selectStore use.
        recyclerAdapter = StoreListRecyclerAdapter(
            filteredStoresList,
            this,
            UserUtils.isPartner(accountType),
            getFacilityType(prefs))

            findViewById<RecyclerView>(R.id.recycler_view).apply {
                layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                val dividerItemDecoration =
                        DividerItemDecoration(
                            this.context,
                            DividerItemDecoration.VERTICAL
                        )
                // setupRecycler runs again after every load, so this guard stops dividers from
                // stacking on each call.
                if (itemDecorationCount == 0) addItemDecoration(dividerItemDecoration)
                adapter = recyclerAdapter
                // Nested scrolling is off so the list scrolls together with the outer
                // NestedScrollView that holds the search bar.
                isNestedScrollingEnabled = false
            }

        // Scrolls the search bar out of view once the list is rebuilt.
        hideSearchBarAnimated()
        // Returning false lets the touch still reach the list after the keyboard is hidden.
        findViewById<RecyclerView>(R.id.recycler_view).setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
    }

    override fun onResume() {
        super.onResume()

        findViewById<NestedScrollView>(R.id.containerScrollView).isNestedScrollingEnabled = true
        findViewById<NestedScrollView>(R.id.containerScrollView).isSmoothScrollingEnabled = true
        // Keeps the keyboard hidden when returning to this screen, for example from the share
        // activity.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The shared file is deleted on the next resume, which comes after the share target
        // returns control.
        fileToRemove?.let { values ->
            arrayOf(
                values
            ).let { Utilities.getUtilities().removeFiles(it); fileToRemove = null }
        }

        // No request is made under isBohaBrand(); clearing shouldRefresh stops every later resume
        // from reloading until store details are opened again.
        if (shouldRefresh && !isBohaBrand()) {
            ZYLog.log("Get Store List Service Called")
            appear(pDialog, getString(R.string.updating_))
            viewModel.listOfStoresOwned(
                subvToken,
                prefs.getString("selected_tenant_id", "")!!,
                accountType
            )
            shouldRefresh = false
        }
    }

    private fun setupSearchBar() {
        findViewById<SearchBar>(R.id.search_bar_view).setSearchBarListener(this)
        findViewById<SearchBar>(R.id.search_bar_view).setHint(getString(R.string.search))
    }

    /**
     * Called by the adapter when a row is picked; selection ends this activity.
     */
    override fun storeSelected(storeKey: String) {
        selectStore(storeKey)
    }

    /**
     * Setting shouldRefresh makes onResume reload the list when the user comes back from the
     * details screen.
     */
    override fun openStoreInformation(storesItem: StoresItem) {
        shouldRefresh = true

        val intent = Intent(activity, StoreDetailsActivity::class.java)
        intent.putExtra("chosen_store", storesItem)
        intent.putExtra("account_type", accountType)
        intent.putExtra("temp_token", tempAccessToken)
        intent.putExtra("temp_subv_token", subvToken)
        startActivity(intent)
    }

    /**
     * Clears the old selection both on the chosen-store object and on the list entry with the same
     * key, since they may be different objects. storeKey must match an entry in the singleton
     * list, or the cast below throws.
     */
    private fun selectStore(storeKey: String) {
        StoreListSingleton.chosenStoreSingleton?.selected = false
        StoreListSingleton.chosenStoreSingleton?.let {
            StoreListSingleton.storeListSingleton.firstOrNull {
                    stores -> stores?.storeKey.equals(StoreListSingleton.chosenStoreSingleton?.storeKey)
            }?.selected = false
        }

        StoreListSingleton.chosenStoreSingleton = StoreListSingleton.storeListSingleton.firstOrNull {
            stores -> stores?.storeKey.equals(storeKey)
        } as StoresItem
        StoreListSingleton.chosenStoreSingleton?.selected = true

        StoreListSingleton.chosenStoreSingleton?.let {
            // Saves the choice to prefs so it is remembered outside the singleton.
            UserUtils.saveChosenStore(it, prefs)
        }
        recyclerAdapter.notifyDataSetChanged()

        // The returned token may differ from the one received if a reset replaced it while this
        // screen was open.
        val intent = Intent()
        intent.putExtra("temp_subv_token",  subvToken)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Runs only while the view is scrolled to the top, and waits 200 ms before scrolling down by
     * the search bar's bottom edge so the bar ends up just out of view.
     */
    private fun hideSearchBarAnimated() {
        if (findViewById<NestedScrollView>(R.id.containerScrollView).scrollY == 0) {
            Handler().postDelayed(Runnable {
                findViewById<NestedScrollView>(R.id.containerScrollView).smoothScrollBy(
                    0,
                    findViewById<SearchBar>(R.id.search_bar_view).bottom
                )
            }, 200)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Only an account type equal to "account", ignoring case, gets the share menu; every other
        // type gets menu_transparent.
        if (!TextUtils.isEmpty(accountType) && accountType.equals("account", true)) {
            menuInflater.inflate(R.menu.menu_store_list, menu)
        } else {
            menuInflater.inflate(R.menu.menu_transparent, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_share -> {
                emailStoreListAction()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds an HTML table with one row per entry of filteredStoresList, holding the store number
     * and access code, and uses an empty cell for a null value.
     */
    private fun emailStoreListAction() {
        val html = com.bridabex.goservice.utils.StringBuilder()
        html.appendString(HtmlUtils.htmlReportStart(this))
        html.appendString(HtmlUtils.htmlTableStart())
        //header
        html.appendString("<tr>")
        html.appendString(HtmlUtils.htmlTableHeader(String.format(getString(R.string.location_number_), getFacilityType(prefs))))
        html.appendString(HtmlUtils.htmlTableHeader(getString(R.string.access_code)))
        html.appendString("</tr>")
        //data
        for (stores in filteredStoresList) {
            html.appendString("<tr>")
            html.appendString(HtmlUtils.htmlTableDataWithStyle(stores?.storeNumber ?: "", "text-align: center"))
            html.appendString(HtmlUtils.htmlTableDataWithStyle(String.format("%s", stores?.accessCode ?: ""), "text-align: center"))
            html.appendString("</tr>")
        }
        html.appendString(HtmlUtils.htmlTableEnd())
        html.appendString(HtmlUtils.htmlReportEnd())

        val fileName = "access_codes.html"
        // writeExternalFile returns the saved path, which onResume later uses to delete the file.
        fileToRemove = BundleHelper.writeExternalFile(applicationContext, html.toString(), fileName)

        val shareText = getString(R.string.your_s_access_codes,
                getString(R.string.app_name_inside)
        )
        // The HTML goes out both as inline text and as an attached file; if no path came back, no
        // EXTRA_STREAM is attached.
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "text/html"
            putExtra(Intent.EXTRA_TEXT, shareText)
            putExtra(Intent.EXTRA_HTML_TEXT, html.toString())

            fileToRemove?.let { values -> arrayOf(values) }?.let {
            val uris = arrayListOf<Uri>()
            val filePaths = it.iterator()
            while (filePaths.hasNext()) {
                val nextFileName: String = filePaths.next()
                val file = File(nextFileName)
                // The authority must match the FileProvider declared for this app, or
                // getUriForFile throws.
                uris.add(FileProvider.getUriForFile(activity, applicationContext.packageName + ".provider", file))
            }
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
            putExtra(Intent.EXTRA_SUBJECT, shareText)
            // EXTRA_EMAIL expects an array, so the single stored contact address is wrapped; it
            // defaults to an empty string.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(prefs.getString("contact_info_email", "")))
        }
        startActivity(shareIntent)
    }

    override fun onTextChanged(text: String) {
        // Matches a case-insensitive key prefix, so "ab" matches "ABC12" but not "XAB1"; rows with
        // a null or blank key, such as the master-code row, never match. The result keeps the
        // singleton's order.
        filteredStoresList = StoreListSingleton.storeListSingleton.filter { stores -> !stores?.storeKey.isNullOrBlank() && (stores?.storeKey?.startsWith(text, true) == true) }.toMutableList()
        updateList()
    }

    override fun onEditorAction() {
        hideKeyboard()
    }

    override fun clearSearchEditText() {
        // Restores the full singleton list, which does not include the master-code row.
        filteredStoresList = StoreListSingleton.storeListSingleton.toMutableList()
        updateList()
    }

    override fun onSearchInitialized() {
        showKeyboard()
    }

    override fun onCancelButtonClicked() {
        filteredStoresList = StoreListSingleton.storeListSingleton.toMutableList()
        updateList()
        hideKeyboard()
    }


    /**
     * Hands the current filteredStoresList to the existing adapter and redraws every row.
     */
    private fun updateList() {
        recyclerAdapter.changeList(filteredStoresList)
        recyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Runs only after the user confirms. It builds a Retrofit for GoVentoryService on the client
     * from onCreate, with the base URL from getGoVentoryUrl, and sends the request through a local
     * PublishSubject.
     */
    override fun resetMasterAccessCode() {
        alertDialog.showMessageWithCancel(getString(R.string.reset_master_access_code),
            getString(R.string.this_will_reset_the_master_access_code_for_this_account_proceed_),
            getString(R.string.proceed),
            getString(R.string.cancel)) {
            val retrofit = Retrofit.Builder()
                .client(subvOkHttpClientWithInterceptor)
                .baseUrl(BaseApp.getGoVentoryUrl(prefs, "https://orders.service.example/storeservice/inventory/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

            // The subject subscription below has to be made before onNext at the end of this
            // block, because a PublishSubject drops items emitted before anyone subscribes.
            val publishServiceMethod = PublishSubject.create<Observable<ResetMasterCodeResponse>>()
            val service = retrofit.create(GoVentoryService::class.java)
            compositeDisposable.add(
                publishServiceMethod.subscribe({
                    compositeDisposable.add(it.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : DisposableObserver<ResetMasterCodeResponse>() {
                        override fun onNext(t: ResetMasterCodeResponse) {
                            ZYLog.log("Reset Master Access Code Service Success")
                            dismissDialog(pDialog)

                            // The new code updates masterAccessCode at once, and when not from
                            // sign-in it is also saved to prefs: under password_text for partners,
                            // otherwise under access_code_text.
                            t.masterAccessCode?.let {
                                masterAccessCode = it
                                if (!fromSignIn) {
                                    if (UserUtils.isPartner(prefs)) {
                                        prefs.edit().putString("password_text", it.toString()).apply()
                                    } else {
                                        prefs.edit().putString("access_code_text", it.toString()).apply()
                                    }
                                }
                            }

                            // The new token replaces subvToken in memory and in prefs, so the
                            // reload that follows and the result returned on selection both use
                            // it.
                            t.masterToken?.let {
                                subvToken = it
                                prefs.edit().putString("goventory_token", it).apply()
                            }

                            //show success
                            showSuccessReset()

                        }

                        // On failure, only the progress dialog and keyboard are dismissed; no
                        // message is shown.
                        override fun onError(e: Throwable) {
                            hideKeyboard()
                            ZYLog.log("Reset Master Access Code Service Error")
                            dismissDialog(pDialog)

                        }

                        override fun onComplete() {

                        }

                    }))

                })
            )

            // The debug entry is added only in debug mode; otherwise the map is sent empty.
            val map = HashMap<String, Any>()
            if (isDebugMode()) {
                map["debug"] = "true"
            }
            // Sends the current master code as text, or an empty string when none is known.
            val accessCode: String = masterAccessCode?.toString() ?: ""

            ZYLog.log("Reset Master Access Code Service Called")
            appear(pDialog, getString(R.string.updating_))
            publishServiceMethod.onNext(service.resetMasterAccessCode(accessCode, subvToken, map))
        }
    }

    /**
     * The dialog cannot be dismissed without OK, which reloads the list so the new codes and
     * master-code row are shown through the usual observer.
     */
    internal fun showSuccessReset() {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.reset_master_access_code))
            .setMessage(getString(R.string.master_has_been_reset))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.ok)
            ) { _, _ ->
                ZYLog.log("Get Store List Service Called")
                appear(pDialog, getString(R.string.updating_))
                viewModel.listOfStoresOwned(
                    subvToken,
                    prefs.getString("selected_tenant_id", "")!!,
                    accountType
                )
            }
        builder.create().show()
    }
}
