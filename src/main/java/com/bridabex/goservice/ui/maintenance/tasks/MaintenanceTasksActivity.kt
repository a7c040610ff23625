/*
 * Lists the task names of one equipment type, which arrives in the intent under
 * equipment_type_object. onCreate sets the toolbar title to the chosen store's key in upper case.
 * Taps on the toolbar image or title go to goHome after a throttle. It then titles the screen with
 * the equipment type's name and fills the list from its tasks.
 */
package com.bridabex.goservice.ui.maintenance.tasks

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class MaintenanceTasksActivity: BaseActivity() {

    private lateinit var maintenanceTasksRecyclerAdapter: MaintenanceTasksRecyclerAdapter
    /**
     * Assigned from the intent in onCreate, which must happen before getEquipmentTasks reads it.
     */
    private lateinit var equipmentType: EquipmentTypesItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_tasks, false, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()
        // Falls back to an empty title when no store is chosen or it has no key.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""
        compositeDisposable.add(
            findViewById<ImageView>(R.id.toolbar_image)
                .clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }
        )

        compositeDisposable.add(
            findViewById<TextView>(R.id.toolbar_title)
                .clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }
        )
        equipmentType = intent.getParcelableExtra("equipment_type_object")
        // equipment_tasks_title is used as a format pattern, with the equipment name as its only
        // argument.
        findViewById<MainTitle>(R.id.equip_name_text).setTitle(String.format(getString(R.string.equipment_tasks_title), equipmentType.name))
        getEquipmentTasks()
    }

    /**
     * Attaches an adapter only when the task list is present and non-empty. A null or empty list
     * leaves the recycler without an adapter, so nothing is shown.
     */
    private fun getEquipmentTasks() {
        equipmentType.tasks?.let {taskList ->
            if (taskList.isNotEmpty()) {
                maintenanceTasksRecyclerAdapter = MaintenanceTasksRecyclerAdapter(taskList)
                val linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManager
                findViewById<RecyclerView>(R.id.recycler_view).adapter = maintenanceTasksRecyclerAdapter
                findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false

            }
        }

    }
}
