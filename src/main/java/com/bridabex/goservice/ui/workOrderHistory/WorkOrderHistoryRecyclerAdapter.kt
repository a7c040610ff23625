/*
 * Shows a list of work order history entries, one expandable row per entry. onCreateViewHolder
 * builds a HistoryListExpandableRow in code instead of inflating a layout, and the ViewHolder
 * casts its itemView back to that type so binding can pass each entry to populateRow.
 */
package com.bridabex.goservice.ui.workOrderHistory

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bridabex.goservice.data.response.WorkOrderHistoryResponse
import com.bridabex.goservice.ui.uiComponents.HistoryListExpandableRow

class WorkOrderHistoryRecyclerAdapter(
    private var workOrderHistoryList: List<WorkOrderHistoryResponse>
): RecyclerView.Adapter<WorkOrderHistoryRecyclerAdapter.ViewHolder>() {

    /**
     * Null until the first holder is created, then set to the parent's context on each
     * onCreateViewHolder.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        context = parent.context
        // The holder's cast in ViewHolder relies on every root view being this row type.
        val rootView = HistoryListExpandableRow(parent.context, null, 0)

        return ViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return workOrderHistoryList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val woHistory = workOrderHistoryList[position]

        holder.populateHolder(woHistory)

    }

    /**
     * Replaces the list that getItemCount and onBindViewHolder read from.
     */
    fun changeList(workOrderHistoryList: List<WorkOrderHistoryResponse>) {
        this.workOrderHistoryList = workOrderHistoryList
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val historyRow: HistoryListExpandableRow = itemView as HistoryListExpandableRow

        fun populateHolder(workOrderHistoryModel: WorkOrderHistoryResponse) {

            historyRow.populateRow(workOrderHistoryModel)

        }
    }

}
