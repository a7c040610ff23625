/*
 * Shows equipment types as rows with each type's name and its count in the facility, and passes a
 * tapped row to the supplied callback. The list and facilityType are public vars read at bind
 * time, so a change to them only shows in rows bound afterwards. Taps are throttled, so a quick
 * burst of clicks on one row produces a single callback.
 */
package com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection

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
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class AddEquipTypesRecyclerAdapter(
    var equipTypeList: List<EquipmentTypesItem>,
    var facilityType: String = "",
    private val callback: RowClickedCallback
) :
    RecyclerView.Adapter<AddEquipTypesRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_equip_type, parent,
                false
            )
        // Set each time a view holder is created; because context is lateinit, reading it before
        // the first row exists throws.
        context = parent.context
        return ViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return equipTypeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val equipType = equipTypeList[position]
        holder.equiType.text = equipType.name
        // A null count shows as 0; for example, 3 with facilityType "store" reads "You have 3 in
        // your store".
        holder.equiTypeCount.text =
            "You have ${equipType.numOfStoreEquipment ?: 0} in your $facilityType"

        // throttleFirst passes the first click and drops further clicks until the window ends.
        holder.container.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            ZYLog.logSelection(equipType.toString())
            callback.rowClicked(equipType)
        }
    }

    /**
     * Only swaps the reference; rows already on screen are not redrawn by this method.
     */
    fun changeList(list: List<EquipmentTypesItem>) {
        equipTypeList = list
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: LinearLayout = itemView.findViewById(R.id.container)
        val equiTypeCount: TextView = itemView.findViewById(R.id.equi_type_count)
        val equiType: TextView = itemView.findViewById(R.id.equi_type)
    }

    lateinit var context: Context
}
