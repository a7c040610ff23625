/*
 * Shows each task name string as one row. The view holder finds its text view once when the row is
 * inflated, so binding only sets the text.
 */
package com.bridabex.goservice.ui.maintenance.tasks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bridabex.goservice.R

class MaintenanceTasksRecyclerAdapter(private val tasksList: List<String>) :
    RecyclerView.Adapter<MaintenanceTasksRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_equip_task, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val taskItem = tasksList[position]
        holder.taskName.text = taskItem
    }

    override fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Holds no reference to the adapter, and it looks up the task text view once for each inflated
     * row.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val taskName : TextView = itemView.findViewById(R.id.task_name_text)
    }
}
