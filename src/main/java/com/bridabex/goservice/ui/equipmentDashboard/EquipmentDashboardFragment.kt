/*
 * Shows a store's equipment dashboard: it loads the equipment list, flattens it, and splits it
 * into a recently serviced list and a warranty-expiring list, each with its own RecyclerView and
 * empty-state label. Every load starts in getEquipmentsList, which records whether a progress
 * dialog or the inline loading view shows progress. setupObserver subscribes to the view model's
 * publishEquipments and runs each emitted request Observable on a new thread, delivering results
 * on the main thread. The observer reads the stored withDialog flag to choose which progress and
 * error UI to update. onResume loads inline, while pull-to-refresh and a successful return from
 * the details screen reload behind a dialog.
 */
package com.bridabex.goservice.ui.equipmentDashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.vision.barcode.Barcode
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.data.model.EquipmentsSingleton
import com.bridabex.goservice.data.response.EquipmentItem
import com.bridabex.goservice.data.response.EquipmentListResponse
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.ui.equipmentSearch.SearchActivity
import com.bridabex.goservice.ui.home.RC_BARCODE_CAPTURE
import com.bridabex.goservice.ui.main.MainActivityFragmentsCallback
import com.bridabex.goservice.utils.EQUIPMENT_ACTION
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.qrScanner.BarcodeCaptureActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_equipment_dashboard.*

class EquipmentDashboardFragment : BaseFragment(), RowClickedCallback {

    // Assigned in onActivityCreated, which runs before onResume starts the first load, so
    // getEquipmentsList can rely on it.
    private lateinit var viewModel: EquipmentDashboardViewModel
    // Assigned only in onNext, so populateUi would throw UninitializedPropertyAccessException if
    // it ran before the first response.
    lateinit var recentlyServicedList: List<EquipmentItem>
    lateinit var warrantyExpiresSoonList: List<EquipmentItem>
    private lateinit var equipmentListRecyclerAdapter: EquipmentListRecyclerAdapter
    private lateinit var warrantyExpiresSoonRecyclerAdapter: WarrantyExpiresSoonRecyclerAdapter
    // Stays null until the first onNext; while it is null, the View all menu item does nothing.
    var equipmentListResponse: EquipmentListResponse? = null
    // Cleared and refilled on every response, so it only ever holds the latest response's non-null
    // items.
    var equipmentsList: MutableList<EquipmentItem> = mutableListOf()

    /**
     * callback : Main Activity Fragments callback
     */
    lateinit var callback: MainActivityFragmentsCallback

    // Holds the mode of the most recent getEquipmentsList call; observer callbacks read it when
    // they fire, not when their request started.
    private var withDialog: Boolean = false

    // Assigned only when a barcode capture result arrives.
    private lateinit var barcode: Barcode

    companion object {
        fun newInstance(): EquipmentDashboardFragment {
            return EquipmentDashboardFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dividerItemDecoration = DividerItemDecoration(
            serviced_recycler_view.context,
            LinearLayoutManager.VERTICAL
        )
        // Only the serviced list gets a divider; later layout-manager swaps in populateUi keep
        // this decoration.
        serviced_recycler_view.addItemDecoration(dividerItemDecoration)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this call, onCreateOptionsMenu is never invoked and the View all item never
        // appears.
        setHasOptionsMenu(true)
        return wrap(requireContext(), R.layout.fragment_equipment_dashboard)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment; activity!! throws if the fragment is detached.
        viewModel = ViewModelProvider(
            this,
            ViewModelFactory(activity!!.application)
        ).get(EquipmentDashboardViewModel::class.java)
        // The cast throws ClassCastException if the host activity does not implement
        // MainActivityFragmentsCallback.
        callback = activity as MainActivityFragmentsCallback
        // A pull refresh reloads behind the dialog; getEquipmentsList stops the swipe spinner
        // straight away.
        swipeLayout.setOnRefreshListener {
            getEquipmentsList(true)
        }
        // Subscribes here, before onResume calls getEquipmentsList for the first time.
        setupObserver()
    }

    private fun setupObserver() {
        // The outer subscription and every per-request observer go into compositeDisposable, so
        // disposing it cancels both the stream and any request in flight.
        compositeDisposable.add(viewModel.publishEquipments
            .subscribe { request: Observable<EquipmentListResponse> ->
                request
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getEquipmentsListObserver())
            })
    }

    // Creates a fresh observer for each request, since a DisposableObserver can be subscribed only
    // once.
    private fun getEquipmentsListObserver(): DisposableObserver<EquipmentListResponse> {
        val observer = object : DisposableObserver<EquipmentListResponse>() {
            override fun onComplete() {
                ZYLog.log("Get Equipment List Service Success")
                pDialog.dismissDialog()
                // In dialog mode the content view is left as it already was; only inline mode
                // switches the wrapper back to content.
                if (!withDialog) loadingWrapper.showContentView()
            }

            // Flattens equipmentTypes into storeEquipment items, skipping null or empty lists and
            // null items; for example, types holding [A, null] and [B] give [A, B].
            override fun onNext(t: EquipmentListResponse) {
                equipmentsList.clear()
                equipmentListResponse = t
                if (equipmentListResponse?.equipmentTypes != null && equipmentListResponse?.equipmentTypes!!.isNotEmpty()) {
                    for (equipmentType in equipmentListResponse?.equipmentTypes!!) {
                        if (equipmentType.storeEquipment != null && equipmentType.storeEquipment!!.isNotEmpty()) {
                            for (storeEquipment in equipmentType.storeEquipment!!) {
                                if (storeEquipment != null) {
                                    equipmentsList.add(storeEquipment)
                                }
                            }
                        }
                    }
                    // The singletons are updated only when equipmentTypes is non-empty; an empty
                    // or null response leaves their earlier values in place.
                    // The singleton's setters keep copies, so the next clear() leaves them as
                    // they are.
                    EquipmentsSingleton.equipmentsTypesSingletonList =
                        equipmentListResponse?.equipmentTypes!!
                    EquipmentsSingleton.equipmentsListSingletonList = equipmentsList
                }

                /**
                 * Responsible for getting Recently Serviced Equipments list.
                 */
                recentlyServicedList = equipmentsList.filter { it.isRecentlyServiced }

                /**
                 * Responsible for getting Warranty Expires Soon Equipments list.
                 */
                warrantyExpiresSoonList =
                    equipmentsList.filter { it.remainingExpiryDays > 0 && it.remainingExpiryDays <= 90 }
                        .sortedBy { it.remainingExpiryDays }

                // The warranty list keeps items with remainingExpiryDays from 1 to 90 in ascending
                // order, so days 30, 0, 120, 5 give [5, 30]. With no equipment types, both lists
                // come out empty and populateUi shows both empty-state labels.
                populateUi()
            }

            // The retry action keeps the failed load's mode. Inline loads show the error in the
            // loading view and retry inline. Dialog loads show a snackbar on the serviced list and
            // retry behind a dialog.
            override fun onError(e: Throwable) {
                ZYLog.log("Get Equipment List Service Error")
                pDialog.dismissDialog()
                val errorMessage = appErrorConverter.getErrorMessageFromThrowable(e)
                if (!withDialog) loadingWrapper.loadingView.set(
                    false,
                    errorMessage,
                    View.OnClickListener { getEquipmentsList(false) })
                else requireView().findViewById<RecyclerView>(R.id.serviced_recycler_view)
                    .showServiceErrorSnackbar(errorMessage, R.string.retry, Handler.Callback {
                        getEquipmentsList(true)
                        return@Callback true
                    })
            }
        }
        // Registering the observer here lets it be disposed together with the fragment's other
        // subscriptions.
        compositeDisposable.add(observer)
        return observer
    }

    // Builds new adapters and layout managers on every call instead of updating the existing ones,
    // so each response fully replaces both lists.
    fun populateUi() {
        warrantyExpiresSoonRecyclerAdapter =
            WarrantyExpiresSoonRecyclerAdapter(warrantyExpiresSoonList, this)
        expiring_recycler_view.layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        expiring_recycler_view.adapter = warrantyExpiresSoonRecyclerAdapter

        // Exactly one of the list and its empty-state label is visible at a time.
        if (warrantyExpiresSoonList.isNotEmpty()) {
            expiring_recycler_view.visibility = View.VISIBLE
            no_equi_expiring.visibility = View.GONE
        } else {
            expiring_recycler_view.visibility = View.GONE
            no_equi_expiring.visibility = View.VISIBLE
        }

        equipmentListRecyclerAdapter =
            EquipmentListRecyclerAdapter(recentlyServicedList, this)
        serviced_recycler_view.layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        serviced_recycler_view.adapter = equipmentListRecyclerAdapter

        // Same toggle as the warranty section, driven by the recently serviced list.
        if (recentlyServicedList.isNotEmpty()) {
            serviced_recycler_view.visibility = View.VISIBLE
            no_equi_serviced.visibility = View.GONE
        } else {
            serviced_recycler_view.visibility = View.GONE
            no_equi_serviced.visibility = View.VISIBLE
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.equipment_dashboard_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_view_all -> {
                // The click is still consumed when no response has loaded yet, so nothing opens.
                if (equipmentListResponse != null) {
                    val intent = Intent(activity, SearchActivity::class.java)
                    // Passes the whole unflattened response so the search screen gets the grouping
                    // by equipment type.
                    intent.putExtra("equipmentList", equipmentListResponse)
                    startActivity(intent)
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Stores the mode first, because the observer callbacks for this request read it later.
    fun getEquipmentsList(withDialog: Boolean) {
        this.withDialog = withDialog
        // The dialog or inline loading view takes over from the swipe spinner, so the spinner is
        // stopped here.
        if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
        if (withDialog) pDialog.appear(getString(R.string.loading_equipment_))
        else loadingWrapper.loadingView.setLoading(true)
        ZYLog.log("Get Equipment List Service Called")
        viewModel.getEquipmentsList(
            StoreListSingleton.getStoreNumber(),
            StoreListSingleton.getSatelliteNumber()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RC_BARCODE_CAPTURE carries a scanned barcode back; its raw value goes to the host
        // activity. A result without data is ignored.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            barcode = data.getParcelableExtra(BarcodeCaptureActivity.BarcodeObject)
            val rawValue = barcode.rawValue
            callback.getQRInfo(rawValue)
        }

        // EQUIPMENT_ACTION is the request code of rowClicked, so a RESULT_OK from the details screen
        // reloads the list behind a dialog.
        if (requestCode == EQUIPMENT_ACTION && resultCode == Activity.RESULT_OK) {
            getEquipmentsList(true)
        }
    }

    /**
     *  @see RowClickedCallback
     */
    override fun rowClicked(item: Any?) {
        // Rows carrying anything other than an EquipmentItem are ignored.
        if (item is EquipmentItem) {
            val intent = Intent(activity, EquipmentDetailsActivity::class.java)
            intent.putExtra(
                "equip_details_data", EquipDetailsData(
                    StoreListSingleton.getStoreNumber(),
                    StoreListSingleton.getSatelliteNumberInt(),
                    item.storeEquipmentId
                )
            )
            // The details screen receives the store number, the satellite number as an int and the
            // item's storeEquipmentId.
            startActivityForResult(intent, EQUIPMENT_ACTION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads inline on every resume. Android calls onActivityResult before onResume, so after
        // a successful return from details a dialog load starts first. This inline load then sets
        // withDialog back to false.
        getEquipmentsList(false)
    }
}
