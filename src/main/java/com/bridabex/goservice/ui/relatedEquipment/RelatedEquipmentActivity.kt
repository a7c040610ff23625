/*
 * Shows the related equipment of a work order passed in the launching intent as a vertical list,
 * and opens an equipment details screen for the tapped item. onCreate sets up the toolbar, reads
 * the work order, and then calls populateUi. populateUi hands the non-null equipment to
 * RelatedEquipmentRecyclerAdapter, with this activity as its click listener. Taps come back
 * through onItemClicked, which reads workOrder, so onCreate must assign it before the list is
 * populated.
 */
package com.bridabex.goservice.ui.relatedEquipment

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.data.response.StoreEquipmentItem
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class RelatedEquipmentActivity : BaseActivity(), OnItemClickedListener {

    private lateinit var workOrder: WorkOrdersItem

    private var relatedEquipmentList: List<StoreEquipmentItem>? = null

    private lateinit var recyclerAdapter: RelatedEquipmentRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(
            R.layout.activity_related_equipment,
            wrapLoading = false,
            wrapToolbar = true,
            customToolbarId = R.layout.toolbar_custom,
            dropShadow = false
        )

        setHomeButtonEnabled()

        // The title falls back to an empty string when no store is chosen or the store has no key.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // The toolbar image and title both go home. throttleFirst passes the first click and
        // ignores further ones within SHORT_THROTTLE_DURATION milliseconds, so a double tap
        // navigates only once.
        compositeDisposable.add(
            RxView.clicks(findViewById(R.id.toolbar_image))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }
        )

        compositeDisposable.add(
            RxView.clicks(findViewById(R.id.toolbar_title))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }
        )

        // This throws if the intent lacks the work_order_object extra, so every caller must supply
        // it.
        workOrder = intent.getParcelableExtra("work_order_object")!!
        // Null entries are dropped, and the list itself stays null when the work order returns no
        // related equipment.
        relatedEquipmentList = workOrder.getRelatedEquipment()?.filterNotNull()

        populateUi()
    }

    private fun populateUi() {
        // On a null or empty list nothing is set up, which leaves the recycler view without an
        // adapter and recyclerAdapter uninitialized.
        if (!relatedEquipmentList.isNullOrEmpty()) {
            recyclerAdapter =
                RelatedEquipmentRecyclerAdapter(relatedEquipmentList!!, this)
            findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
                DividerItemDecoration(
                    findViewById<RecyclerView>(R.id.recycler_view).context,
                    DividerItemDecoration.VERTICAL
                )
            )
            findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recycler_view).adapter = recyclerAdapter
        }
    }

    override fun onItemClicked(equipment: StoreEquipmentItem) {
        val intent = Intent(activity, EquipmentDetailsActivity::class.java)

        // Details are keyed by the work order's satellite and store numbers plus the tapped item's
        // storeEquipmentId.
        val datapack = EquipDetailsData(
            satelliteNumber = workOrder.satelliteNumber,
            storeNumber = workOrder.storeNumber,
            storeEquipmentId = equipment.storeEquipmentId
        )
        intent.putExtra("equip_details_data", datapack)
        startActivity(intent)
    }


}
