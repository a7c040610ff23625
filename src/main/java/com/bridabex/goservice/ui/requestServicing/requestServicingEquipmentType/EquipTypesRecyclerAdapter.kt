/*
 * Binds equipment types to rows showing the type name and how many units of that type the facility
 * holds. Each row's taps are throttled, logged by type name, and then routed by the item's
 * canRequestService flag. If service can be requested, the equipment-model screen opens with the
 * type id and name. If not, a blocking dialog shows the item's reason.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel.RequestServicingEquipmentModelActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class EquipTypesRecyclerAdapter(var equipTypeList: List<EquipmentTypesItem>, var facilityType: String = "") : RecyclerView.Adapter<EquipTypesRecyclerAdapter.ViewHolder>(){

    /**
     * Assigned in onCreateViewHolder, which always runs before any bind, so the click handler can
     * use it to start activities and build dialogs.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_equip_type, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
       return equipTypeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = equipTypeList[position]
        holder.equiType.text = item.name
        // A null count shows as 0; for example, with facilityType "store" the row reads "You have
        // 0 in your store".
        holder.equiTypeCount.text = "You have ${item.numOfStoreEquipment ?: 0} in your $facilityType"
        // Every bind subscribes a new click stream on this row's container, and each click is
        // mapped to Unit.
        val eventObservable = RxView.clicks(holder.container)
                .map(VoidToUnit)
        // throttleFirst passes the first tap and ignores further taps for SHORT_THROTTLE_DURATION
        // milliseconds, so a double tap opens only one screen or dialog.
        eventObservable.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe(object : Consumer<Unit>{
                    override fun accept(t: Unit?) {

                        ZYLog.logSelection(holder.equiType.text.toString())
                        if (item.canRequestService){
                            val intent = Intent(context, RequestServicingEquipmentModelActivity::class.java)
                            // The extra keys "equip_type_id" and "equip_type_name" must match the
                            // keys the model screen reads.
                            intent.putExtra("equip_type_id", item.equipmentTypeId)
                            intent.putExtra("equip_type_name", item.name)
                            context.startActivity(intent)
                        } else {
                            val msg = item.cannotRequestServiceReason
                            val  dialog = AlertDialog.Builder(context)
                            // "\\n" matches a literal backslash followed by n in the reason text,
                            // not a newline. Each match becomes <br/>, fromHtml turns it into a
                            // line break, and toString() keeps the plain text.
                            dialog.setTitle(getString(R.string.cannot_request_servicing)).setMessage(fromHtml(msg.replace("\\n", "<br/>")).toString())
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), object : DialogInterface.OnClickListener{
                                        // The empty handler just lets OK close the dialog, which
                                        // is the only way out because setCancelable(false) blocks
                                        // back-press dismissal.
                                        override fun onClick(p0: DialogInterface?, p1: Int) {

                                        }
                                    })
                            dialog.create().show()
                        }
                    }
                })
    }

    /**
     * Only replaces the list reference; rows change on screen once the adapter is notified of the
     * change.
     */
    fun changeList(list: List<EquipmentTypesItem>) {
        this.equipTypeList = list
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val container: LinearLayout = itemView.findViewById(R.id.container)
        val equiTypeCount: TextView = itemView.findViewById(R.id.equi_type_count)
        val equiType: TextView = itemView.findViewById(R.id.equi_type)
    }
}
