/*
 * Shows a mixed list of search results in a RecyclerView, where the runtime class of each list
 * element picks the row that shows it. getItemViewType maps String elements to section headers,
 * EquipmentTypesItem and ManufacturerModel to a shared text row, and EquipmentItem to an equipment
 * card. onCreateViewHolder then builds the matching holder and onBindViewHolder fills it. The
 * Context captured while holders are created is shared with equipment rows for image loading and
 * colours. Taps on text and equipment rows are throttled and handed to the RowClickedCallback
 * along with the tapped element.
 */
package com.bridabex.goservice.ui.equipmentSearch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.ManufacturerModel
import com.bridabex.goservice.data.response.EquipmentItem
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.ui.uiComponents.WoDetailsButton
import com.bridabex.goservice.utils.loadUriToCircular
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import de.hdodenhof.circleimageview.CircleImageView

import java.util.concurrent.TimeUnit

class SearchListRecyclerAdapter(private val itemsList: List<Any>, val callback : RowClickedCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set from the parent on every onCreateViewHolder call, so it stays null until the first
     * holder is built. Equipment rows skip image and colour work while it is null.
     */
    private var context: Context? = null
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder. The two
     * methods must agree on these values, or creation reaches the throwing else branch.
     */
    private val typeHeader = 0
    private val typeText = 1
    private val typeEquipment = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return when {
            viewType == typeHeader -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.view_section_title, parent, false)
                ViewHolderHeader(view)
            }
            viewType == typeText -> {
                // Built in code rather than inflated, with full-width, wrap-height params so the
                // row spans the list.
                val view: View = WoDetailsButton(parent.context).apply { layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT) }
                ViewHolderTextRow(view)
            }
            viewType == typeEquipment -> {
                val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_list_equipment, parent, false)
                ViewHolderEquipRow(view)
            }
            else -> throw RuntimeException("there is no type that matches the type $viewType + make sure your using types correctly")
        }
    }

    /**
     * Decided by the runtime class of the element. For example, a ManufacturerModel and an
     * EquipmentTypesItem both get typeText and share the same row. Any other class falls back to
     * typeHeader.
     */
    override fun getItemViewType(position: Int): Int {
        val item = itemsList[position]
        return when (item){
            is String -> typeHeader
            is EquipmentTypesItem -> typeText
            is EquipmentItem -> typeEquipment
            is ManufacturerModel -> typeText
            else -> typeHeader //if not any of these we return the header type
        }
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    /**
     * Dispatches on the holder class rather than the view type. Header rows cast their element to
     * String.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is ViewHolderHeader -> { holder.init(itemsList[position] as String) }
            is ViewHolderTextRow -> { holder.populateHolder(itemsList[position],callback) }
            is ViewHolderEquipRow -> { holder.populateHolder(itemsList[position] as EquipmentItem, context) }
        }
    }

   class ViewHolderHeader(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun init(sectionTitle: String) {
            itemView.findViewById<TextView>(R.id.section_title_text).text = sectionTitle
        }
    }

    class ViewHolderTextRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The title is set only for ManufacturerModel and EquipmentTypesItem. Any other element
         * keeps whatever text the recycled view already held.
         */
        fun populateHolder(item: Any, callback: RowClickedCallback) {

            if(item is ManufacturerModel)
                itemView.findViewById<TextView>(R.id.title_text).text = item.manufacturerName

            if(item is EquipmentTypesItem)
                itemView.findViewById<TextView>(R.id.title_text).text = item.name

            // throttleFirst passes the first click and drops further clicks within
            // SHORT_THROTTLE_DURATION milliseconds, so a quick double tap calls rowClicked once. A
            // new subscription is made each time the holder is bound.
            RxView.clicks(itemView.findViewById<ConstraintLayout>(R.id.button_container)).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe{
                    callback.rowClicked(item)
                }

            // The trailing arrow is hidden on every text row.
            itemView.findViewById<ImageView>(R.id.arrow_image).visibility = View.GONE
        }
    }

   /**
    * Declared inner so the click handler can reach the adapter's callback.
    */
   inner class ViewHolderEquipRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun populateHolder(equip: EquipmentItem, context: Context?) {
            itemView.findViewById<TextView>(R.id.serial_number_text).text = "SN #${equip.serialNumber}"
            // Manufacturer and model names are joined with one space.
            itemView.findViewById<TextView>(R.id.equip_name_text).text = equip.manufacturerName + " " + equip.equipmentModelName
            itemView.findViewById<TextView>(R.id.equip_type_text).text = equip.equipmentTypeName

            if (context != null) {
                loadUriToCircular(
                    context,
                    equip.equipmentModelPath,
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view),
                    true)

                // Branch order sets the priority: retired wins over an expired warranty, which
                // wins over near expiry. For example, a retired item with warrantyExpired true
                // still gets the grey border and the retired icon.
                if (equip.isRetired) {
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view).borderColor =
                        ContextCompat.getColor(context, R.color.grey)

                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image).setImageResource(R.drawable.ic_equipment_retired)
                } else if (equip.warrantyExpired == true) {
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view).borderColor =
                        ContextCompat.getColor(context, R.color.app_red)

                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image).setImageResource(R.drawable.ic_equipment_expired)
                } else if (equip.remainingExpiryDays in 1..30) {
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view).borderColor =
                        ContextCompat.getColor(context, R.color.app_orange)
                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image).setImageResource(R.drawable.ic_equipment_warning)
                } else {
                    itemView.findViewById<CircleImageView>(R.id.equip_image_view).borderColor =
                        ContextCompat.getColor(context, R.color.app_green)
                    itemView.findViewById<ImageView>(R.id.equipment_warranty_status_image).setImageResource(R.drawable.ic_equipment_valid)
                }
            }

            RxView.clicks(itemView.findViewById<LinearLayout>(R.id.container)).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe{
                    callback.rowClicked(equip)
                }
        }
    }
}
