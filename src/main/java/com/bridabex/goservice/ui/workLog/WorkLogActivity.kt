/*
 * Screen for one work order: a header plus the list of its related equipment. onCreate reads the
 * work order parcel from the intent and sets the toolbar title from the chosen store's key. It
 * sends throttled taps on the toolbar image and title to goHome, keeping those subscriptions in
 * compositeDisposable, then calls populateUi. populateUi fills the header and builds the adapter
 * with this activity as its listener. Tapping a row opens WorkLogDetailsActivity with that
 * equipment.
 */
package com.bridabex.goservice.ui.workLog

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.StoreEquipmentItem
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workLogDetails.WorkLogDetailsActivity
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.displayUrgentPopUp
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.activity_work_log.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class WorkLogActivity : BaseActivity(), OnItemClickedListener {

    private lateinit var workOrder : WorkOrdersItem
    private var equipmentList : List<StoreEquipmentItem>? = null
    private lateinit var recyclerAdapter: EquipmentLogRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_log, false, true, R.layout.toolbar_custom, false)

        setHomeButtonEnabled()

        // Must be set before populateUi, which reads this lateinit field.
        workOrder = intent.getParcelableExtra("work_order_object")

        // The title is empty when no store is chosen or its key is null.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        compositeDisposable.add(toolbar_image.clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe { goHome() })

        compositeDisposable.add(toolbar_title.clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe { goHome() })

        populateUi()

        invalidateOptionsMenu()

    }

    private fun populateUi() {

        setupWorkOrderHeader()

        // filterNotNull drops null entries. A null list leaves the recycler with no adapter or
        // layout manager.
        equipmentList = workOrder.getRelatedEquipment()?.filterNotNull()

        if( equipmentList != null ) {
            // The !! relies on the null check just above.
            recyclerAdapter = EquipmentLogRecyclerAdapter(equipmentList!!, this)
            recycler_view.layoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
            recycler_view.adapter = recyclerAdapter
        }
    }

    private fun setupWorkOrderHeader() {

        wo_problem_title.text = workOrder.title
        wo_display_text.text = workOrder.displayText
        wo_number_text.text = "#" + workOrder.workOrderId

        // The warning icon and its popup tap handler are set only for urgent orders.
        if (workOrder.isUrgent) {
            warning_img.visibility = View.VISIBLE
            warning_img.setOnClickListener { displayUrgentPopUp(alertDialog) }
        }

        // The dot and type views are hidden, and the name view is reused for the PM equipment
        // types text.
        dot_text.visibility = View.GONE
        equip_type_text.visibility = View.GONE

        equip_name_text.text = workOrder.getPMEquipmentTypes()

    }


    /**
     * The position is not used. The details screen must read the same "store_equipment_object"
     * key.
     */
    override fun onItemClicked(position: Int, equipment: StoreEquipmentItem) {
        ZYLog.log(equipment.toString())
        val intent = Intent(this, WorkLogDetailsActivity::class.java)
        intent.putExtra("store_equipment_object", equipment)
        startActivity(intent)
    }


}
