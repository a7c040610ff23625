/*
 * Shows the chosen store's maintenance schedules as a list grouped under recurrence headers, and
 * opens a detail screen when a schedule row is tapped. The activity asks the view model for the
 * schedule, and the view model publishes a repository Observable on a subject. The activity's
 * subscription to that subject runs each Observable on a new thread and delivers results to a
 * fresh observer. That observer flattens the response into itemsList as header strings and
 * schedule items, then rebuilds the adapter. First load, pull-to-refresh, the error retry click
 * and an OK result from the detail screen all go through getScheduleList.
 */
package com.bridabex.goservice.ui.maintenance.schedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.MaintenanceScheduleResponse
import com.bridabex.goservice.data.response.SchedulesItem
import com.bridabex.goservice.ui.maintenance.scheduleDetails.SCHEDULE_DETAILS_UPDATED
import com.bridabex.goservice.ui.maintenance.scheduleDetails.ScheduleDetailsActivity
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_maintenance_schedule.*
import kotlinx.android.synthetic.main.toolbar_custom.*
import java.util.concurrent.TimeUnit

class MaintenanceScheduleActivity : BaseActivity(), RowClickedCallback {
    private lateinit var viewModel: MaintenanceScheduleViewModel
    /**
     * Holds mixed entries: String recurrence names as headers and SchedulesItem rows. It is
     * cleared and refilled on each response and handed to the adapter.
     */
    private val itemsList: MutableList<Any> = mutableListOf()
    private lateinit var recyclerAdapter: MaintenanceRecyclerAdapter
    /**
     * Set only in onNext, just before handleScheduleResponseList reads it.
     */
    private lateinit var scheduleResponseList: List<MaintenanceScheduleResponse>

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_schedule, true, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()

        val viewModelFactory = ViewModelFactory(application)
        viewModel = ViewModelProvider(this, viewModelFactory).get(MaintenanceScheduleViewModel::class.java)
        // Falls back to an empty title when no store is chosen or it has no key.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // setupObserver must run before getScheduleList. A PublishSubject does not replay, so an
        // Observable published before the subscription would be lost and the list would never
        // load.
        setupObserver()
        getScheduleList()
    }

    private fun getScheduleList() {
        ZYLog.log("Get Schedule List Service Called")
        // This loading state is cleared in handleScheduleResponseList, or replaced by an error
        // state in onError.
        loadingWrapper.loadingView.setLoading(true)
        viewModel.getMaintenanceSchedule(StoreListSingleton.getStoreNumber(prefs), StoreListSingleton.satelliteNumber)
    }

    private fun setupObserver() {
        // The toolbar image and title both go home. throttleFirst drops any repeat taps within
        // SHORT_THROTTLE_DURATION milliseconds of the first.
        compositeDisposable.add(RxView.clicks(toolbar_image)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        compositeDisposable.add(RxView.clicks(toolbar_title)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        compositeDisposable.add(viewModel.publishGetMaintenanceSchedule
            .subscribe {
                // Each emission reads the maintenanceListObserver getter and so gets a new
                // observer. The request runs on a new thread, while callbacks arrive on the main
                // thread, where they can touch views.
                it.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(maintenanceListObserver)
            })

        // Pull-to-refresh reissues the request. The spinner is stopped in onError or onComplete.
        swipeLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getScheduleList()
            }
        })
    }

    // A fresh observer per request, since a DisposableObserver can only be subscribed once
    private val maintenanceListObserver: DisposableObserver<List<MaintenanceScheduleResponse>>
        get() {
            val observer = object : DisposableObserver<List<MaintenanceScheduleResponse>>(){
                override fun onNext(t: List<MaintenanceScheduleResponse>) {
                    // onNext builds the rows. onComplete then hides the loading wrapper and shows
                    // the content.
                    scheduleResponseList = t
                    handleScheduleResponseList()
                }

                override fun onError(error: Throwable) {
                    ZYLog.log("Get Schedule List Service Error")
                    dismissDialog(pDialog)

                    // Stops the pull-to-refresh spinner only if this request came from a swipe.
                    if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
                    val message = getErrorMessageFromThrowable(appErrorConverter, error)
                    // Puts the loading view into an error state with the message. Tapping it
                    // retries the same request.
                    loadingWrapper.loadingView.set(false, message, View.OnClickListener {
                        getScheduleList()
                    })
                }

                override fun onComplete() {
                    ZYLog.log("Get Equipment List Service Success")
                    dismissDialog(pDialog)

                    if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
                    loadingWrapper.showContentView()
                }
            }
            // Registered in compositeDisposable alongside the click subscriptions, so disposing
            // that container also cancels a request still in flight.
            compositeDisposable.add(observer)
            return observer
        }

    private fun handleScheduleResponseList() {
        // Clearing first keeps a refresh from appending a second copy of every row.
        itemsList.clear()

        if (scheduleResponseList.isNotEmpty()) {
            for (response in scheduleResponseList) {
                // A response with null schedules adds no header at all. A recurrence with an empty
                // list still adds its header. A null recurrenceName becomes an empty header.
                response.schedules?.let {
                    // Each recurrence adds its name as a header, then its schedules. For example,
                    // two recurrences of one schedule each give four entries.
                    itemsList.add(response.recurrenceName.orEmpty())
                    for(item in it.filterNotNull()) {
                        itemsList.add(item)
                    }
                }
            }
        }
        // Hides the loading state even when nothing was added. populateUi then shows the
        // empty-state text.
        loadingWrapper.loadingView.setLoading(false)
        populateUi()
    }

    private fun populateUi() {
        if (itemsList.isNotEmpty()) {
            // Builds a new adapter over the same itemsList. Row taps come back through this
            // activity's rowClicked.
            recyclerAdapter = MaintenanceRecyclerAdapter(itemsList, this)

            recycler_view.visibility = View.VISIBLE
            no_maintenance_schedule_text.visibility = View.GONE
            recycler_view.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            recycler_view.adapter = recyclerAdapter
            recycler_view.isNestedScrollingEnabled = false
            // Touching the list dismisses the keyboard. Returning false leaves the touch for the
            // RecyclerView, so scrolling and clicks still work.
            recycler_view.setOnTouchListener { v, _ ->
                Utilities.dismissKeyboard(this@MaintenanceScheduleActivity, v)
                false
            }
        } else {
            // Reached when the response is empty or every response has null schedules.
            recycler_view.visibility = View.GONE
            no_maintenance_schedule_text.visibility = View.VISIBLE
        }
    }

    /**
     * Reloads only when the detail screen returns RESULT_OK for the SCHEDULE_DETAILS_UPDATED
     * request. Other request codes go to the base class.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            SCHEDULE_DETAILS_UPDATED -> {
                if (resultCode == Activity.RESULT_OK) getScheduleList()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Called by the adapter for a schedule row. The same request code is matched in
     * onActivityResult, which refreshes the list after an update.
     */
    override fun rowClicked(item: SchedulesItem) {
        val intent = Intent(activity, ScheduleDetailsActivity::class.java)
        intent.putExtra("maintenance_schedule_object", item)
        startActivityForResult(intent, SCHEDULE_DETAILS_UPDATED)
    }
}
