/*
 * A JSON request body for moving one store equipment item from its store and satellite to a new
 * store and satellite, with source defaulting to 3.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class MoveEquipmentModel(


    @SerializedName("storeEquipmentId")
    var storeEquipmentId: Int?,

    @SerializedName("SatelliteNumber")
    var satelliteNumber: Int?,

    @SerializedName("NewSatelliteNumber")
    var newSatelliteNumber: Int?,

    @SerializedName("StoreNumber")
    var storeNumber: String?,

    @SerializedName("NewStoreNumber")
    var newStoreNumber: String?,
    @SerializedName("source")
    var source: Int =3
) {

}
