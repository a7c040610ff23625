/*
 * Describes one work-order note read from JSON keys; when the ids are absent, workOrderId stays at
 * 0 and workOrderNoteId at -1.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class AddNoteResponse
{
    @SerializedName("workOrderId")
    var workOrderId: Int=0
    @SerializedName("note")
    var note: String?=null
    @SerializedName("insertedDate")
    var insertedDate: String?=null
    @SerializedName("workOrderNoteId")
    var workOrderNoteId: Int=-1

}
