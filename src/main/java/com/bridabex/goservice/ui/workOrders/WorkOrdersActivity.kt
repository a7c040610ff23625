/*
 * Shows the chosen store's work orders in a list that the user can narrow with three filter menus
 * and a search bar, and reload by swiping. The first list comes from the launching intent, and
 * later lists come from the view model. handleWorkOrderList stores the orders in
 * WorkOrderSingleton and builds a status id-to-name map, then populateUi builds the adapter and
 * filter menus. Every filter or search change runs applyFilter, then applySearch, then
 * refreshList, always starting again from the full list so earlier results never stack.
 */
package com.bridabex.goservice.ui.workOrders

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.model.WorkOrderSingleton
import com.bridabex.goservice.data.response.FilterModel
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.data.response.WorkOrdersListResponse
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.ui.uiComponents.QuickAction
import com.bridabex.goservice.ui.uiComponents.QuickActionListeners
import com.bridabex.goservice.ui.uiComponents.SearchBar
import com.bridabex.goservice.ui.uiComponents.SearchBarListeners
import com.bridabex.goservice.utils.FILTER_ALL_STATUSES
import com.bridabex.goservice.utils.FILTER_ALL_TYPES
import com.bridabex.goservice.utils.FILTER_AWAITING_ACTION
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.permissions.SnackBarCallback
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class WorkOrdersActivity : BaseActivity(), SearchBarListeners {
    private lateinit var viewModel: WorkOrdersViewModel
    private lateinit var recyclerAdapter: WORecyclerAdapter
    /**
     * Latest server response. Besides the orders, it supplies the filter options and status names,
     * so populateUi and onResume read it again after the singleton is set.
     */
    var workOrderListResponse: WorkOrdersListResponse? = null
    /**
     * Full unfiltered list, reassigned from WorkOrderSingleton on each populateUi; every filter
     * pass starts from here.
     */
    private lateinit var workOrdersList: List<WorkOrdersItem>
    /**
     * Result of the current filters and search, which refreshList hands to the adapter.
     */
    private lateinit var filteredWorkOrdersList: List<WorkOrdersItem>
    /**
     * Options for each filter menu. setupFilter treats an empty list as meaning that menu still
     * has to be built.
     */
    private var leftFilters = ArrayList<FilterModel>()
    private var rightFilters = ArrayList<FilterModel>()
    private var centerFilters = ArrayList<FilterModel>()
    /**
     * Current choice for each menu, set only in setupFilter or by a menu pick, which is why
     * applyFilter checks leftSelectedFilter before reading any of the three.
     */
    private lateinit var leftSelectedFilter: FilterModel
    private lateinit var rightSelectedFilter: FilterModel
    private lateinit var centerSelectedFilter: FilterModel
    /**
     * Status id to display name, passed to the adapter and saved to preferences; entries are
     * overwritten by id but never removed, so names from earlier responses stay.
     */
    private val allStatusesMap = HashMap<Int, String>()
    /**
     * Null means no search is active; set by onTextChanged and reset by the cancel and clear
     * events.
     */
    private var searchValue: String? = null
    private var lastClickedPhone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_work_orders, false, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()
        viewModel = ViewModelProvider(this, ViewModelFactory(application))
                .get(WorkOrdersViewModel::class.java)

        // Uppercased store key of the chosen store, or an empty title when no store is chosen.
        this.findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        with(findViewById<ImageView>(R.id.toolbar_image)) {
            // throttleFirst passes the first click and drops any others within
            // SHORT_THROTTLE_DURATION ms, so a double tap calls goHome once; the title below
            // behaves the same.
            compositeDisposable.add(RxView.clicks(this)
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        goHome()
                    })
        }
        with(findViewById<TextView>(R.id.toolbar_title)) {
            compositeDisposable.add(RxView.clicks(this)
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        goHome()
                    })
        }
        with(this.findViewById<MainTitle>(R.id.main_title)) {
            this.title = this@WorkOrdersActivity.getString(R.string.work_order_list)
        }
        // getWorkOrdersList stops the swipe spinner itself and shows the progress dialog instead.
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            ZYLog.log("Swipe Refresh Get Work Order List Called")
            getWorkOrdersList()
        }
        // When the launching intent carries no "wo_list", handleWorkOrderList does nothing and the
        // screen waits for a swipe reload.
        workOrderListResponse = intent.getParcelableExtra("wo_list")
        handleWorkOrderList(true)
        setupObserver()
        setupSearchBar()
    }

    private fun setupObserver() {
        // Each emission is an Observable for one request; it gets a fresh observer, runs on a new
        // thread and delivers on the main thread, where the views can be touched.
        compositeDisposable.add(viewModel.publishWorkOrders.subscribe { o: Observable<WorkOrdersListResponse> ->
            o.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getWorkOrdersListObserver())
        })
    }

    /**
     * Both onNext and onError dismiss the progress dialog shown by getWorkOrdersList; adding the
     * observer to compositeDisposable ties it to the activity's disposables.
     */
    private fun getWorkOrdersListObserver(): DisposableObserver<WorkOrdersListResponse> {
        val observer = object : DisposableObserver<WorkOrdersListResponse>() {
            override fun onComplete() {
                ZYLog.log("Get Work Orders List Service Success")
            }

            override fun onNext(t: WorkOrdersListResponse) {
                this@WorkOrdersActivity.pDialog.dismissDialog()
                workOrderListResponse = t
                handleWorkOrderList(false)
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Work Orders List Service Error")
                this@WorkOrdersActivity.pDialog.dismissDialog()
                // The Retry action requests the list again; returning true marks the callback as
                // handled.
                this@WorkOrdersActivity.showServiceErrorSnackbar(this@WorkOrdersActivity.findViewById<RecyclerView>(R.id.recycler_view), this@WorkOrdersActivity.appErrorConverter.getErrorMessageFromThrowable(e), R.string.retry, Handler.Callback {
                    getWorkOrdersList()
                    true
                })
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    fun handleWorkOrderList(initial: Boolean) {
        // With a null response nothing changes. With null workOrders the singleton keeps its
        // previous list and populateUi shows that.
        if (workOrderListResponse != null) {
            if (workOrderListResponse!!.workOrders != null) {
                WorkOrderSingleton.woSingletonList = workOrderListResponse!!.workOrders!!
                // allStatuses must be present whenever workOrders is, and each status needs a
                // non-null id and name.
                workOrderListResponse?.allStatuses!!.forEach {
                    allStatusesMap[it?.id!!] = it.name!!
                }
                PreferenceHelper.saveHashMap("all_statuses_list", allStatusesMap, activity)
            }
            populateUi()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun populateUi() {
        // Requires the singleton to be set; it is reached from handleWorkOrderList and from
        // onResume, which checks it first.
        workOrdersList = WorkOrderSingleton.woSingletonList!!
        if (workOrdersList.isNotEmpty()) {
            filteredWorkOrdersList = workOrdersList
            // A new adapter on each call starts with the full list; setupFilter's applyFilter then
            // swaps in the filtered one.
            recyclerAdapter = WORecyclerAdapter(workOrdersList, allStatusesMap)
            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recycler_view).adapter = recyclerAdapter
            findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
            // Touching the list hides the keyboard; returning false lets the RecyclerView still
            // handle the touch.
            findViewById<RecyclerView>(R.id.recycler_view).setOnTouchListener { view, _ ->
                Utilities.dismissKeyboard(this, view)
                false
            }
            // Filters are set up only when both option lists came with the response; otherwise the
            // adapter keeps the full list until a search change runs applyFilter.
            if (workOrderListResponse!!.leftFilterOptions != null && workOrderListResponse!!.rightFilterOptions != null) {
                setupFilter()
            }
            // An earlier empty list may have hidden them.
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<SearchBar>(R.id.search_bar_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.empty_wo_text).visibility = View.GONE
            hideSearchBarAnimated()
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<SearchBar>(R.id.search_bar_view).visibility = View.GONE
            findViewById<TextView>(R.id.empty_wo_text).visibility = View.VISIBLE
            // The empty-list message is formatted with the app name.
            findViewById<TextView>(R.id.empty_wo_text).text = String.format(this@WorkOrdersActivity.getString(R.string.havent_created_work_orders_yet), this@WorkOrdersActivity.getString(R.string.app_name))
        }
    }

    /**
     * Only when the scroll view is at the top, it scrolls down after 300 ms by the search bar's
     * bottom edge, moving the bar out of view; a bar ending at 120 px scrolls 120 px.
     */
    private fun hideSearchBarAnimated() {
        if (findViewById<NestedScrollView>(R.id.containerScrollView).scrollY == 0)
            Handler().postDelayed({
                findViewById<NestedScrollView>(R.id.containerScrollView).smoothScrollBy(0, findViewById<SearchBar>(R.id.search_bar_view).bottom)
            }, 300)
    }

    /**
     * Narrows in a fixed order: status, then equipment type, then work order type, then search.
     * With 10 orders, 4 awaiting action and 2 of those matching the equipment type, 2 reach
     * applySearch. A button turns black for an "all" choice and orange otherwise.
     */
    private fun applyFilter() {
        // Without the server's filter options no filter is set up, and only the search applies.
        if (!::leftSelectedFilter.isInitialized) {
            filteredWorkOrdersList = workOrdersList
            applySearch()
            return
        }
        // Button labels follow the current selections.
        findViewById<LoggedButton>(R.id.status_filter_button).text = leftSelectedFilter.name
        findViewById<LoggedButton>(R.id.eq_types_filter_button).text = rightSelectedFilter.name
        findViewById<LoggedButton>(R.id.types_filter_button).text = centerSelectedFilter.name
        // Status filter: 0 shows all, 3 shows work orders awaiting action
        when (leftSelectedFilter.id) {
            FILTER_ALL_STATUSES -> {
                filteredWorkOrdersList = workOrdersList
                findViewById<LoggedButton>(R.id.status_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.black))
            }
            FILTER_AWAITING_ACTION -> {
                filteredWorkOrdersList = workOrdersList.filter { it.isAwaitingAction == true }
                findViewById<LoggedButton>(R.id.status_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.app_orange))
            }
            else -> {
                // Any other status id is compared with each order's leftFilter.
                filteredWorkOrdersList = workOrdersList.filter { it.leftFilter == leftSelectedFilter.id }
                findViewById<LoggedButton>(R.id.status_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.app_orange))
            }
        }
        if (rightSelectedFilter.id == FILTER_ALL_TYPES)
            findViewById<LoggedButton>(R.id.eq_types_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.black))
        else {
            // An order matches through its own equipmentTypeId or through any entry in
            // pmEquipmentTypes; a null pmEquipmentTypes counts as no match.
            filteredWorkOrdersList = filteredWorkOrdersList.filter { it.equipmentTypeId == rightSelectedFilter.id || it.pmEquipmentTypes?.any { pmEquipmentTypes -> pmEquipmentTypes.equipmentTypeId == rightSelectedFilter.id } == true }
            findViewById<LoggedButton>(R.id.eq_types_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.app_orange))
        }
        if (centerSelectedFilter.id == FILTER_ALL_TYPES)
            findViewById<LoggedButton>(R.id.types_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.black))
        else {
            // setupFilter builds these ids from WorkOrderType, so "Service" keeps RepairWO orders
            // and "Maintenance" keeps PreventiveMaintenanceWO orders.
            filteredWorkOrdersList = filteredWorkOrdersList.filter { it.workOrderType == centerSelectedFilter.id }
            findViewById<LoggedButton>(R.id.types_filter_button).setTextColor(ContextCompat.getColor(activity, R.color.app_orange))
        }
        applySearch()
    }

    /**
     * Case-insensitive match of the search text at the start of the title or id, or right after a
     * space. "pump" keeps "Pump repair" and "Fix pump valve" but not "Repump line". Ids have no
     * spaces, so "12" keeps 1234 but not 3124. An empty string keeps everything, and titles must
     * be non-null.
     */
    private fun applySearch() {
        if (searchValue != null) {
            filteredWorkOrdersList = filteredWorkOrdersList.filter {
                it.title!!.startsWith(searchValue!!, true) || it.workOrderId.toString().startsWith(searchValue!!, true) || it.title!!.contains(" $searchValue", true) || it.workOrderId.toString().contains(" $searchValue", true)
            }
        }
        refreshList()
    }


    /**
     * The adapter gets the filtered list and redraws every row.
     */
    private fun refreshList() {
        recyclerAdapter.changeList(filteredWorkOrdersList)
        recyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Does nothing unless a number has been recorded.
     */
    private fun onCallPermissionGranted() {
        if (!lastClickedPhone.isNullOrBlank())
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + lastClickedPhone)))
    }

    /**
     * Each menu is built once, guarded by its empty list. Later calls from a fresh populateUi skip
     * the building and only rerun applyFilter, so the user's choices carry over to the new list.
     * The status menu defaults to index 1, so it needs at least two server options; the other two
     * default to index 0.
     */
    private fun setupFilter() {
        if (leftFilters.size == 0) {
            leftFilters = workOrderListResponse!!.leftFilterOptions!!
            leftSelectedFilter = leftFilters[1]
            findViewById<LoggedButton>(R.id.status_filter_button).text = leftFilters[1].name
            with(object : QuickActionListeners {
                override fun onFilterSelected(model: FilterModel) {
                    leftSelectedFilter = model
                    applyFilter()
                }
            }) {
                // Only the status menu is told its starting selection.
                QuickAction(activity, findViewById(R.id.status_filter_button), leftFilters, this).setSelectedFilter(leftSelectedFilter)
            }
        }
        if (rightFilters.size == 0) {
            rightFilters = workOrderListResponse!!.rightFilterOptions!!
            findViewById<LoggedButton>(R.id.eq_types_filter_button).text = rightFilters[0].name
            rightSelectedFilter = rightFilters[0]
            with(object : QuickActionListeners {
                override fun onFilterSelected(model: FilterModel) {
                    rightSelectedFilter = model
                    applyFilter()
                }
            }) {
                QuickAction(activity, findViewById(R.id.eq_types_filter_button), rightFilters, this)
            }
        }
        if (centerFilters.size == 0) {
            centerFilters.apply {
                // The type menu is built locally and shares FILTER_ALL_TYPES with the equipment
                // menu, so applyFilter tests both against it.
                add(FilterModel("All Types", FILTER_ALL_TYPES))
                add(FilterModel("Service", WorkOrderType.RepairWO.value))
                add(FilterModel("Maintenance", WorkOrderType.PreventiveMaintenanceWO.value))
            }
            findViewById<LoggedButton>(R.id.types_filter_button).text = centerFilters[0].name
            centerSelectedFilter = centerFilters[0]
            with(object : QuickActionListeners {
                override fun onFilterSelected(model: FilterModel) {
                    centerSelectedFilter = model
                    applyFilter()
                }
            }) {
                QuickAction(activity, findViewById(R.id.types_filter_button), centerFilters, this)
            }
        }

        applyFilter()
    }

    private fun setupSearchBar() {
        // This activity receives the bar's text and button events through SearchBarListeners.
        findViewById<SearchBar>(R.id.search_bar_view).setSearchBarListener(this)
        findViewById<SearchBar>(R.id.search_bar_view).hint = getString(R.string.search_by_work_order_number__)
    }


    /**
     * Gets work orders list.
     */
    fun getWorkOrdersList() {
        // The progress dialog replaces the swipe spinner and stays up until the observer from
        // getWorkOrdersListObserver dismisses it.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)
            findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        pDialog.appear(getString(R.string.loading_work_orders_))
        viewModel.getWorkOrders(StoreListSingleton.getStoreNumber(), StoreListSingleton.getSatelliteNumber())
    }

    /**
     * Every text change refilters from the full list.
     */
    override fun onTextChanged(text: String) {
        searchValue = text
        applyFilter()
    }

    override fun onEditorAction() {
        this.hideKeyboard()
    }

    /**
     * Setting searchValue to null turns the search off, so applyFilter shows just the filtered
     * list.
     */
    override fun clearSearchEditText() {
        searchValue = null
        applyFilter()
    }

    override fun onSearchInitialized() {
        this.showKeyboard()
    }

    /**
     * Hides the keyboard, then drops the search like clearSearchEditText.
     */
    override fun onCancelButtonClicked() {
        this.hideKeyboard()
        searchValue = null
        applyFilter()
    }

    override fun onResume() {
        super.onResume()
        // The first resume only enables scrolling on the container and flips firstOpen. Later
        // resumes rebuild from the singleton, but only when the filter options are present, since
        // populateUi reads the response with !!.
        if (firstOpen) {
            firstOpen = !firstOpen
            findViewById<NestedScrollView>(R.id.containerScrollView).isNestedScrollingEnabled = true
            findViewById<NestedScrollView>(R.id.containerScrollView).isSmoothScrollingEnabled = true
        } else if (WorkOrderSingleton.woSingletonList != null && workOrderListResponse != null && workOrderListResponse!!.leftFilterOptions != null && workOrderListResponse!!.rightFilterOptions != null)
            populateUi()
    }


    /**
     * Process results after the call phone permission request is finished.
     *
     * @param requestCode  The request code passed to the permission request
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     * which is either [PackageManager.PERMISSION_GRANTED]
     * or [PackageManager.PERMISSION_DENIED].  Never null.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are left to the superclass.
        if (requestCode == PermissionUtils.REQUEST_CALL_PHONE) {
            // The permission actually held decides, so the dialer opens only when CALL_PHONE is
            // granted, and a denial shows the snackbar.
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                onCallPermissionGranted()
            } else
                PermissionUtils.showSnackBar(findViewById<SearchBar>(R.id.search_bar_view), getString(R.string.call_permission_denied), null,
                        Snackbar.LENGTH_LONG, object : SnackBarCallback {
                    // Neither snackbar event triggers any action.
                    override fun onSnackBarDismissed() {}
                    override fun onSnackBarOK() {}
                })
        }
    }

}
