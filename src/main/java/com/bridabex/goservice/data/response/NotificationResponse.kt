package com.bridabex.goservice.data.response

import com.bridabex.goservice.data.enums.NotificationStatus
import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so it can be built with no arguments. notificationStatusId is the
 * only mutable field and starts as Read when not given.
 */
data class NotificationResponse(
    @SerializedName("store")
    val store: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("storeId")
    val storeId: Int = 0,
    @SerializedName("notificationDate")
    val notificationDate: String? = null,
    @SerializedName("notificationId")
    val notificationId: Int = 0,
    @SerializedName("notificationStatusId")
    var notificationStatusId: Int = NotificationStatus.Read.value
)
