/*
 * Shows a work-order dashboard for the current store with two lists: urgent open orders in a
 * horizontal list and orders awaiting action in a vertical list. A load starts in
 * getWorkOrdersList, which asks the view model for orders. The view model publishes an Observable,
 * which setupObserver runs off the main thread and hands to the list observer. That observer
 * caches the response, saves the status id-to-name map to preferences and puts the orders in
 * WorkOrderSingleton; populateUi then rebuilds both lists from the singleton. A clicked row's id
 * goes through rowClicked to a details request, and its result opens the details screen.
 */
package com.bridabex.goservice.ui.workOrderDashboard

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.WorkOrderSingleton
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.data.response.WorkOrdersListResponse
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.ui.workOrders.WorkOrdersActivity
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_wo_dashboard.view.*

class WoDashboardFragment : BaseFragment(), RowClickedCallback {
    private lateinit var viewModel: WoDashboardViewModel
    // Holds the mode of the latest load. onError reads it to pick between the inline error view
    // and a snackbar, each with a retry in the same mode.
    var withDialog = false
    private lateinit var workOrdersList: List<WorkOrdersItem>
    private lateinit var openEmergencyWorkOrdersList: List<WorkOrdersItem>
    private lateinit var awaitingActionWorkOrdersList: List<WorkOrdersItem>
    private lateinit var openEmergencyRecyclerAdapter: OpenEmergencyRecyclerAdapter
    private lateinit var awaitingActionRecyclerAdapter: AwaitingActionRecyclerAdapter
    // Holds the last response and feeds the View all action. It stays null until the first onNext,
    // and while it is null that action does nothing.
    var workOrderListResponse: WorkOrdersListResponse? = null
    // Maps status id to name and is passed to both adapters. onNext only adds or overwrites
    // entries and never clears them, so ids from earlier responses stay.
    val allStatusesMap = HashMap<Int, String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)
        return wrap(requireContext(), R.layout.fragment_wo_dashboard)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The factory gets the application through a non-null assertion, so the fragment must be
        // attached to an activity here.
        viewModel = ViewModelProvider(this, ViewModelFactory(activity?.application!!)).get(
                WoDashboardViewModel::class.java
        )
        // Pull-to-refresh reloads in dialog mode.
        requireView().swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                ZYLog.log("Swipe Refresh Get Work Order List Called")
                getWorkOrdersList(true)
            }

        })
        // The observers are wired before the first load starts on the next line.
        setupObserver()
        // The first load shows the inline loading view, not the dialog.
        getWorkOrdersList(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.wo_dashboard_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_view_all -> {
                if (workOrderListResponse != null) {
                    val intent = Intent(activity, WorkOrdersActivity::class.java)
                    // The whole response goes to the list screen as the "wo_list" extra, so its
                    // type must match one of the putExtra overloads.
                    intent.putExtra("wo_list", workOrderListResponse)
                    startActivity(intent)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun getWorkOrdersList(withDialog: Boolean) {
        this.withDialog = withDialog
        // The swipe spinner is stopped right away, because the dialog or the loading view shows
        // progress instead.
        if (requireView().swipeLayout.isRefreshing)
            requireView().swipeLayout.isRefreshing = false
        if (withDialog)
            appear(pDialog, getString(R.string.loading_dashboard_))
        else
            loadingWrapper.loadingView.setLoading(true)
        ZYLog.log("Get Work Orders List Service Called")
        // The request is keyed by store number and satellite number from StoreListSingleton.
        viewModel.getWorkOrders(
                StoreListSingleton.getStoreNumber(),
                StoreListSingleton.satelliteNumber
        )

    }

    //region ReactiveX Observers
    private fun setupObserver() {
        compositeDisposable.add(
                viewModel.publishWorkOrders.subscribe(object : Consumer<Observable<WorkOrdersListResponse>> {
                    override fun accept(t: Observable<WorkOrdersListResponse>?) {
                        // Each published Observable gets a new observer. The request runs on a new
                        // thread, and results come back on the main thread because the callbacks
                        // touch views.
                        t!!.subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(getWorkOrdersListObserver())
                    }
                })
        )

        compositeDisposable.add(
                viewModel.publishWorkOrderDetails.subscribe(object : Consumer<Observable<WorkOrdersItem>> {
                    override fun accept(t: Observable<WorkOrdersItem>?) {
                        t!!.subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(getWorkOrderDetailsObserver())
                    }
                })
        )
    }

    // Each observer is added to compositeDisposable, so disposing that container also ends
    // requests that are still running.
    private fun getWorkOrdersListObserver(): DisposableObserver<WorkOrdersListResponse> {
        val disposable =
                object : DisposableObserver<WorkOrdersListResponse>() {
                    override fun onNext(response: WorkOrdersListResponse) {

                        workOrderListResponse = response
                        // If a response has null workOrders, nothing is saved and the lists are
                        // left as they were, but onComplete still shows the content view.
                        workOrderListResponse?.let {
                            it.workOrders?.let {
                                // allStatuses, and each entry's id and name, must be non-null, or
                                // the assertions throw inside onNext.
                                for (item in workOrderListResponse?.allStatuses!!) {
                                    allStatusesMap[item?.id!!] = item.name!!
                                }
                                PreferenceHelper.saveHashMap("all_statuses_list", allStatusesMap, requireContext())

                                // populateUi reads the orders from this singleton, not from the
                                // response.
                                WorkOrderSingleton.woSingletonList = workOrderListResponse!!.workOrders!!

                                populateUi()
                            }
                        }
                    }

                    override fun onComplete() {
                        ZYLog.log("Get Work Orders List Service Success")

                        dismissDialog(pDialog)
                        // In dialog mode too, as an earlier inline load may have left its error
                        // view in place of the content.
                        loadingWrapper.showContentView()
                    }

                    override fun onError(throwable: Throwable) {
                        ZYLog.log("Get Work Orders List Service Error")
                        dismissDialog(pDialog)
                        val error = appErrorConverter.getErrorMessageFromThrowable(throwable)
                        // For example, a failed first load (withDialog false) puts the error in
                        // the loading view, and its click retries inline. A failed swipe refresh
                        // shows a snackbar whose Retry reloads with the dialog.
                        if (!withDialog)
                            loadingWrapper.loadingView.set(false, error, View.OnClickListener {
                                getWorkOrdersList(false)
                            })
                        else {
                            requireView().emergency_recycler_view.showServiceErrorSnackbar(
                                error, R.string.retry, Handler.Callback {
                                    getWorkOrdersList(true)
                                    true
                                })
                        }
                    }
                }

        compositeDisposable.add(disposable)
        return disposable
    }

    private fun getWorkOrderDetailsObserver(): DisposableObserver<WorkOrdersItem> {
        val disposable =
                object : DisposableObserver<WorkOrdersItem>() {
                    override fun onNext(wo: WorkOrdersItem) {
                        // Only the work order id is passed; the details screen gets everything
                        // else by itself.
                        val intent = Intent(context, WorkOrderDetailsActivity::class.java)
                        intent.putExtra("work_order_id", wo.workOrderId)
                        startActivity(intent)
                    }

                    override fun onComplete() {
                        ZYLog.log("Get Work Order Details Service Success")
                    }

                    // A failed details request is only logged, so the user sees no response to the
                    // click.
                    override fun onError(throwable: Throwable) {
                        ZYLog.log("Get Work Order Details Service Error")
                    }
                }

        compositeDisposable.add(disposable)
        return disposable
    }
    //endregion

    fun populateUi() {

        workOrdersList = WorkOrderSingleton.woSingletonList!!
        // An urgent order counts only when leftFilter is 1; for example, an urgent order with
        // leftFilter 2 is left out. Comparing with true means a null isAwaitingAction is treated
        // as false.
        openEmergencyWorkOrdersList = workOrdersList.filter { it.isUrgent && it.leftFilter == 1 }
        awaitingActionWorkOrdersList = workOrdersList.filter { it.isAwaitingAction == true }

        // The adapters are built again on every load instead of being updated.
        openEmergencyRecyclerAdapter = OpenEmergencyRecyclerAdapter(openEmergencyWorkOrdersList, allStatusesMap)
        requireView().emergency_recycler_view.layoutManager =
                LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        requireView().emergency_recycler_view.adapter = openEmergencyRecyclerAdapter

        // An empty list hides the recycler view and shows its placeholder text instead.
        if (openEmergencyWorkOrdersList.isNotEmpty()) {
            requireView().emergency_recycler_view.visibility = View.VISIBLE
            requireView().no_open_wo.visibility = View.GONE
        } else {
            requireView().emergency_recycler_view.visibility = View.GONE
            requireView().no_open_wo.visibility = View.VISIBLE
        }

        // The awaiting-action adapter also gets the default preferences, which the emergency
        // adapter does not.
        awaitingActionRecyclerAdapter = AwaitingActionRecyclerAdapter(awaitingActionWorkOrdersList, allStatusesMap, PreferenceHelper.defaultPrefs(requireContext()))
        requireView().action_recycler_view.layoutManager =
                LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        requireView().action_recycler_view.adapter = awaitingActionRecyclerAdapter

        if (awaitingActionWorkOrdersList.isNotEmpty()) {
            requireView().action_recycler_view.visibility = View.VISIBLE
            requireView().no_awaiting_wo.visibility = View.GONE
        } else {
            requireView().action_recycler_view.visibility = View.GONE
            requireView().no_awaiting_wo.visibility = View.VISIBLE
        }

    }

    override fun onResume() {
        super.onResume()

        // The first resume is skipped because onActivityCreated has already started a load. Every
        // later resume, such as coming back from the details screen, reloads with the dialog.
        if (firstOpen) {
            firstOpen = !firstOpen
        } else {
            getWorkOrdersList(true)
        }
    }

    override fun rowClicked(item: Any?) {
        // The cast throws if the clicked item is null or not an Int, so callers must pass the work
        // order id as an Int.
        item as Int
        viewModel.getWorkOrderDetails(item)

    }

    companion object {
        /**
         * Builds a fragment with no arguments; all of its data comes from the loads above.
         */
        fun newInstance(): WoDashboardFragment =
                WoDashboardFragment()
    }
}
