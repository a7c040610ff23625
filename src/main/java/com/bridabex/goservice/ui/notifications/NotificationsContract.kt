package com.bridabex.goservice.ui.notifications

import com.bridabex.goservice.data.response.NotificationResponse

interface NotificationsContract {

    interface ViewModel {

        fun getNotificationList()

        fun updateNotification(notificationList : List<NotificationResponse>)

    }

}
