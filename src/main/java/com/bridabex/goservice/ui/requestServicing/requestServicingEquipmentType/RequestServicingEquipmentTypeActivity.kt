/*
 * Shows the chosen store's equipment types as a searchable list and lets the user scan a QR code
 * to go straight to creating a work order. onCreate wires the toolbar buttons, builds the view
 * model, subscribes to its two publish streams in setupObserver, and only then asks for the list.
 * Each Observable that a stream emits runs on a new thread, is observed on the main thread and
 * feeds a freshly built DisposableObserver. The list response lands in equipmentTypesList and is
 * drawn by populateUi, and search callbacks narrow it into filteredEquipmentTypesList, which
 * refreshList pushes into the adapter. A scan result goes from onActivityResult to
 * viewModel.getQRInfo, and its response either opens CreateWorkOrderActivity or shows a dialog
 * with the reason.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.vision.barcode.Barcode
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.EquipmentListResponse
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.ui.home.RC_BARCODE_CAPTURE
import com.bridabex.goservice.ui.uiComponents.SearchBarListeners
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.qrScanner.BarcodeCaptureActivity
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_request_servicing_equipment_type.*
import kotlinx.android.synthetic.main.toolbar_custom_with_cancel.*

import java.net.URLEncoder
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Implements SearchBarListeners so that search_bar_view calls back into the search region below
 * with text changes, clears and cancels.
 */
class RequestServicingEquipmentTypeActivity : BaseActivity(), SearchBarListeners {

    private var equipmentTypesListResponse: EquipmentListResponse? = null
    /**
     * Unfiltered list from the last response; it is null until a response arrives, or when the
     * response carries no equipment types.
     */
    private var equipmentTypesList: List<EquipmentTypesItem>? = null
    /**
     * Null makes refreshList do nothing, which is the case before the first list response.
     */
    private var filteredEquipmentTypesList: List<EquipmentTypesItem>? = null
    /**
     * Assigned only in populateUi. refreshList reaches it only when filteredEquipmentTypesList is
     * non-null, which first happens after populateUi has run.
     */
    private lateinit var recyclerAdapter: EquipTypesRecyclerAdapter
    private lateinit var viewModel: RequestServicingEquipmentTypeViewModel
    /**
     * Null means no filter is applied.
     */
    private var searchValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)
        setContentView(
            R.layout.activity_request_servicing_equipment_type,
            true,
            true,
            R.layout.toolbar_custom_with_cancel,
            dropShadow = false
        )
        // Upper-cased store key of the chosen store, or an empty title when no store is chosen or
        // its key is null.
        this.toolbar_title.text =
            StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""

        //Btn Home
        this.toolbar_image.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                // throttleFirst passes the first tap and drops any more within
                // SHORT_THROTTLE_DURATION ms, so a double tap runs this only once.
                goHome()
            }.let {
                compositeDisposable.add(it)
            }

        //Toolbar Title
        this.toolbar_title.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                goHome()
            }.let {
                compositeDisposable.add(it)
            }

        //Cancel Button
        this.cancel_button.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                // Cancel behaves like the back button.
                onBackPressed()
            }.let {
                compositeDisposable.add(it)
            }

        viewModel = ViewModelProvider(
            this,
            ViewModelFactory(this.application)
        ).get(RequestServicingEquipmentTypeViewModel::class.java)
        // setupObserver runs before getAllEquipmentTypesList, so the list stream already has a
        // subscriber when the view model publishes the result.
        setupListeners()
        setupSearchBar()
        setupObserver()
        getAllEquipmentTypesList()
    }

    private fun setupListeners() {
        action_scan_qr.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logSelection(action_scan_qr.getString())
                val intent = Intent(activity, BarcodeCaptureActivity::class.java)
                // Focus and flash settings for the camera screen.
                intent.putExtra("AutoFocus", true)
                intent.putExtra("UseFlash", false)
                // RC_BARCODE_CAPTURE identifies the QR scan result
                startActivityForResult(intent, RC_BARCODE_CAPTURE)
            }.let {
                compositeDisposable.add(it)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful scan for RC_BARCODE_CAPTURE is handled. A cancelled scan or any other
        // request code is ignored.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // A null result intent is ignored without feedback.
            if (data != null) {
                val barcode: Barcode = data.getParcelableExtra(BarcodeCaptureActivity.BarcodeObject)
                // rawValue is the decoded text of the scanned code.
                val qrCode = barcode.rawValue
                // The progress dialog stays up until the QR observer's onNext or onError dismisses
                // it.
                pDialog.appear(getString(R.string.verifying_qr_code_))
                ZYLog.log("Get QR Info Service Called")
                val storeNumber = StoreListSingleton.getStoreNumber()
                val satelliteNumber = StoreListSingleton.getSatelliteNumber()
                // Form-encoding the code keeps reserved characters intact in the request, for
                // example "A B/1" is sent as "A+B%2F1".
                viewModel.getQRInfo(storeNumber, satelliteNumber, URLEncoder.encode(qrCode, "UTF-8"))
            }
        }
    }


    /**
     * A new observer is built for each Observable emitted on publishQRInfo and is also added to
     * compositeDisposable.
     */
    private fun getPublishQRInfoObserver(): DisposableObserver<EquipmentDetailsResponse> {
        val observer = object : DisposableObserver<EquipmentDetailsResponse>() {
            override fun onNext(resp: EquipmentDetailsResponse) {
                pDialog.dismissDialog()
                // Opens work order creation in quick-request mode, passing the whole response and
                // the approval flag that the response computes from prefs.
                if (resp.canRequestService) {
                    val intent = Intent(activity, CreateWorkOrderActivity::class.java).apply {
                        putExtra("quick_request", true)
                        putExtra("equip_details_data", resp)
                        putExtra(
                            "owner_must_approve_po",
                            resp.ownerMustApprovePo(prefs)
                        )
                    }
                    startActivity(intent)
                } else {
                    // When the reason is null, no dialog is built, so the user only sees the
                    // progress dialog close.
                    val reason = resp.cannotRequestServiceReason
                    val builder = AlertDialog.Builder(activity)
                    reason?.let {
                        builder
                            .setTitle(getString(R.string.cannot_request_servicing))
                            .setMessage(
                                it.replace(
                                    "\\n",
                                    "<br/>"
                                ).fromHtml().toString()
                            )
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok)) { _, _ -> }
                        builder.create().show()
                    }
                }

            }

            override fun onComplete() {
                ZYLog.log("Get QR Info Service Success")

            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get QR Info Service Error")
                pDialog.dismissDialog()
                // The error snackbar is anchored to the scan button.
                showServiceErrorSnackbar(
                    action_scan_qr,
                    getErrorMessageFromThrowable(appErrorConverter, e),
                    -1,
                    null
                )
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    /**
     * Also used as the retry action of the error view in getEquipmentTypesListObserver.
     */
    internal fun getAllEquipmentTypesList() {
        ZYLog.log("Get Equipment Types List Service Called")
        val storeNumber = StoreListSingleton.getStoreNumber()
        val satelliteNumber = StoreListSingleton.getSatelliteNumber()
        viewModel.getAllEquipmentTypesList(storeNumber, satelliteNumber)
    }

    private fun setupObserver() {
        // subscribeOn(newThread) keeps each request off the main thread, and observeOn(mainThread)
        // lets the observers touch views.
        viewModel.publishAllEquipmentTypesList.subscribe { t: Observable<EquipmentListResponse> ->
            t.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getEquipmentTypesListObserver())
        }.let {
            compositeDisposable.add(it)
        }

        viewModel.publishQRInfo.subscribe { t: Observable<EquipmentDetailsResponse> ->
            t.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getPublishQRInfoObserver())
        }.let {
            compositeDisposable.add(it)
        }
    }

    private fun getEquipmentTypesListObserver(): DisposableObserver<EquipmentListResponse> {
        val observer = object : DisposableObserver<EquipmentListResponse>() {
            // equipmentTypes may be null, which populateUi shows as the empty-list message.
            override fun onNext(t: EquipmentListResponse) {
                equipmentTypesListResponse = t
                equipmentTypesList =
                    equipmentTypesListResponse?.equipmentTypes
                populateUi()
            }

            override fun onComplete() {
                ZYLog.log("Get Equipment Types List Service Success")
                // The loading wrapper switches to content only when the stream completes, not on
                // each onNext.
                loadingWrapper.showContentView()
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Equipment Types List Service Error")
                // Replaces the spinner with the error text, and a tap on it sends the list request
                // again.
                loadingWrapper.loadingView.set(
                    false,
                    getErrorMessageFromThrowable(appErrorConverter, e),
                    View.OnClickListener { getAllEquipmentTypesList() }
                )
            }
        }
        compositeDisposable.add(observer)
        return observer
    }


    /**
     * Both branches rebuild the adapter and layout manager from scratch, so a search typed before
     * this runs is not reapplied until the next search callback. A null list is drawn like an
     * empty one.
     */
    internal fun populateUi() {
        if (equipmentTypesList != null) {
            when {
                equipmentTypesList!!.isEmpty() -> {
                    recycler_view.visibility = View.GONE
                    // The message is filled with the facility type read from prefs.
                    no_equipment_available.text =
                        String.format(
                            getString(R.string.no_equipment_is_available_for_this_),
                            getFacilityType(prefs)
                        )
                    no_equipment_available.visibility = View.VISIBLE

                }
                else -> {
                    recycler_view.visibility = View.VISIBLE
                    no_equipment_available.visibility = View.GONE
                }
            }
            recyclerAdapter =
                EquipTypesRecyclerAdapter(equipmentTypesList!!, getFacilityType(prefs))
            recycler_view.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            val dividerItemDecoration =
                DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL)
            // A divider is added only when none is present, so repeated calls after a retry do not
            // stack dividers.
            if (recycler_view.itemDecorationCount == 0) recycler_view.addItemDecoration(dividerItemDecoration)
            recycler_view.adapter = recyclerAdapter
            // With nested scrolling off, the list scrolls together with containerScrollView
            // instead of on its own.
            recycler_view.isNestedScrollingEnabled = false
            hideSearchBarAnimated()

        } else {
            recycler_view.visibility = View.GONE
            no_equipment_available.text =
                String.format(
                    getString(R.string.no_equipment_is_available_for_this_),
                    getFacilityType(prefs)
                )
            no_equipment_available.visibility = View.VISIBLE

            // An empty adapter is still set so that recyclerAdapter is initialised and the
            // RecyclerView has an adapter.
            val emptyEquipmentList: ArrayList<EquipmentTypesItem> = ArrayList()
            recyclerAdapter =
                EquipTypesRecyclerAdapter(emptyEquipmentList, getFacilityType(prefs))
            recycler_view.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            val dividerItemDecoration =
                DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL)
            if (recycler_view.itemDecorationCount == 0) recycler_view.addItemDecoration(dividerItemDecoration)
            recycler_view.adapter = recyclerAdapter
            recycler_view.isNestedScrollingEnabled = false
            hideSearchBarAnimated()
        }
    }

    private fun hideSearchBarAnimated() {
        // Runs only when the screen is scrolled to the top. After 300 ms it scrolls down by the
        // search bar's bottom edge, for example 120 px when the bar ends at 120, which moves the
        // bar out of view.
        if (containerScrollView.scrollY == 0) {
            Handler().postDelayed({
                containerScrollView.smoothScrollBy(0, search_bar_view.bottom)
            }, 300)
        }
    }

    //region Search Bar
    private fun setupSearchBar(){
        // Registers this activity as the receiver of the search bar callbacks.
        search_bar_view.setSearchBarListener(this)
        search_bar_view.setHint(getString(R.string.search_by_equipment_type))
    }
    override fun onTextChanged(text: String) {
        // Every text change refilters the list from the full list.
        searchValue = text
        applySearch()
    }

    override fun onEditorAction() {
        hideKeyboard()
    }

    override fun clearSearchEditText() {
        // Clearing resets to the full list.
        searchValue = null
        applySearch()
    }

    override fun onSearchInitialized() {
        showKeyboard()
    }

    override fun onCancelButtonClicked() {
        // Cancel also hides the keyboard before restoring the full list.
        hideKeyboard()
        searchValue = null
        applySearch()
    }
    private fun applySearch() {
        // Filtering always starts from the full list, so a shorter search widens the results
        // again.
        filteredEquipmentTypesList = equipmentTypesList
        searchValue?.let { search ->
            filteredEquipmentTypesList =
                equipmentTypesList?.filter {
                    // Case-insensitive match on the start of the name or the start of any word
                    // after a space. For example, "air" matches "Air Compressor" and "Walk-in Air
                    // Curtain" but not "Chair". Items with a null name never match.
                    it.name?.startsWith(search, true) == true
                            || it.name?.contains(" $search", true) == true
                }
        }
        refreshList()
    }
    private fun refreshList() {
        // A null filtered list, as before the first response, leaves the adapter untouched.
        filteredEquipmentTypesList?.let { list ->
            recyclerAdapter.changeList(list)
            // The whole list is rebound after changeList, because no finer change events are sent.
            recyclerAdapter.notifyDataSetChanged()
        }
    }
    //endregion
}
