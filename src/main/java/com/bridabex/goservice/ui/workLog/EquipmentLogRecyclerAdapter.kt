/*
 * Shows a fixed list of store equipment items as rows and passes throttled row taps to a listener.
 * onCreateViewHolder inflates a row and stores the parent's context in a field. onBindViewHolder
 * then hands that context, the item at the position and the listener to ViewHolder.populateHolder.
 * populateHolder fills the texts, shows or hides the servicing label and note, loads the model
 * image and subscribes to row clicks. RecyclerView creates a holder before binding it, so the
 * context field is set before any bind reads it.
 */
package com.bridabex.goservice.ui.workLog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.PMExecutionStatus
import com.bridabex.goservice.data.response.StoreEquipmentItem
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.row_related_equipment.view.*

import java.util.concurrent.TimeUnit

class EquipmentLogRecyclerAdapter(
        private val equipmentList: List<StoreEquipmentItem>,
        private val callback: OnItemClickedListener
) : RecyclerView.Adapter<EquipmentLogRecyclerAdapter.ViewHolder>() {


    /**
     * Written by onCreateViewHolder and read by onBindViewHolder; reading this lateinit before any
     * holder is created would throw.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.row_related_equipment, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return equipmentList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val equipment: StoreEquipmentItem = equipmentList[position]
        holder.populateHolder(equipment, callback, context)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        fun populateHolder(equip: StoreEquipmentItem, callback: OnItemClickedListener, context: Context) {

            // Set visible on every bind, with no branch that hides them.
            itemView.arrow_image.visibility = View.VISIBLE
            itemView.equip_tasks_text.visibility = View.VISIBLE


            // Only an explicit true shows the label. The else branch is needed because holders are
            // reused, so a row that once showed the label would otherwise keep it.
            if( equip.pmServiceRequired == true )
                itemView.requires_servicing_text.visibility = View.VISIBLE
            else
                itemView.requires_servicing_text.visibility = View.GONE

            itemView.serial_number_text.text = "SN #" + equip.serialNumber
            itemView.equip_name_text.text = equip.manufacturerName + " " + equip.equipmentModelName
            itemView.equip_type_text.text = equip.equipmentTypeName

            // 1 once the single PM task is no longer "not done", otherwise 0
            val numTasksComplete: Int = if (equip.pmExecutionStatus != PMExecutionStatus.NotDone.value) 1 else 0
            // A status equal to NotDone's value gives "0/1"; any other status gives "1/1".
            itemView.equip_tasks_text.text = "$numTasksComplete/1"

            // A null or empty note hides the view. Both branches set visibility so a reused holder
            // drops a note left over from an earlier item.
            if( !equip.pmExecutionNote.isNullOrEmpty() ){
                itemView.servicing_note_text.visibility = View.VISIBLE
                itemView.servicing_note_text.text = equip.pmExecutionNote
            }
            else
                itemView.servicing_note_text.visibility = View.GONE




            val imageUri = equip.equipmentModelPath
            context.loadUri(imageUri,itemView.equip_image_view,true)


            // A new subscription is made on each bind. throttleFirst passes the first tap and
            // drops further taps within SHORT_THROTTLE_DURATION milliseconds. adapterPosition is
            // read when the tap happens, not when the row is bound.
            itemView.container.clicks()
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        ZYLog.logSelection(equip.toString())
                        callback.onItemClicked(adapterPosition, equip) }


        }

    }


}
