/*
 * A JSON body that gives a work order a rating, with a note that defaults to empty.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class SatisfactoryModel(

    @SerializedName("workOrderId")
    var workOrderId: Int?,

    @SerializedName("rating")
    var rating: Int?,

    @SerializedName("Note")
    var note: String = ""
) {
}
