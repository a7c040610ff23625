/*
 * Binds each equipment type of a schedule to one row showing its name, a count of its store
 * equipment and a count of its tasks, and reports taps on a row to a RowClickedCallback. The list
 * and the callback are fixed at construction. onCreateViewHolder stores the parent's context, and
 * populateHolder uses it to load the count strings, so rows can only be bound after a holder has
 * been created. Row taps pass through an Rx throttle before being logged and forwarded.
 */
package com.bridabex.goservice.ui.maintenance.scheduleDetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class EquipmentWithTaskRecyclerAdapter(private val equipmentTypesList: List<EquipmentTypesItem>,
                                       private val rowClickedCallback: RowClickedCallback) :
    RecyclerView.Adapter<EquipmentWithTaskRecyclerAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder. Because it is lateinit, reading it before any
     * holder has been created throws.
     */
    lateinit var context: Context

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.populateHolder(equipmentTypesList[position], rowClickedCallback)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_equipment_with_task, parent, false))
    }

    override fun getItemCount(): Int {
        return equipmentTypesList.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun populateHolder(equipmentType: EquipmentTypesItem, callback: RowClickedCallback) {

            itemView.findViewById<TextView>(R.id.equipment_name_text).text = equipmentType.name

            val equipmentCount = equipmentType.numOfStoreEquipment ?: 0
            // A missing count is treated as zero. Zero and any count above one both use the plural
            // string with the number filled in, so 3 gives nb_of_equipment_many with 3. Only
            // exactly one uses the singular string, which takes no number.
            when {
                equipmentCount> 1 ->  itemView.findViewById<TextView>(R.id.nb_of_equipment_text).text = context.getString(R.string.nb_of_equipment_many, equipmentCount)
                equipmentCount < 1 ->  itemView.findViewById<TextView>(R.id.nb_of_equipment_text).text = context.getString(R.string.nb_of_equipment_many, equipmentCount)
                else -> itemView.findViewById<TextView>(R.id.nb_of_equipment_text).text = context.getString(R.string.nb_of_equipment_one)

            }

            // Tasks follow the same rule on the list size, and a null list counts as zero.
            val tasksCount = equipmentType.tasks?.size ?: 0
            when {
                 tasksCount > 1 -> itemView.findViewById<TextView>(R.id.nb_of_tasks_text).text = context.getString(R.string.nb_of_tasks, tasksCount)
                 tasksCount < 1 -> itemView.findViewById<TextView>(R.id.nb_of_tasks_text).text = context.getString(R.string.nb_of_tasks, tasksCount)
                else -> itemView.findViewById<TextView>(R.id.nb_of_tasks_text).text = context.getString(R.string.nb_of_task)

            }


            // Each bind adds a click subscription on the row root. throttleFirst lets the first
            // tap through and drops further taps within SHORT_THROTTLE_DURATION milliseconds.
            itemView.findViewById<LinearLayout>(R.id.root_layout)
                .clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Logs the text currently shown in the name view, then hands the bound item to
                    // the callback.
                    ZYLog.logSelection(itemView.findViewById<TextView>(R.id.equipment_name_text).text.toString())
                    callback.rowClicked(equipmentType)
                }



        }
    }
}
