package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body of the generate QR code call. The keys are PascalCase, as in DeleteQrModel; satellite is
 * the only numeric field.
 */
class GenerateQrModel (
    @SerializedName(value = "SerialNumber")
    var serialNumber: String?,
    @SerializedName(value = "Model")
    var model: String?,
    @SerializedName(value = "Manufacturer")
    var manufacturer: String?,
    @SerializedName(value = "StoreNumber")
    var storeNumber: String?,
    @SerializedName(value = "Satellite")
    var satellite: Int?,
)
