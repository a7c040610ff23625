/*
 * Shows each equipment record from a caller-owned list as a row reading "SN# " plus its serial
 * number, and passes a tapped row's record to the RowClickedCallback given at construction.
 * onCreateViewHolder inflates a row, onBindViewHolder fills its text and wires its click stream,
 * and the list reference is read on every count and bind.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingSerialNumber

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class EquipSerialsRecyclerAdapter(
    var equipSerialsList: ArrayList<EquipmentDetailsResponse>,
    private val callback: RowClickedCallback
) :
    RecyclerView.Adapter<EquipSerialsRecyclerAdapter.ViewHolder>() {

    /**
     * This is set from the parent in each onCreateViewHolder call, so reading it before the first
     * row is created throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_serial_number, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return equipSerialsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val equipSerial = equipSerialsList[position]
        // The !! requires a non-null serialNumber; the activity only adds items whose serialNumber
        // is not null.
        holder.serialNumber.text = "SN# ${equipSerial.serialNumber!!}"

        // throttleFirst passes the first click and drops further clicks within
        // SHORT_THROTTLE_DURATION milliseconds, so a quick double tap calls rowClicked once.
        holder.container.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            callback.rowClicked(equipSerial)
        }
    }

    /**
     * The label and the clickable container are looked up once per inflated row, so binds reuse
     * them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val serialNumber: TextView = itemView.findViewById(R.id.serial_number_text)
        val container: LinearLayout = itemView.findViewById(R.id.container)
    }
}
