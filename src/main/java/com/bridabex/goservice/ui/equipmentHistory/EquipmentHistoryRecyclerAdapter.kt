/*
 * Binds a list of equipment history entries into rows of the row_equip_history layout for a
 * RecyclerView. Each row shows the entry's action message, display message, formatted action date
 * and user name. ViewHolder looks up the four TextViews once per inflated row, so binding only
 * assigns text. changeList swaps the list reference that getItemCount and onBindViewHolder read
 * from.
 */
package com.bridabex.goservice.ui.equipmentHistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentHistoryResponse
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.longAtDateFormatter

class EquipmentHistoryRecyclerAdapter(private var equipmentHistoryList: List<EquipmentHistoryResponse>) :
    RecyclerView.Adapter<EquipmentHistoryRecyclerAdapter.ViewHolder>() {

    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EquipmentHistoryRecyclerAdapter.ViewHolder {
        // attachToRoot is false so the RecyclerView attaches the row itself while the row still
        // gets the parent's layout params.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_equip_history, parent, false))
    }

    override fun getItemCount(): Int {
        return equipmentHistoryList.size
    }

    override fun onBindViewHolder(holder: EquipmentHistoryRecyclerAdapter.ViewHolder, position: Int) {
        val equiHistoryItem = equipmentHistoryList[position]
        holder.equipmentStatus.text = equiHistoryItem.actionMessage
        holder.equipmentStatusDescription.text = equiHistoryItem.displayMessage
        // The action date is parsed as ISO 8601 and reformatted with longAtDateFormatter; a null
        // parse result sets an empty string, so a recycled row never keeps another entry's date.
        holder.equipmentDate.text = DateHelper.dateFromISO8601String(equiHistoryItem.actionDate)?.let { longAtDateFormatter.format(it) } ?: ""
        holder.equipmentUsername.text = equiHistoryItem.userName
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         val equipmentStatus: TextView = itemView.findViewById(R.id.equip_status_text)
         val equipmentStatusDescription: TextView = itemView.findViewById(R.id.equip_status_description_text)
         val equipmentDate: TextView = itemView.findViewById(R.id.equip_date_text)
         val equipmentUsername: TextView = itemView.findViewById(R.id.equip_username)

    }

    fun changeList(equipmentHistoryList: List<EquipmentHistoryResponse>){
        this.equipmentHistoryList = equipmentHistoryList
    }
}
