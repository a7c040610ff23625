/*
 * Gson reads the success flag and a work order that may arrive under either key.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class SuccessWorkOrderActionResponse {
    @SerializedName("success")
    var success: Boolean = false

    @SerializedName("paymentResult", alternate = ["result"])
    var workOrder: WorkOrdersItem? = null
}
