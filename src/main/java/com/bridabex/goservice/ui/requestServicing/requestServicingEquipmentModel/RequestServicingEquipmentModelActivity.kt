/*
 * Loads the equipment models of one equipment type for the chosen store and lists them, with an
 * error and retry shown if loading fails. onCreate reads the type id and name from the launching
 * intent, builds the view model, and wires the listeners and the observer before it issues the
 * request. Each result stream the view model publishes is run on a new thread and observed on the
 * main thread, and each list it delivers rebuilds the adapter. Every click and result subscription
 * goes into compositeDisposable.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel

import android.app.AlertDialog
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.RequestServicingEquipmentModelsItem
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_request_servicing_equipment_model.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class RequestServicingEquipmentModelActivity : BaseActivity() {

    private lateinit var viewModel: RequestServicingEquipmentModelViewModel
    private lateinit var recyclerAdapter: EquipModelsRecyclerAdapter
    /**
     * Holds the last list delivered by the request and stays null until the first onNext.
     */
    var equipmentModelsListResponse: List<RequestServicingEquipmentModelsItem>? = null
    private var equipTypeName = ""
    private var equipTypeId = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)
        setContentView(R.layout.activity_request_servicing_equipment_model, true, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()

        //Initiate custom action bar settings if any
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        // Taps on the toolbar image or title go home, at most once per throttle window.
        compositeDisposable.add(
                toolbar_image.clicks()
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe{
                            goHome()
                        }
        )

        compositeDisposable.add(
                toolbar_title.clicks()
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe{
                            goHome()
                        }
        )

        // These are read before the request below, since getAllEquipmentModelsList sends
        // equipTypeId; the id is -1 when the extra is absent.
        equipTypeId = intent.getIntExtra("equip_type_id", -1)
        equipTypeName = intent.getStringExtra("equip_type_name")

        val factory = ViewModelFactory(application)
        viewModel =
            ViewModelProvider(this, factory).get(RequestServicingEquipmentModelViewModel::class.java)
        setupListeners()
        // The observer is attached before the request is issued on the next line, so the published
        // result stream is already being watched.
        setupObserver()
        getAllEquipmentModelsList()
    }



    private fun setupListeners() {
        compositeDisposable.add(
            action_not_listed.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The "not listed" action only shows a non-cancelable notice, and its OK
                    // button just closes the dialog.
                    val builder = AlertDialog.Builder(getActivity())
                    builder.setTitle(com.bridabex.goservice.utils.getString(R.string.not_available))
                        .setMessage(getString(R.string.this_feature_is_not_available_yet))
                        .setCancelable(false)
                        .setPositiveButton(com.bridabex.goservice.utils.getString(R.string.ok))
                        { _, _ ->
                        }
                    val dialog = builder.create()
                    dialog.show()
                }
        )

    }


    fun getAllEquipmentModelsList() {
        ZYLog.log("Get Equipment Types List Service Called")
        // The store and satellite numbers come from StoreListSingleton, and the type id comes from
        // the launching intent.
        viewModel.getEquipmentTypeModelsList(StoreListSingleton.getStoreNumber(),
            StoreListSingleton.satelliteNumber, equipTypeId)
    }



    private fun setupObserver() {
        // publishAllEquipmentModelList emits whole observables rather than lists, and each one
        // gets a fresh observer, so a retry gets its own subscription.
        compositeDisposable.add(viewModel.publishAllEquipmentModelList
            .subscribe {
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getEquipmentModelsListObserver())
            }
        )


    }


    private fun getEquipmentModelsListObserver(): DisposableObserver<List<RequestServicingEquipmentModelsItem>> {
        return object : DisposableObserver<List<RequestServicingEquipmentModelsItem>>() {
            override fun onNext(equipModelsList: List<RequestServicingEquipmentModelsItem>) {
                equipmentModelsListResponse = equipModelsList
                if (equipmentModelsListResponse != null)
                    populateUi()
            }

            override fun onComplete() {
                ZYLog.log("Get Equipment Types List Service Success")
                // The content view is shown only on completion, not on each onNext.
                loadingWrapper.showContentView()
            }

            override fun onError(throwable: Throwable) {
                ZYLog.log("Get Equipment Types List Service Error")
                // The message comes from appErrorConverter, and tapping the error view calls
                // getAllEquipmentModelsList again with the same ids.
                loadingWrapper.loadingView.set(false, getErrorMessageFromThrowable(appErrorConverter, throwable),
                        View.OnClickListener {
                            getAllEquipmentModelsList()
                        })
            }
        }.also {
            // Registering the observer lets compositeDisposable dispose of it along with the click
            // subscriptions.
            compositeDisposable.add(it)
        }
    }



    fun populateUi() {
        if (equipmentModelsListResponse != null){
            // A new adapter is built for each delivered list rather than calling changeList.
            recyclerAdapter = EquipModelsRecyclerAdapter(equipmentModelsListResponse!!, equipTypeName, equipTypeId)
            recycler_view.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
            // The count check keeps repeated populateUi calls from stacking extra dividers between
            // rows.
            if (recycler_view.itemDecorationCount == 0) recycler_view.addItemDecoration(DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL))
            recycler_view.adapter = recyclerAdapter
            recycler_view.isNestedScrollingEnabled = false
        }
    }


}
