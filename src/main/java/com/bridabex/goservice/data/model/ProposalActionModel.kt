/*
 * A JSON body with a work order id, an action code and a note that defaults to empty.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class ProposalActionModel(
    @SerializedName("workOrderId")
    var workOrderId: Int?,
    @SerializedName("action")
    var action: Int?,
    @SerializedName("Note")
    var note: String = ""
) {
}
