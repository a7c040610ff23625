/*
 * A JSON body to retire one store equipment item, with a note and a source that defaults to 3.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class RetireEquipmentModel(
    @SerializedName("storeEquipmentId")
    var storeEquipmentId: Int?,

    @SerializedName("note")
    var note: String?,

    @SerializedName("source")
    var source: Int =3
) {
}
