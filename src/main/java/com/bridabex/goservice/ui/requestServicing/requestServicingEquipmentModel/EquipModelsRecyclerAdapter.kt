/*
 * Shows equipment models as tappable rows and opens the serial-number screen for the tapped model.
 * The constructor supplies the list and the type name and id, and changeList swaps the list and
 * redraws every row. The context captured when a row view is created is later used to load images
 * and to start the next screen.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.RequestServicingEquipmentModelsItem
import com.bridabex.goservice.ui.requestServicing.requestServicingSerialNumber.RequestServicingSerialNumberActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

/**
 * The type name and id default to an empty label and -1 when not given, and are copied into every
 * row and into each row's tap intent.
 */
class EquipModelsRecyclerAdapter(private var equipModelsList: List<RequestServicingEquipmentModelsItem>,
                                 private var equipType: String = "", var equipTypeId: Int = -1) : RecyclerView.Adapter<EquipModelsRecyclerAdapter.ViewHolder>() {

    lateinit var context: Context


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val container: RelativeLayout = itemView.findViewById(R.id.container)
        val equipImage: ImageView = itemView.findViewById(R.id.equip_image)
        val equipType: TextView = itemView.findViewById(R.id.equi_type)
        val equipName: TextView = itemView.findViewById(R.id.equi_name)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EquipModelsRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_equip_model, parent, false)
        // This must run before onBindViewHolder, because binding reads this context.
        context = parent.context
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return equipModelsList.size
    }


    override fun onBindViewHolder(holder: EquipModelsRecyclerAdapter.ViewHolder, position: Int) {

        val equipModel = equipModelsList[position]
        holder.equipType.text = equipType
        // A manufacturer Acme with model X1 shows as "Acme X1".
        holder.equipName.text = equipModel.manufacturerName + " " + equipModel.equipmentModelName

        context.loadUri(equipModel.equipmentModelPath, holder.equipImage, true, R.drawable.equip_image_not_found_placeholder)

        // throttleFirst lets only the first tap in each SHORT_THROTTLE_DURATION millisecond window
        // through, so a quick double tap starts the next screen once.
        holder.container.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe{
                    ZYLog.logSelection(holder.equipName.text.toString())
                    val intent = Intent(context, RequestServicingSerialNumberActivity::class.java)
                    // The next screen gets the whole model item plus the type id and name under
                    // these three keys.
                    intent.putExtra("equip_details_data", equipModel)
                    intent.putExtra("equip_type_id", equipTypeId)
                    intent.putExtra("equip_type_name", equipType)
                    context.startActivity(intent)
                }

    }


    fun changeList(list: List<RequestServicingEquipmentModelsItem>) {
        equipModelsList = list
        notifyDataSetChanged()
    }

}
