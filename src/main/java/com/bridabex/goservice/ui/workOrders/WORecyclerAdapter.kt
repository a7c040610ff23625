/*
 * Binds work order items to inflated row_work_order rows, switching which equipment fields show by
 * work order type and which date shows by status. The context captured at holder creation is used
 * during binding for strings, colours and starting WorkOrderDetailsActivity when a row is clicked.
 * statusesList is held but not read here, and changeList only swaps the list the adapter reads.
 */
package com.bridabex.goservice.ui.workOrders

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.WorkOrderStatus
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.StatusColorUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.shortDateFormatter
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class WORecyclerAdapter(
        var woList: List<WorkOrdersItem>,
        var statusesList: HashMap<Int, String>
) : RecyclerView.Adapter<WORecyclerAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind, so onBindViewHolder can
     * use it.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_work_order, parent, false)

        context = parent.context

        return ViewHolder(rootView)

    }

    override fun getItemCount(): Int {

        return woList.size

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val wo = woList[position]

        holder.woTitle.text = wo.title
        holder.equipmentType.text = wo.equipmentTypeName

        // Views are set back to VISIBLE because a recycled holder may have had them hidden by a
        // preventive maintenance row. A type matching neither branch keeps whatever visibility the
        // holder was last bound with.
        if (wo.workOrderType == WorkOrderType.RepairWO.value)
        {
            holder.equipmentName.visibility = View.VISIBLE
            holder.equipmentSN.visibility = View.VISIBLE
            holder.serialNumberLabel.visibility = View.VISIBLE
            holder.equipmentType.text = wo.equipmentTypeName

            // A blank serial such as "  " shows "#N/A", while "123" shows "#123".
            if (wo.serialNumber.isNullOrBlank()) {
                holder.equipmentSN.text = "#N/A"
            } else {
                holder.equipmentSN.text = "#${wo.serialNumber}"
            }

            // Manufacturer and model are joined with one space only when both are present. For
            // example "Acme" and "X1" give "Acme X1", a null manufacturer with "X1" gives "X1",
            // and "Acme" with a null model gives "Acme".
            if (wo.manufacturerName.isNullOrEmpty() && wo.equipmentModelName.isNullOrEmpty())
            {
                holder.equipmentName.visibility = View.GONE
            } else {
                var modelName = wo.manufacturerName ?: ""

                wo.equipmentModelName?.let {
                    if (modelName.isNotEmpty()) {
                        modelName += " "
                    }

                    modelName += it
                }

                holder.equipmentName.visibility = View.VISIBLE
                holder.equipmentName.text = modelName
            }
        } else if (wo.workOrderType == WorkOrderType.PreventiveMaintenanceWO.value)
        {
            holder.equipmentName.visibility = View.GONE
            holder.equipmentSN.visibility = View.GONE
            holder.serialNumberLabel.visibility = View.GONE
            // Preventive maintenance rows replace the single equipment type name with the item's
            // own getPMEquipmentTypes text.
            holder.equipmentType.text = wo.getPMEquipmentTypes()
        }

        // Scheduled orders show their scheduleFrom date, and other statuses show modifiedDate. A
        // date that fails to parse becomes an empty string inside the format.
        if (wo.status == WorkOrderStatus.Scheduled.value)
        {
            val fromDate = DateHelper.dateFromISO8601String(wo.scheduleFrom)?.let { shortDateFormatter.format(it) } ?: ""
            holder.woDate.text = context.getString(R.string.for_date_format, fromDate)
        } else {
            val modifiedDate = DateHelper.dateFromISO8601String(wo.modifiedDate)?.let { shortDateFormatter.format(it) } ?: ""
            holder.woDate.text = context.getString(R.string.since_date_format, modifiedDate)
        }

        holder.woNumber.text = "#${wo.workOrderId}"
        holder.woDisplayText.text = wo.displayText
        // The currency text is placed straight before the formatted amount, with no separator.
        holder.woCost.text = "${wo.currency}${formatDoubleToFormattedDecimal(wo.amount)}"
        holder.woStatus.text = wo.statusName
        // wo.status must be non-null here, or the !! throws.
        holder.woStatus.setTextColor(ContextCompat.getColor(context, StatusColorUtils.getStatusColor(wo.status!!)))

        if (wo.hasOpenRequests) {
            holder.hasOpenRequests.visibility = View.VISIBLE
        } else {
            holder.hasOpenRequests.visibility = View.GONE
        }

        if (wo.isUrgent)
        {
            holder.warningImage.visibility = View.VISIBLE
        } else
        {
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between urgent and non-urgent orders.
            holder.warningImage.visibility = View.INVISIBLE
        }

        // throttleFirst passes the first click and drops further clicks within
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap opens the details screen once. A
        // new subscription is made on every bind of the holder.
        RxView.clicks(holder.rootLayout)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe(Consumer {

                ZYLog.logSelection(wo.toString())
                val workOrderActivityIntent = Intent(this.context, WorkOrderDetailsActivity::class.java)
                // The details screen receives the order's id under the "work_order_id" extra.
                workOrderActivityIntent.putExtra("work_order_id", wo.workOrderId)
                this.context.startActivity(workOrderActivityIntent)

            })

    }

    /**
     * Replaces the list that getItemCount and onBindViewHolder read from.
     */
    fun changeList(woList: List<WorkOrdersItem>) {
        this.woList = woList
    }

    /**
     * Looks up every child view once when the holder is created, so binding does no findViewById
     * calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root_layout)
        val woTitle: TextView = itemView.findViewById(R.id.wo_title_text)
        val woDisplayText: TextView = itemView.findViewById(R.id.wo_display_text)
        val equipmentType: TextView = itemView.findViewById(R.id.equipment_type_text)
        val equipmentName: TextView = itemView.findViewById(R.id.equipment_name_text)
        val equipmentSN: TextView = itemView.findViewById(R.id.serial_number_text)
        val serialNumberLabel: TextView = itemView.findViewById(R.id.serial_number)
        val woStatus: TextView = itemView.findViewById(R.id.wo_status_text)
        val woDate: TextView = itemView.findViewById(R.id.wo_date_text)
        val woNumber: TextView = itemView.findViewById(R.id.wo_number_text)
        val woCost: TextView = itemView.findViewById(R.id.wo_cost_text)
        val warningImage: ImageView = itemView.findViewById(R.id.warning_image)
        val hasOpenRequests: ImageView = itemView.findViewById(R.id.has_open_requests)

    }

}
