/*
 * Shows the maintenance logs for the chosen store and opens a log's report in PdfViewerActivity
 * when its row is tapped. onCreate subscribes to the ViewModel's publishEquipmentLogs before
 * asking for logs, and each Observable it emits runs on a new thread with results delivered on the
 * main thread. A result is stored in logsResponseList and passed to populateUi. An error puts a
 * message and a retry action on loadingWrapper.
 */
package com.bridabex.goservice.ui.maintenance.logs

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.MaintenanceLogsResponse
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.ui.pdfViewer.PdfViewerActivity
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_maintenance_logs.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class MaintenanceLogsActivity : BaseActivity() {

    private lateinit var viewModel: MaintenanceLogsViewModel
    /**
     * Set only in onNext, and populateUi reads it, so calling populateUi before the first result
     * arrives throws UninitializedPropertyAccessException.
     */
    lateinit var logsResponseList: List<MaintenanceLogsResponse>
    private lateinit var recyclerViewAdapter: MaintenanceLogsRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_logs, true, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()
        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(MaintenanceLogsViewModel::class.java)


        // The title is the chosen store's storeKey in upper case, or empty when no store is chosen
        // or it has no key.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // throttleFirst passes the first tap and drops further taps for SHORT_THROTTLE_DURATION
        // milliseconds, so a double tap calls goHome once.
        compositeDisposable.add(toolbar_image.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        compositeDisposable.add(toolbar_title.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        // The observer must be attached first: publishEquipmentLogs is a PublishSubject, which
        // does not replay, so a request made before subscribing would be lost.
        setupObserver()
        getEquipmentLogs()
    }

    fun getEquipmentLogs() {
        ZYLog.log("Get Schedule List Service Called")
        loadingWrapper.loadingView.setLoading(true)
        viewModel.getEquipmentLogs(StoreListSingleton.getStoreNumber(prefs), StoreListSingleton.satelliteNumber)
    }

    private fun setupObserver() {
        // Each emission is an Observable from the repository, not the logs themselves, and
        // subscribing here is what runs that request.
        compositeDisposable.add(viewModel.publishEquipmentLogs.subscribe {
            it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(maintenanceLogsObserver)
        })
    }

    /**
     * A getter, not a stored value: every read builds a new observer and adds it to
     * compositeDisposable, so each request gets its own observer.
     */
    private val maintenanceLogsObserver: DisposableObserver<List<MaintenanceLogsResponse>>
        get() = object : DisposableObserver<List<MaintenanceLogsResponse>>() {
            override fun onNext(t: List<MaintenanceLogsResponse>) {
                dismissDialog(pDialog)
                logsResponseList = t
                populateUi()
            }

            override fun onComplete() {
                ZYLog.log("Get Equipment Logs Service Success")
                dismissDialog(pDialog)
                loadingWrapper.showContentView()
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Schedule Logs Service Error")
                dismissDialog(pDialog)
                // The retry listener repeats the whole request, including turning the loading
                // state back on.
                loadingWrapper.loadingView.set(false, getErrorMessageFromThrowable(appErrorConverter,e), View.OnClickListener {
                    getEquipmentLogs() })
            }
        }.also {
            compositeDisposable.add(it)
        }

    /**
     * Builds the adapter from logsResponseList. A tapped row opens its reportLink in
     * PdfViewerActivity, named by its scheduleName, with sharing enabled.
     */
    fun populateUi(){

        val listener: RowClickedCallback = object: RowClickedCallback {
            override fun rowClicked(item: Any?) {
                // The adapter passes its MaintenanceLogsResponse item, and a null or any other
                // type makes this cast throw.
                val logItem = item as MaintenanceLogsResponse

                val pdfIntent = Intent(activity, PdfViewerActivity::class.java)
                pdfIntent.putExtra("pdf_link", logItem.reportLink)
                pdfIntent.putExtra("pdf_name", logItem.scheduleName)
                pdfIntent.putExtra("share_enabled", true)

                ContextCompat.startActivity(
                        activity,
                        pdfIntent,
                        null
                )

            }

        }

        recyclerViewAdapter = MaintenanceLogsRecyclerAdapter(logsResponseList, listener)

        // Only a non-empty list shows the recycler and hides no_maintenance_logs_text.
        if(logsResponseList.isNotEmpty()) {
            recycler_view.visibility = View.VISIBLE
            no_maintenance_logs_text.visibility = View.GONE
            recycler_view.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            val dividerItemDecoration = androidx.recyclerview.widget.DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL)
            recycler_view.addItemDecoration(dividerItemDecoration)
            recycler_view.adapter = recyclerViewAdapter
            recycler_view.isNestedScrollingEnabled = false
        }
    }
}
