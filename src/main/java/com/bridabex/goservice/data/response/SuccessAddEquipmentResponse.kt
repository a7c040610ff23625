package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of the add-store-equipment call. The new equipment's id is read from equipmentDetails.
 */
class SuccessAddEquipmentResponse {

    @SerializedName("equipmentDetails")
    var equipmentDetails: EquipmentDetailsResponse? = null

}
