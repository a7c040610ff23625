/*
 * Fills a header layout with one work order's equipment, number, title, urgency, description, cost
 * and opening date. The layout is inflated once in init, and setupHeader then writes into its
 * child views. It must therefore be called after construction, and it can be called again to
 * refill the same views. The AlertDialog passed in is used only to show the urgent pop-up when the
 * warning icon is tapped.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.displayUrgentPopUp
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.longAtDateFormatter

/**
 * Header used to show info about equips and related workOrders
 */
class EquipDetailsHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        inflate(context, R.layout.view_equip_details_header, this)
    }

    /**
     * The equipment block depends on the work order type: a repair order shows a name line, and a
     * preventive maintenance order hides it and lists its equipment types instead. Any other type
     * leaves both views as they were.
     */
    fun setupHeader(workOrder: WorkOrdersItem, alertDialog: AlertDialog) {

        if(workOrder.workOrderType == WorkOrderType.RepairWO.value) {
            // Builds the name from manufacturer and model, adding a space only when both exist:
            // "Acme" and "X1" give "Acme X1", a null manufacturer with "X1" gives "X1", and both
            // null give an empty name.
            var equipName = workOrder.manufacturerName ?: ""
            val modelName = workOrder.equipmentModelName
            if(modelName != null) {
                if(equipName.isNotEmpty())
                    equipName += " "
                equipName += modelName
            }

            findViewById<TextView>(R.id.equip_name_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.equip_type_text).text =
                workOrder.equipmentTypeName
            findViewById<TextView>(R.id.equip_name_text).text = equipName
        }
        else if(workOrder.workOrderType == WorkOrderType.PreventiveMaintenanceWO.value) {
            findViewById<TextView>(R.id.equip_name_text).visibility = View.GONE
            findViewById<TextView>(R.id.equip_type_text).text =
                workOrder.getPMEquipmentTypes()
        }

        findViewById<TextView>(R.id.wo_number_text).text =
            "#${workOrder.workOrderId}"
        findViewById<TextView>(R.id.displayText).text = workOrder.displayText

        val imagePath = workOrder.equipmentModelPath

        context.loadUri(imagePath, findViewById<ImageView>(R.id.equip_image_view), true)

        findViewById<TextView>(R.id.wo_title_text).text = workOrder.title
        // isUrgent is nullable, so null counts as not urgent, and INVISIBLE keeps the icon's space
        // in the layout.
        if(workOrder.isUrgent == true) {
            findViewById<ImageView>(R.id.warning_img).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.warning_img).setOnClickListener {
                alertDialog.displayUrgentPopUp()
            }
        } else findViewById<ImageView>(R.id.warning_img).visibility = View.INVISIBLE

        if(workOrder.description.isNullOrEmpty()){
            findViewById<TextView>(R.id.description_text).visibility = View.GONE
        } else{
            findViewById<TextView>(R.id.description_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.description_text).text = workOrder.description
        }

        // ${'$'} puts a literal dollar sign before the formatted amount.
        findViewById<TextView>(R.id.wo_cost_text).text = "${'$'}${workOrder.amount.formatDoubleToFormattedDecimal()}"
        // If the creation date yields no parsed date, an empty string fills the opened-on text.
        val formattedDate = DateHelper.dateFromISO8601String(workOrder.creationDate)?.let { longAtDateFormatter.format(it) } ?: ""
        findViewById<TextView>(R.id.opened_date).text =
            String.format(getString(R.string.opened_on_), formattedDate)
    }
}
