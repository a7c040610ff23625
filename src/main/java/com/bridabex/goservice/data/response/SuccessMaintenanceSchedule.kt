package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of the create/update maintenance schedule call: the saved schedule and a message to
 * show to the user.
 */
class SuccessMaintenanceSchedule {

    @SerializedName("result")
    var result: SchedulesItem? = null

    @SerializedName("message")
    var message: String? = null

}
