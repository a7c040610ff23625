/*
 * Shows one work order's header details and its history list, loaded through
 * WorkOrderHistoryViewModel. onCreate reads the work order from the intent, fills the header,
 * makes the toolbar logo and title go home, subscribes to the view model's stream and then makes
 * the first request. The subscription is set up before that request. Each response list is stored,
 * shown through a new adapter and ordered by the checked sort button. The withDialog field, set on
 * every request, decides whether progress and errors appear as a dialog and snackbar or in the
 * loading view.
 */
package com.bridabex.goservice.ui.workOrderHistory

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.response.WorkOrderHistoryResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.displayUrgentPopUp
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_work_order_history.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class WorkOrderHistoryActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {
    private lateinit var workOrder: WorkOrdersItem
    private lateinit var viewModel: WorkOrderHistoryViewModel
    private lateinit var adapter: WorkOrderHistoryRecyclerAdapter
    private lateinit var workOrderHistoryDisplayedList: List<WorkOrderHistoryResponse>
    /**
     * Id of the checked sort button. The default, new_to_old_button, keeps the list in the order
     * received.
     */
    private var selectedSort = R.id.new_to_old_button
    /**
     * Mode of the latest getHistory call. The observer callbacks read it to choose how to show
     * progress and errors.
     */
    var withDialog = false

    lateinit var workOrderHistoryList: List<WorkOrderHistoryResponse>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(
            R.layout.activity_work_order_history,
            true,
            true,
            R.layout.toolbar_custom,
            false
        )
        super.setHomeButtonEnabled()

        // Work order passed in under "work_order_object". The header and every getHistory call
        // read this lateinit field.
        workOrder = intent.getParcelableExtra("work_order_object")
        viewModel =
            ViewModelProvider(this, ViewModelFactory(this.application)).get(WorkOrderHistoryViewModel::class.java)

        wo_problem_title.text = workOrder.title
        wo_display_text.text = workOrder.displayText
        // For example, id 42 shows as "#42".
        wo_number_text.text = "#${workOrder.workOrderId}"
        if (workOrder.isUrgent) {
            warning_img.visibility = View.VISIBLE
            warning_img.setOnClickListener {
                alertDialog.displayUrgentPopUp()
            }
        }

        // Repair orders show the equipment type and "manufacturer model". Preventive maintenance
        // orders hide the dot and the type, and show getPMEquipmentTypes instead. Any other type
        // keeps the layout's defaults.
        if (workOrder.workOrderType == WorkOrderType.RepairWO.value) {
            equip_type_text.text = workOrder.equipmentTypeName
            equip_name_text.text = "${workOrder.manufacturerName.toString()} ${workOrder.equipmentModelName}"
        }
        if (workOrder.workOrderType == WorkOrderType.PreventiveMaintenanceWO.value) {
            dot_text.visibility = View.GONE
            equip_type_text.visibility = View.GONE
            equip_name_text.text = workOrder.getPMEquipmentTypes()
        }

        // Chosen store key in upper case, or an empty title if no store or key is set.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // throttleFirst passes the first click and drops the rest within SHORT_THROTTLE_DURATION
        // milliseconds, so a double tap calls goHome once.
        compositeDisposable.add(
            RxView.clicks(toolbar_image).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                goHome()
            }
        )

        compositeDisposable.add(
            RxView.clicks(toolbar_title).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                goHome()
            }
        )

        setupObserver()
        getHistory(false)

        // A swipe refresh reloads in dialog mode, so the current list stays visible while loading.
        swipeLayout.setOnRefreshListener {
            ZYLog.log("Swipe Refresh Get Work Orders History Called")
            getHistory(true)
        }
        sorting_segment.setOnCheckedChangeListener(this)
    }

    /**
     * Each value the view model publishes is itself an observable. It runs on a new thread,
     * delivers on the main thread, and gets a fresh observer each time.
     */
    private fun setupObserver() {
        compositeDisposable.add(
            viewModel.publishWorkOrderHistory
                .subscribe { serviceResponse ->
                    serviceResponse.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(getHistoryObserver())
                }
        )
    }

    /**
     * The observer is added to compositeDisposable so it is disposed with the activity's other
     * subscriptions.
     */
    private fun getHistoryObserver(): DisposableObserver<List<WorkOrderHistoryResponse>> {
        val observer = object : DisposableObserver<List<WorkOrderHistoryResponse>>() {
            override fun onNext(resp: List<WorkOrderHistoryResponse>) {
                workOrderHistoryList = resp
                populateHistory()
                pDialog.dismissDialog()
                // In dialog mode the content is already showing, so only the dialog needs closing.
                if (!withDialog) loadingWrapper.showContentView()
            }

            override fun onComplete() {
                ZYLog.log("Get History Service Success")
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get History Service Error")
                pDialog.dismissDialog()
                val appError = appErrorConverter.getErrorMessageFromThrowable(e)
                // Loading mode turns the loading view into an error view whose retry reloads the
                // same way. Dialog mode keeps the content and shows a retry snackbar. The callback
                // returns true to mark the message as handled.
                if (!withDialog) {
                    loadingWrapper.loadingView.set(false, appError, View.OnClickListener {
                        getHistory(false)
                    })
                } else {
                    showServiceErrorSnackbar(wo_problem_title, appError, R.string.retry, Handler.Callback {
                        getHistory(true)
                        true
                    })
                }
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    /**
     * Requests the work order's history, showing either a progress dialog or the loading view
     */
    fun getHistory(withDialog: Boolean) {
        this.withDialog = withDialog
        // Stops the swipe spinner so that only the dialog or the loading view shows progress.
        if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
        if (withDialog) {
            pDialog.appear(getString(R.string.loading_dashboard_))
        } else {
            loadingWrapper.loadingView.setLoading(true)
        }
        ZYLog.log("Get History Service Called")
        // The result arrives through publishWorkOrderHistory, not as a return value.
        viewModel.getHistory(workOrder.workOrderId)
    }

    fun populateHistory() {
        // Every response builds a new adapter and layout manager. applySort then sets the list in
        // the current order.
        adapter = WorkOrderHistoryRecyclerAdapter(workOrderHistoryList)
        recycler_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler_view.adapter = adapter
        applySort()
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, id: Int) {
        // Logs the text of the checked button.
        ZYLog.logButtonClick(findViewById<RadioButton>(id).text.toString() + " Radio")
        selectedSort = id
        applySort()
    }

    private fun applySort() {
        workOrderHistoryDisplayedList = workOrderHistoryList
        // Only old_to_new_button reverses the received list, so [c, b, a] becomes [a, b, c]. Any
        // other id keeps the received order.
        if (selectedSort == R.id.old_to_new_button) {
            workOrderHistoryDisplayedList = workOrderHistoryList.reversed()
        }
        adapter.changeList(workOrderHistoryDisplayedList)
        adapter.notifyDataSetChanged()
    }
}
