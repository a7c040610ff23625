/*
 * Inflates a work order header and fills it from a WorkOrdersItem in setupWoSummaryHeader: the
 * title, the display text and a '#'-prefixed id, then further content that depends on urgency and
 * work order type. Urgent orders reveal a warning icon that opens the urgent pop-up with the
 * passed dialog. Repair orders show the equipment type plus manufacturer and model. Preventive
 * maintenance orders hide the dot and the type and show the PM equipment types instead.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.utils.displayUrgentPopUp

/**
 * Custom view for top title header in WO details
 * */
class WoSummaryHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.wo_header_summary_layout, this, true)
    }

    fun setupWoSummaryHeader(workOrder: WorkOrdersItem, alertDialog: AlertDialog) {
        findViewById<TextView>(R.id.wo_problem_title).text = workOrder.title
        findViewById<TextView>(R.id.wo_display_text).text = workOrder.displayText
        // For example, workOrderId 42 shows as #42.
        findViewById<TextView>(R.id.wo_number_text).text = "#${workOrder.workOrderId}"

        // Nothing here hides the icon for non-urgent orders, so its state then comes from the
        // layout.
        if(workOrder.isUrgent) {
            findViewById<ImageView>(R.id.warning_img).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.warning_img).setOnClickListener {
                displayUrgentPopUp(alertDialog)
            }
        }

        if(workOrder.workOrderType == WorkOrderType.RepairWO.value){
            //In case is a repair work order needs to show different information about the equipment
            findViewById<TextView>(R.id.equip_type_text).text = workOrder.equipmentTypeName
            // Joined with one space, so manufacturer M and model 200 give "M 200".
            findViewById<TextView>(R.id.equip_name_text).text = "${workOrder.manufacturerName} ${workOrder.equipmentModelName}"
        }

        if(workOrder.workOrderType == WorkOrderType.PreventiveMaintenanceWO.value){
            findViewById<TextView>(R.id.dot_text).visibility = View.GONE
            findViewById<TextView>(R.id.equip_type_text).visibility = View.GONE
            findViewById<TextView>(R.id.equip_name_text).text = workOrder.getPMEquipmentTypes()
        }

    }
}
