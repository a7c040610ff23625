/*
 * Gson-mapped pairing of a work order id with a note under key "Note".
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class UnsatisfactoryModel(
    @field:SerializedName("workOrderId") var workOrderId: Int?,
    @field:SerializedName("Note") var note: String = ""
)
