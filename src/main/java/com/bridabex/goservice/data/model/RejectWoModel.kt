/*
 * A JSON body naming a work order to reject, with a nullable note.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class RejectWoModel(

    @SerializedName("WorkOrderId")
    var workOrderId: Int?,

    @SerializedName("Note")
    var note: String?
) {

}
