/*
 * Binds a list of store equipment to rows that show serial number, name, type, image and a
 * warranty status, and reports row taps to a listener. onCreateViewHolder inflates the row layout
 * and stores the parent's context. onBindViewHolder then passes that context to the holder, so
 * binding relies on a holder having been created first. The holder's populateHolder fills the
 * texts and colors the image border and status icon by warranty state. It also wires a throttled
 * click that logs the item and calls the listener.
 */
package com.bridabex.goservice.ui.relatedEquipment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.StoreEquipmentItem
import com.bridabex.goservice.utils.loadUriToCircular
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import de.hdodenhof.circleimageview.CircleImageView

import java.util.concurrent.TimeUnit

class RelatedEquipmentRecyclerAdapter(
    private val equipmentList: List<StoreEquipmentItem>,
    private val callback: OnItemClickedListener
):
    RecyclerView.Adapter<RelatedEquipmentRecyclerAdapter.ViewHolder>() {

    /**
     * This is set in onCreateViewHolder, and reading it before any holder has been created would
     * throw.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_list_equipment,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return equipmentList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val equipment = equipmentList[position]
        holder.populateHolder(equipment, context, callback)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun populateHolder(equip: StoreEquipmentItem, context: Context?, callback: OnItemClickedListener) {

            itemView.findViewById<TextView>(R.id.serial_number_text).text =
                "SN #".plus(equip.serialNumber)
            itemView.findViewById<TextView>(R.id.equip_name_text).text = equip.manufacturerName+" "+equip.equipmentModelName
            itemView.findViewById<TextView>(R.id.equip_type_text).text = equip.equipmentTypeName

            // Image and warranty border are only applied when a context is available
            if (context != null) {
                context.loadUriToCircular(equip.equipmentModelPath, itemView.findViewById(R.id.equip_image_view), true)

                // Expired takes priority over remaining days: an item marked expired is red
                // whatever remainingExpiryDays holds.
                if (equip.warrantyExpired == true) {
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view)
                        .setBorderColor(ContextCompat.getColor(context, R.color.app_red))

                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image)
                        .setImageResource(R.drawable.ic_equipment_expired)
                } else if (equip.remainingExpiryDays != null && equip.remainingExpiryDays in 1..30) {
                    // Orange applies only for 1 to 30 remaining days when the item is not marked
                    // expired; for example, 30 gives orange and 31 gives green.
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view)
                        .setBorderColor(ContextCompat.getColor(context, R.color.app_orange))

                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image)
                        .setImageResource(R.drawable.ic_equipment_warning)
                } else {
                    // Everything else is green, including null, 0 or negative remaining days when
                    // warrantyExpired is not true.
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view)
                        .setBorderColor(ContextCompat.getColor(context, R.color.app_green))

                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image)
                        .setImageResource(R.drawable.ic_equipment_valid)
                }
            }

            // throttleFirst lets one tap through per SHORT_THROTTLE_DURATION milliseconds, so a
            // quick double tap logs and calls the listener only once.
            RxView.clicks(itemView.findViewById(R.id.container))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection(equip.toString())
                    callback.onItemClicked(equip)
                }
        }
    }

}
