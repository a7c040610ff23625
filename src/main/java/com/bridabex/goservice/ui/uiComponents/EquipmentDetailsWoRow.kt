/*
 * Builds one clickable row for a work order in an equipment's list. In init it fills the display
 * text, number, last-modified date and colored status, and a tap opens the work order's details.
 * Because the constructor needs the work order and a first-row flag, rows are made in code, not
 * from XML.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.StatusColorUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.shortDateFormatter

class EquipmentDetailsWoRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    workOrder: WorkOrdersItem,
    firstRow: Boolean
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.layout_equipment_details_wo_row, this)
        findViewById<TextView>(R.id.wo_display_text).text = workOrder.displayText
        findViewById<TextView>(R.id.work_order_number).text =
            String.format(context.getString(R.string.work_order_number_format), workOrder.workOrderId)
        var formattedDate = DateHelper.dateFromISO8601String(workOrder.modifiedDate)?.let { shortDateFormatter.format(it) } ?: ""
        findViewById<TextView>(R.id.work_order_date).text = String.format(context.getString(R.string.since_date_format), formattedDate)
        findViewById<TextView>(R.id.work_order_status).text = workOrder.statusName

        // status must be non-null here, since the !! throws otherwise. StatusColorUtils turns it
        // into a color resource id, which ContextCompat resolves to a color.
        findViewById<TextView>(R.id.work_order_status).setTextColor(ContextCompat.getColor(context, StatusColorUtils.getStatusColor(workOrder.status!!)))

        // top_view is hidden for the first row and shown for every later one.
        if(firstRow) findViewById<View>(R.id.top_view).visibility = View.GONE
        else findViewById<View>(R.id.top_view).visibility = View.VISIBLE

        findViewById<LinearLayout>(R.id.container).setOnClickListener {
            ZYLog.logSelection(workOrder.toString())
            val intent = Intent(context, WorkOrderDetailsActivity::class.java).apply {
                // The receiving activity must read the id under this same key.
                putExtra("work_order_id", workOrder.workOrderId)
            }
            context.startActivity(intent)
        }
    }
}
