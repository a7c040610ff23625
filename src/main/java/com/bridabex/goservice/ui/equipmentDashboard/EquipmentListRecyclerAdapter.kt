/*
 * Shows equipment items as rows with serial number, name, type and a circular image whose border
 * colour and status icon reflect the item's warranty state. The adapter takes the context from the
 * parent when it creates a holder and passes it into every bind. changeList swaps the backing list
 * and redraws the rows. Taps on a row are throttled, logged and forwarded to the callback together
 * with that row's item.
 */
package com.bridabex.goservice.ui.equipmentDashboard

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentItem
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.loadUriToCircular
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.row_recently_serviced_equipment.view.*

import java.util.concurrent.TimeUnit

class EquipmentListRecyclerAdapter(
    private var equipList: List<EquipmentItem>,
    private val callback: RowClickedCallback
) : RecyclerView.Adapter<EquipmentListRecyclerAdapter.ViewHolder>() {
    /**
     * Null until the first onCreateViewHolder; while null, binding sets only the text fields.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.row_recently_serviced_equipment, false))
    }

    override fun getItemCount(): Int {
        return equipList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The context captured at holder creation is passed in because the holder does not keep
        // one of its own.
        holder.populateHolder(equipList[position], context, callback)
    }

    fun changeList(filteredEquipmentsList: List<EquipmentItem>) {
        equipList = filteredEquipmentsList
        // The whole list reference is replaced with no diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun populateHolder(
            equip: EquipmentItem,
            context: Context?,
            callback: RowClickedCallback
        ) {
            itemView.serial_number_text.text = "SN #" + equip.serialNumber

            itemView.equip_name_text.text = equip.manufacturerName + " " + equip.equipmentModelName

            itemView.equip_type_text.text = equip.equipmentTypeName

            // With no context, the image, border colour and status icon are not set, so a reused
            // row keeps the values it showed before.
            if (context != null) {
                val imgUrl = equip.equipmentModelPath
                context.loadUriToCircular(imgUrl, itemView.equip_image_view, true)

                // The branches are checked in order, so retirement takes precedence: a retired
                // item whose warranty has also expired still gets the grey border and the retired
                // icon.
                if (equip.isRetired) {
                    itemView.equip_image_view.borderColor = ContextCompat.getColor(
                        context, R.color.grey
                    )
                    itemView.equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_retired)
                } else if (equip.warrantyExpired == true) {
                    itemView.equip_image_view.borderColor = ContextCompat.getColor(
                        context, R.color.app_red
                    )
                    itemView.equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_expired)
                } else {
                    // The warning band is 1 to 30 days inclusive. For example, 30 gives orange and
                    // 31 gives green, and 0 or a negative count also falls through to green.
                    if (1 <= equip.remainingExpiryDays && 30 >= equip.remainingExpiryDays) {
                        itemView.equip_image_view.borderColor = ContextCompat.getColor(
                            context, R.color.app_orange
                        )
                        itemView.equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_warning)
                    } else {
                        itemView.equip_image_view.borderColor = ContextCompat.getColor(
                            context, R.color.app_green
                        )
                        itemView.equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_valid)
                    }
                }
            }

            // throttleFirst passes the first tap and then drops any further taps for
            // SHORT_THROTTLE_DURATION milliseconds after it.
            itemView.container.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The item's toString is logged before the callback receives the item.
                    ZYLog.logSelection(equip.toString())
                    callback.rowClicked(equip)

                }

        }
    }
}
