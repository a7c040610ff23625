/*
 * Shows equipment types as grid cells, each with a name and a logo, and reports a tapped cell
 * through EquiTypeGridCallback. onCreateViewHolder stores the parent's Context, which
 * onBindViewHolder passes to the holder for loading images.
 */
package com.bridabex.goservice.ui.equipmentSearch

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class SearchGridRecyclerAdapter(private var equiTypeList: List<EquipmentTypesItem>,private val callback: EquiTypeGridCallback) :
    RecyclerView.Adapter<SearchGridRecyclerAdapter.ViewHolder>() {

    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Kept so that binding can load logos.
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.row_grid_equi_type, false))
    }

    override fun getItemCount(): Int {
        return equiTypeList.size
    }

    override fun onBindViewHolder(holder: SearchGridRecyclerAdapter.ViewHolder, position: Int) {
        holder.populateHolder(equiTypeList[position], callback, context)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun populateHolder(equiType: EquipmentTypesItem, callback: EquiTypeGridCallback, context: Context?){
           itemView.findViewById<TextView>(R.id.equip_type_text).text= equiType.name
            // Without a context, the image view is left untouched.
            if (context!=null) {
                if (!equiType.logoPath.isNullOrBlank()) {
                    context.loadUri(
                        equiType.logoPath,
                        itemView.findViewById<ImageView>(R.id.equi_type_image),
                        true
                    )
                }else{
                    // With no logo path, any Glide load on this recycled view is cleared and its
                    // drawable removed, so another type's logo does not stay visible.
                    Glide.with(context).clear(itemView.findViewById<ImageView>(R.id.equi_type_image))
                    itemView.findViewById<ImageView>(R.id.equi_type_image).setImageDrawable(null)
                }
            }

            // Subscribes on every bind, and throttleFirst drops taps within
            // SHORT_THROTTLE_DURATION ms of the first one.
            itemView.findViewById<LinearLayout>(R.id.container).clicks().throttleFirst(SHORT_THROTTLE_DURATION,TimeUnit.MILLISECONDS)
                .subscribe {
                    callback.equiTypeSelectedFromGrid(equiType)
                }
        }


    }
}
