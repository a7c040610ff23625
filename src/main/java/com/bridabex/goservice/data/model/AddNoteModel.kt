/*
 * Carries a note for a work order, serialized by Gson under capitalized keys.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class AddNoteModel (
    @SerializedName(value = "WorkOrderId")
    var workOrderId:Int?,
    @SerializedName(value = "Note")
    var note:String?
)
