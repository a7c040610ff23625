/*
 * Lists equipment rows, each showing the remaining warranty days, serial number, name, type and an
 * image, with day counts under 30 drawn in orange. The list is fixed at construction. The adapter
 * stores the parent's context when it creates a holder and hands that context, the list size and
 * the row position to each bind. Taps are throttled, logged with a prefix and forwarded to the
 * callback. The last row hides its separator.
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
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.row_warranty_expires_soon.view.*

import java.util.concurrent.TimeUnit

class WarrantyExpiresSoonRecyclerAdapter(
    private val equipList: List<EquipmentItem>,
    private val callback: RowClickedCallback
) : RecyclerView.Adapter<WarrantyExpiresSoonRecyclerAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder; while it is null, binding skips the image and the day-count
     * colour.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.row_warranty_expires_soon, false))
    }

    override fun getItemCount(): Int {
        return equipList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The size and position let the holder tell whether this row is the last one, which
        // decides the separator.
        holder.populateHolder(equipList[position], context, equipList.size, position, callback)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The layout's own text colours, given back to a reused row that needs no orange
        private val defaultDaysColors = itemView.warranty_remaining_days_text.textColors

        @SuppressLint("SetTextI18n")
        fun populateHolder(
            equip: EquipmentItem,
            context: Context?,
            size: Int,
            position: Int,
            callback: RowClickedCallback
        ) {
            // %d writes the day count, so 12 becomes "Warranty: 12 days".
            itemView.warranty_remaining_days_text.text =
                String.format("Warranty: %d days", equip.remainingExpiryDays)

            itemView.serial_number_text.text = "SN #" + equip.serialNumber

            itemView.equip_name_text.text =
                equip.manufacturerName + " " + equip.equipmentModelName

            itemView.equip_type_text.text = equip.equipmentTypeName

            if (context != null) {
                val imgUrl = equip.equipmentModelPath
                context.loadUri(imgUrl, itemView.equip_image_view, true)

                // The threshold is strictly below 30 and has no lower bound: 29 and negative
                // counts turn orange, while 30 keeps the layout colours. The else branch has to
                // reset the colour, or a reused row would stay orange.
                if (equip.remainingExpiryDays < 30)
                    itemView.warranty_remaining_days_text.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.app_orange
                        )
                    )
                else
                    itemView.warranty_remaining_days_text.setTextColor(defaultDaysColors)

            }

            // The first tap passes and any further taps within SHORT_THROTTLE_DURATION
            // milliseconds are dropped, so only one of them reaches the callback.
            itemView.container.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection("Warranty Expires Soon $equip")
                    callback.rowClicked(equip)
                }

            // the last row has no separator below it
            if (position == size - 1) {
                // Both branches set the visibility because a reused holder may have been the last
                // row, or a middle row, before.
                itemView.separator.visibility = View.GONE
            } else {
                itemView.separator.visibility = View.VISIBLE
            }

        }
    }
}
