/*
 * Shows a fixed list of work orders as cards. Each card shows the status name coloured by status,
 * the display text, "#id" and the title. Tapping a card opens the details screen for that order.
 * onCreateViewHolder captures the parent's context, and each bind passes it to the holder, so
 * colouring and navigation rely on a holder having been created first.
 */
package com.bridabex.goservice.ui.workOrderDashboard

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.StatusColorUtils
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.HashMap
import java.util.concurrent.TimeUnit

class OpenEmergencyRecyclerAdapter(
    private val woList: List<WorkOrdersItem>,
    var statusesList: HashMap<Int,String>
) : RecyclerView.Adapter<OpenEmergencyRecyclerAdapter.ViewHolder>() {

    /**
     * Set from the parent view in onCreateViewHolder and null until then. While it is null,
     * populateHolder leaves the status text colour unchanged.
     */
    var context: Context? = null


    class ViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        val container: CardView = itemView.findViewById(R.id.container)

        /**
         * Fills every row field from one work order. The status must be non-null whenever a
         * context is given, because it is unwrapped with !! to pick the colour resource.
         */
        fun populateHolder(workOrder: WorkOrdersItem, context: Context?) {
            itemView.findViewById<TextView>(R.id.wo_status_text).text = workOrder.statusName
            context?.let {
                itemView.findViewById<TextView>(R.id.wo_status_text).setTextColor(
                    ContextCompat.getColor(
                        it, StatusColorUtils.getStatusColor(workOrder.status!!)
                    )
                )
            }

            itemView.findViewById<TextView>(R.id.wo).text = workOrder.displayText
            itemView.findViewById<TextView>(R.id.wo_number_text).text =
                "#${workOrder.workOrderId}"
            itemView.findViewById<TextView>(R.id.title_text).text =
                workOrder.title
            // Taps are throttled so only the first within SHORT_THROTTLE_DURATION milliseconds
            // opens the details screen, which gets the order id under "work_order_id".
            itemView.findViewById<CardView>(R.id.container)
                .clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection("Open Emergency $workOrder")
                    val intent = Intent(context, WorkOrderDetailsActivity::class.java)
                    intent.putExtra("work_order_id", workOrder.workOrderId)
                    context?.startActivity(intent)
                }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.row_open_dashboard_work_order, false))
    }

    override fun getItemCount() = woList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.populateHolder(woList[position], context)
    }
}
