/*
 * Shows a maintenance schedule list in a RecyclerView built from one mixed list, where each
 * element's type picks the row kind: String elements become section headers, Int elements main
 * titles and SchedulesItem elements clickable schedule rows. getItemViewType maps each element to
 * a view type constant. onCreateViewHolder inflates the matching layout and stores the parent's
 * context, and onBindViewHolder casts the element back and fills the holder. Schedule rows pass
 * throttled clicks to the RowClickedCallback, with one click subscription per holder that is
 * replaced on each bind.
 */
package com.bridabex.goservice.ui.maintenance.schedule

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.ScheduleStatus
import com.bridabex.goservice.data.response.SchedulesItem
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * The casts in onBindViewHolder depend on getItemViewType having classified the same element at
 * that position, so the list must not change between the two calls.
 */
class MaintenanceRecyclerAdapter(private var itemsList: List<Any>, private val callback: RowClickedCallback)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is set only in onCreateViewHolder. Binding reads it, which works because RecyclerView
     * creates a holder before it binds one.
     */
    lateinit var context: Context

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolderSectionTitle -> {
                // The header text is passed as the format argument of the _maintenance string
                // resource.
                val headerTitle = itemsList[position] as String
                holder.init(context.getString(R.string._maintenance, headerTitle))
            }
            is ScheduleTypeHolder -> {
                holder.populateHolder(itemsList[position] as SchedulesItem)
            }
            is ViewHolderMainTitle -> {
                // The Int element is handed to the imported getString helper, and its result
                // becomes the title.
                val mainTitle =  getString(itemsList[position] as Int)
                holder.init(mainTitle)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context

        // Any view type other than the three handled constants ends in the RuntimeException below.
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_section_title, parent, false)
                ViewHolderSectionTitle(
                    view
                )
            }
            TYPE_SCHEDULE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_maintenance_schedule, parent, false)
                ScheduleTypeHolder(
                    view)
            }
            TYPE_MAIN_TITLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_main_title, parent, false)
                ViewHolderMainTitle(view)
            }
            else -> {
                throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
            }
        }
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Elements of any other class fall through to TYPE_UNKNOWN.
        when (itemsList[position]) {
            is String -> {
                return TYPE_HEADER
            }
            is SchedulesItem -> {
                return TYPE_SCHEDULE
            }
            is Int -> {
                return TYPE_MAIN_TITLE
            }
        }
        return TYPE_UNKNOWN
    }

    inner class ViewHolderSectionTitle(itemView : View) : RecyclerView.ViewHolder (itemView){

        fun init(headerTitle: String) {
            itemView.findViewById<TextView>(R.id.section_title_text).text = headerTitle
        }
    }

    inner class ViewHolderMainTitle(itemView : View) : RecyclerView.ViewHolder (itemView){

        fun init(mainTitle: String) {
            itemView.findViewById<TextView>(R.id.main_title_text).text = mainTitle
        }
    }

    /**
     * The holder is an inner class, so it reads the adapter's context and callback.
     */
    inner class ScheduleTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // click subscription of the schedule currently bound to this row
        private var clickDisposable: Disposable? = null
        // the status text's colors as inflated, for statuses that set none
        private val statusColors = itemView.findViewById<TextView>(R.id.schedule_status_text).textColors

        fun populateHolder(schedule: SchedulesItem) {
            //populate data to row
            if(!schedule.storeScheduleName.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.schedule_name_text).text = schedule.storeScheduleName
            } else {
                // Equipment names such as "Oven" and "Fryer" yield "Oven, Fryer". A null equipment
                // list leaves the text null.
                val equipments = schedule.equipmentTypes?.map {
                    it.name
                }?.joinToString(separator = ", ")
                itemView.findViewById<TextView>(R.id.schedule_name_text).text = equipments
            }
            itemView.findViewById<TextView>(R.id.assigned_to_text).text = context.getString(R.string.assigned_to,schedule.serviceProviderName)
            // Only Inactive and Active set a color; other status ids get the row's own text color
            // back, whatever schedule the row showed before.
            if(schedule.statusId == ScheduleStatus.Inactive.value) {
                itemView.findViewById<TextView>(R.id.schedule_status_text).setTextColor(ContextCompat.getColor(context, R.color.status_inactive))
            } else if(schedule.statusId == ScheduleStatus.Active.value) {
                itemView.findViewById<TextView>(R.id.schedule_status_text).setTextColor(ContextCompat.getColor(context, R.color.status_active))
            } else {
                itemView.findViewById<TextView>(R.id.schedule_status_text).setTextColor(statusColors)
            }
            itemView.findViewById<TextView>(R.id.schedule_status_text).text = schedule.status
            // A recycled holder is rebound to another schedule. Disposing the previous
            // subscription stops a click from also reporting the schedule the row showed before.
            clickDisposable?.dispose()
            // throttleFirst lets the first click through and drops further clicks within
            // SHORT_THROTTLE_DURATION milliseconds, so a fast double tap calls rowClicked once.
            clickDisposable = itemView.findViewById<LinearLayout>(R.id.root_layout).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The logged name is read from the view at click time, so it is whichever text
                    // was set above: the schedule name or the equipment list.
                    ZYLog.logSelection(itemView.findViewById<TextView>(R.id.schedule_name_text).text.toString())
                    callback.rowClicked(schedule)
                }
        }
    }
}
