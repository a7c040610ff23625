/*
 * Shows the service history of one piece of equipment and lets the user flip its order. The header
 * comes from the parcelable passed in the intent, and the list comes from the view model.
 * setupObserver subscribes once to the view model's stream of request Observables. Each emitted
 * Observable is run off the main thread, and its result flows through onNext into populateUi and
 * applySort. The radio group and swipe refresh feed back into applySort and getEquipmentHistory,
 * sharing selectedSort and equipmentHistoryList.
 */
package com.bridabex.goservice.ui.equipmentHistory

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.EquipmentHistoryResponse
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_equipment_history.*
import kotlinx.android.synthetic.main.toolbar_custom.*
import java.util.concurrent.TimeUnit

class EquipmentHistoryActivity : BaseActivity(), RadioGroup.OnCheckedChangeListener {

    private lateinit var viewModel: EquipmentHistoryViewModel
    private lateinit var equipDetails: EquipmentDetailsResponse
    private lateinit var recyclerViewAdapter: EquipmentHistoryRecyclerAdapter
    /**
     * Set only by a successful response, so reading it earlier throws.
     */
    lateinit var equipmentHistoryList: List<EquipmentHistoryResponse>

    // Default Sort Filter
    private var selectedSort = R.id.new_to_old_button

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_equipment_history, true, true, R.layout.toolbar_custom, false)

        setHomeButtonEnabled()

        // Falls back to an empty title when no store is chosen or the store has no key.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // The key must match the sender's spelling exactly, typo included, or the extra is null.
        equipDetails = this.intent.getParcelableExtra("equip_details_reponse")

        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(EquipmentHistoryViewModel::class.java)

        // throttleFirst passes only the first tap within the window, so a double tap does not call
        // goHome twice.
        compositeDisposable.add(
                RxView.clicks(toolbar_image)
                        .map(VoidToUnit)
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe { goHome() }
        )
        compositeDisposable.add(
                RxView.clicks(toolbar_title)
                        .map(VoidToUnit)
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe { goHome() }
        )

        recycler_view.addItemDecoration(DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL))

        // The observer is attached before the first request so the Observable emitted by that
        // request is not missed.
        setupObserver()
        setupSwipeRefresh()
        getEquipmentHistory()

        sorting_segment.setOnCheckedChangeListener(this)
    }

    private fun setupSwipeRefresh() {
        swipeLayout.setOnRefreshListener {
            ZYLog.log("Swipe Refresh Get Equipment History Called")

            // The spinner is cleared at once because progress is shown by the loading view
            // instead.
            swipeLayout.isRefreshing = false

            getEquipmentHistory()
        }
    }

    fun getEquipmentHistory() {
        // With a null id no request is made and the loading view is never turned on.
        equipDetails.storeEquipmentId?.let {
            loadingWrapper.loadingView.setLoading(true)
            viewModel.getEquipmentHistory(it)
        }
    }

    private fun setupObserver() {
        compositeDisposable.add(
                viewModel.publishEquipmentHistory.subscribe {
                    // Each emitted request gets a fresh observer. The network work runs on a new
                    // thread and the callbacks run on the main thread, which they need because
                    // they touch views.
                    it
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(getEquipmentHistoryObserver())
                }
        )
    }

    private fun getEquipmentHistoryObserver(): DisposableObserver<List<EquipmentHistoryResponse>> {
        val equipmentHistoryObserver = object : DisposableObserver<List<EquipmentHistoryResponse>>() {

            override fun onNext(resp: List<EquipmentHistoryResponse>) {
                // Replaces the previous list entirely, and populateUi then rebuilds the adapter
                // from it.
                equipmentHistoryList = resp
                populateUi()

                loadingWrapper.showContentView()
            }

            override fun onComplete() {
                ZYLog.log("Get Equipment History Service Success")
                dismissDialog(pDialog)
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Equipment History Service Error")
                dismissDialog(pDialog)

                val errorMessageString = getErrorMessageFromThrowable(appErrorConverter, e)
                // The error state's retry button sends the same request again through
                // getEquipmentHistory.
                loadingWrapper.loadingView.set(false, errorMessageString, View.OnClickListener{ getEquipmentHistory() })
            }
        }

        // Tracked so the observer is disposed with the activity. Every request adds one more
        // entry.
        compositeDisposable.add(equipmentHistoryObserver)
        return equipmentHistoryObserver
    }

    fun populateUi() {
        // populate the UI fields and populate the recycler with the history list
        equip_name_text.text = "${equipDetails.manufacturerName} ${equipDetails.equipmentModelName}"
        equip_type_text.text = equipDetails.equipmentTypeName
        serial_number_text.text = "SN #${equipDetails.serialNumber}"

        // A new adapter is built on every response, so recyclerViewAdapter always refers to the
        // latest one.
        recyclerViewAdapter = EquipmentHistoryRecyclerAdapter(equipmentHistoryList)
        recycler_view.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recycler_view.adapter = recyclerViewAdapter
        recycler_view.isNestedScrollingEnabled = false

        // Re-applies the stored choice, so a reload while old-to-new is selected still comes out
        // reversed.
        applySort()
    }

    override fun onCheckedChanged(radioGroup: RadioGroup?, checkedId: Int) {
        // checkedId belongs to sorting_segment, so it resolves to one of its radio buttons.
        val buttonText = findViewById<RadioButton>(checkedId).text.toString()
        ZYLog.logButtonClick(buttonText)

        selectedSort = checkedId

        applySort()
    }

    private fun applySort() {
        // The response order is used as new-to-old. Only old-to-new reverses it, so [C, B, A] is
        // shown as [A, B, C]. reversed() returns a new list and leaves equipmentHistoryList
        // unchanged, so switching back restores the original order. This method needs both the
        // list and the adapter from populateUi.
        var sortedList = equipmentHistoryList

        if (selectedSort == R.id.old_to_new_button) {
            sortedList = sortedList.reversed()
        }

        recyclerViewAdapter.changeList(sortedList)
        recyclerViewAdapter.notifyDataSetChanged()
    }
}
