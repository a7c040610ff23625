/*
 * Binds a list of maintenance logs to row_equip_task rows that each show a log's scheduleName.
 * onCreateViewHolder inflates a row, and ViewHolder keeps its text view. onBindViewHolder fills
 * that view by position and turns throttled taps into a logged selection, then calls
 * callback.rowClicked with that row's log. getItemCount reads maintenanceLogs, so the rows follow
 * whatever list that var holds.
 */
package com.bridabex.goservice.ui.maintenance.logs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.MaintenanceLogsResponse
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class MaintenanceLogsRecyclerAdapter(
        var maintenanceLogs: List<MaintenanceLogsResponse>,
        private val callback: RowClickedCallback
) : RecyclerView.Adapter<MaintenanceLogsRecyclerAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val taskName: TextView = itemView.findViewById(R.id.task_name_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the custom layout

        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_equip_task, parent, false)

        // Return a new holder instance
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // position runs from 0 up to but not including getItemCount, which is
        // maintenanceLogs.size.
        val maintenanceLogItem = maintenanceLogs[position]
        val scheduleName = maintenanceLogItem.scheduleName
        holder.taskName.text = scheduleName

        // Taps after the first within SHORT_THROTTLE_DURATION milliseconds are dropped. The log
        // captured here at bind time is the one passed to the callback.
        holder.taskName.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection(holder.taskName.text.toString())
                    callback.rowClicked(maintenanceLogItem)
                }
    }

    override fun getItemCount(): Int {
        return maintenanceLogs.size
    }
}
