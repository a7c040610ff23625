/*
 * Declares the single operation a notification-registration view model offers: registering a token
 * model.
 */
package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.data.model.NotificationTokenModel

interface NotificationRegistrationContract {
    interface ViewModel{
        fun registerNotification(notificationTokenModel: NotificationTokenModel)
    }
}
