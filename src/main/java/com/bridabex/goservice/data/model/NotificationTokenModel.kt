/*
 * A JSON body carrying a notification token, with the device type defaulting to DEVICE_TYPE_VALUE
 * and the application type to 1.
 */
package com.bridabex.goservice.data.model

import com.bridabex.goservice.data.network.DEVICE_TYPE_VALUE
import com.google.gson.annotations.SerializedName

data class NotificationTokenModel(
    @SerializedName("Token")
    var token: String,
    @SerializedName("DeviceType")
    var deviceType: Int = DEVICE_TYPE_VALUE,
    @SerializedName("ApplicationType")
    var applicationType: Int = 1
)
