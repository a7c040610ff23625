/*
 * Sends a cancellation note for a work order; the note defaults to empty.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class CancelWorkOrderModel (
    @SerializedName(value = "workOrderId")
    var workOrderId:Int?,
    @SerializedName(value = "Note")
    var note:String=""
)
