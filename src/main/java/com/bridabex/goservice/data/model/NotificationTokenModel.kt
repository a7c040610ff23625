package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only token must be given. DeviceType is 2 and ApplicationType is 1 unless overridden.
 */
data class NotificationTokenModel(
    @SerializedName("Token")
    var token: String,
    @SerializedName("DeviceType")
    var deviceType: Int = 2,
    @SerializedName("ApplicationType")
    var applicationType: Int = 1
)
