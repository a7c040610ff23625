package com.bridabex.goservice.ui.notifications

import android.content.Context
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.NotificationStatus
import com.bridabex.goservice.data.response.NotificationResponse
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.longAtDateFormatter

class NotificationsRecyclerAdapter (private var notificationList: List<NotificationResponse>, private var callback : (NotificationResponse) -> Unit): RecyclerView.Adapter<NotificationsRecyclerAdapter.ViewHolder>() {

    private lateinit var context : Context

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val rootLayout : LinearLayout = itemView.findViewById(R.id.notif_layout)
        val storeNumber  : TextView = itemView.findViewById(R.id.notif_store_number_text)
        val message  : TextView = itemView.findViewById(R.id.notif_message_text)
        val date : TextView = itemView.findViewById(R.id.notif_date_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val view: View = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notificationList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notificationItem = notificationList[position]
        var notificationMenuHeader = ""
        holder.storeNumber.text = notificationItem.store.toString()
        holder.message.text = notificationItem.message
        holder.date.text = DateHelper.dateFromISO8601String(notificationItem.notificationDate)?.let { longAtDateFormatter.format(it) } ?: ""
        if (notificationItem.notificationStatusId == NotificationStatus.Unread.value) {
            holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_unread_bg_color))
            notificationMenuHeader = context.getString(R.string.seen)
        } else if (notificationItem.notificationStatusId == NotificationStatus.Read.value) {
            holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.notification_read_bg_color))
            notificationMenuHeader = context.getString(R.string.unseen)
        }
        holder.rootLayout.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
                menu.add(Menu.NONE, v.id, 0, notificationMenuHeader)
                        .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                                callback(notificationItem)
                                return true
                            }
                        })
            }
        })
    }

    fun changeList(notificationList: List<NotificationResponse>){
        this.notificationList = notificationList
        notifyDataSetChanged()
    }
}
